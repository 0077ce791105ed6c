package in.quasafen.photoview.gestures;

import android.view.MotionEvent;

/**
 * The Interface GestureDetector.
 */
public interface GestureDetector {

    /**
     * Checks if is scaling.
     * @return true, if is scaling
     */
    public boolean isScaling();

    /**
     * On touch event.
     * @param ev the ev
     * @return true, if successful
     */
    public boolean onTouchEvent(MotionEvent ev);

    /**
     * Sets the on gesture listener.
     * @param listener the new on gesture listener
     */
    public void setOnGestureListener(OnGestureListener listener);

}
