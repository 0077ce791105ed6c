/*
 * Callback interface that receives a RawHeaders set of HTTP headers.
 */
package in.quasafen.iontransfer;

import com.koushikdutta.async.http.libcore.RawHeaders;

public interface HeadersCallback {
    public void onHeaders(RawHeaders headers);
}
