package in.quasafen.iontransfer.future;

import android.widget.ImageView;

import com.koushikdutta.async.future.Future;

import in.quasafen.iontransfer.ImageViewBitmapInfo;

/**
 * The Interface ImageViewFuture.
 */
public interface ImageViewFuture extends Future<ImageView> {
    /**
     * With bitmap info.
     * @return the future
     */
    Future<ImageViewBitmapInfo> withBitmapInfo();
}
