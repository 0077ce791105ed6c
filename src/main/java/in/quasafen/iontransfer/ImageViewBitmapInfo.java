package in.quasafen.iontransfer;

import android.widget.ImageView;

import com.koushikdutta.ion.bitmap.BitmapInfo;

// a holder class for an ImageView and its BitmapInfo,
// keeping the two paired together
public class ImageViewBitmapInfo {
    /**
     * These fields have no setters; only code in this package fills them.
     */
    Exception exception;
    ImageView imageView;
    BitmapInfo info;

    public Exception getException() {
        return exception;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public BitmapInfo getBitmapInfo() {
        return info;
    }
}
