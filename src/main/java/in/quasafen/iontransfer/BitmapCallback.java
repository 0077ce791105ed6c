package in.quasafen.iontransfer;

import com.koushikdutta.ion.Ion;

/**
 * Base of the bitmap loads: the Ion instance, the cache key of the bitmap and whether the result
 * is put into the cache. Ion's own BitmapCallback is package-private, so this copy keeps its own.
 */
abstract class BitmapCallback {
    String key;
    Ion ion;
    boolean put;

    protected BitmapCallback(Ion ion, String key, boolean put) {
        this.ion = ion;
        this.key = key;
        this.put = put;
    }
}
