/*
 * Receives progress as a downloaded count measured against a total.
 */
package in.quasafen.iontransfer;

public interface ProgressCallback {
    void onProgress(long downloaded, long total);
}
