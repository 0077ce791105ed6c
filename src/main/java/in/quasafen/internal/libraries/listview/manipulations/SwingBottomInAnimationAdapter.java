package in.quasafen.internal.libraries.listview.manipulations;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

/**
 * An {@link AnimationAdapter} that
 * makes the views appear to swing from the bottom.
 */
public class SwingBottomInAnimationAdapter extends SingleAnimationAdapter {

	private static final String TRANSLATION_Y = "translationY";

	/**
	 * Creates a new SwingBottomInAnimationAdapter wrapping the specified {@link BaseAdapter}.
	 *
	 * @param baseAdapter the {@link BaseAdapter} to wrap.
	 */
	public SwingBottomInAnimationAdapter(@NonNull final BaseAdapter baseAdapter) {
		// No dismiss callback is passed on.
		super(baseAdapter, null);
	}

	@NonNull
	@Override
	protected Animator getAnimator(@NonNull final ViewGroup parent, @NonNull final View view, int position) {
		// Starts the view half the parent's measured height below its place and slides it to 0; a
		// parent of 800 px starts it at 400.
		return ObjectAnimator.ofFloat(view, TRANSLATION_Y, parent.getMeasuredHeight() >> 1, 0);
	}

}
