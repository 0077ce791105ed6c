/*
 * Wraps a subclass's single per-view animator in the array form that getAnimators returns, so
 * every item view gets the same kind of animation.
 */
package in.quasafen.internal.libraries.listview.manipulations;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nineoldandroids.animation.Animator;

/**
 * An animation adapter that applies the same animation to all views.
 */
public abstract class SingleAnimationAdapter extends AnimationAdapter {

    public SingleAnimationAdapter(BaseAdapter baseAdapter, OnDismissCallback callback) {
        super(baseAdapter, callback);
    }

    @Override
    public Animator[] getAnimators(ViewGroup parent, View view, int position) {
        Animator animator = getAnimator(parent, view, position);
        // The array always has exactly one element, even when getAnimator returns null.
        return new Animator[]{animator};
    }

    /**
     * Subclasses may size the animation from parent, as the bottom swing-in uses half its measured
     * height.
     */
    protected abstract Animator getAnimator(ViewGroup parent, View view, int position);
}
