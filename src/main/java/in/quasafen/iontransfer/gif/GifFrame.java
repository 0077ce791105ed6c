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
     * @param im the im
     * @param del the del
     */
    public GifFrame(Bitmap im, int del) {
        // Only image and delay are set here. nextFrame stays null until a caller links the
        // following frame.
        image = im;
        delay = del;
    }
}
