package in.quasafen.internal.libraries.listview.manipulations;

import android.view.View;

/**
 * An {@link android.view.View.OnTouchListener} that informs about
 * a currently ongoing swipe.
 */
public interface SwipeOnTouchListener extends View.OnTouchListener {

	/**
	 * Returns true if the user is currently swiping, false otherwise.
	 *
	 * @return the swiping state.
	 */
	boolean isSwiping();

}
