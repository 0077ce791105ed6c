package in.quasafen.photoview.gestures;

/**
 * The Interface OnGestureListener.
 */
public interface OnGestureListener {

    /**
     * On drag.
     * @param dx the dx
     * @param dy the dy
     */
    void onDrag(float dx, float dy);

    /**
     * On fling.
     * @param startX the start x
     * @param startY the start y
     * @param velocityX the velocity x
     * @param velocityY the velocity y
     */
    void onFling(float startX, float startY, float velocityX,
            float velocityY);

    /**
     * On scale.
     * @param scaleFactor the scale factor
     * @param focusX the focus x
     * @param focusY the focus y
     */
    void onScale(float scaleFactor, float focusX, float focusY);

}
