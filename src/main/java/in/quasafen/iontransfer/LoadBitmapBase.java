/*
 * Extends BitmapCallback with a public constructor that passes ion, key and put straight through.
 */
package in.quasafen.iontransfer;

import com.koushikdutta.ion.Ion;

public class LoadBitmapBase extends BitmapCallback {
    public LoadBitmapBase(Ion ion, String key, boolean put) {
        super(ion, key, put);
    }
}
