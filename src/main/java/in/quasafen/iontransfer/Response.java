/*
 * Bundles a typed result with the exception, raw headers and request behind it; fields are
 * package-private and exposed through getters only.
 */
package in.quasafen.iontransfer;

import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.libcore.RawHeaders;

public class Response<T> {
    T result;
    Exception exception;
    RawHeaders headers;
    AsyncHttpRequest request;

    public T getResult() {
        return result;
    }

    public Exception getException() {
        return exception;
    }

    public RawHeaders getHeaders() {
        return headers;
    }

    public AsyncHttpRequest getRequest() {
        return request;
    }
}
