package in.quasafen.iontransfer;

/**
 * Adds nothing to BitmapCallback; it only forwards ion, key and put.
 */
public class LoadBitmapBase extends BitmapCallback {
    public LoadBitmapBase(Ion ion, String key, boolean put) {
        super(ion, key, put);
    }
}
