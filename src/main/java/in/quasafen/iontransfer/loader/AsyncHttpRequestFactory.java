package in.quasafen.iontransfer.loader;

import android.net.Uri;

import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.libcore.RawHeaders;

/**
 * Builds the AsyncHttpRequest sent for a given uri, HTTP method name and raw headers.
 */
public interface AsyncHttpRequestFactory {
    /**
     * Creates the AsyncHttpRequest for the given uri, method and headers.
     * @param uri the uri
     * @param method the method
     * @param headers the headers
     * @return the request
     */
    public AsyncHttpRequest createAsyncHttpRequest(Uri uri, String method, RawHeaders headers);
}
