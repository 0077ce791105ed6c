package in.quasafen.iontransfer.gif;

import android.graphics.Bitmap;

/**
 * The Class GifFrame.
 */
public class GifFrame {

    /** The image. */
    public Bitmap image;

    /** The delay. */
    public int delay;

    /** The next frame. */
    public GifFrame nextFrame = null;

    /**
     * Instantiates a new gif frame.
     *
     * @param image the image
     * @param delay the delay
     */
    public GifFrame(Bitmap image, int delay) {
        // Only image and delay are set here. nextFrame stays null until a caller links the
        // following frame.
        this.image = image;
        this.delay = delay;
    }
}
