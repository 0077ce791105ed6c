package in.quasafen.internal.libraries.listview.manipulations;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nhaarman.listviewanimations.BaseAdapterDecorator;
import com.nhaarman.listviewanimations.appearance.ViewAnimator;
import com.nineoldandroids.animation.Animator;

/**
 * A decorator that runs the animators of getAnimators on each item view the first time its
 * position comes into view, once the list is set with setAbsListView.
 */
public abstract class AnimationAdapter extends BaseAdapterDecorator {

    private ViewAnimator mViewAnimator;

    /**
     * The callback is taken for the swipe-to-dismiss adapters; this adapter dismisses nothing.
     */
    public AnimationAdapter(BaseAdapter baseAdapter, OnDismissCallback callback) {
        super(baseAdapter);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        if (mViewAnimator == null && getListViewWrapper() != null) {
            mViewAnimator = new ViewAnimator(getListViewWrapper());
        }
        if (mViewAnimator != null) {
            mViewAnimator.animateViewIfNecessary(position, view, getAnimators(parent, view, position));
        }
        return view;
    }

    /**
     * Supplies the animators played on the item view at the given position.
     */
    public abstract Animator[] getAnimators(ViewGroup parent, View view, int position);
}
