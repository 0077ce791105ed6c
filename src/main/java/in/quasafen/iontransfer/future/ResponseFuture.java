package in.quasafen.iontransfer.future;

import com.koushikdutta.async.future.Future;

import in.quasafen.iontransfer.Response;

/**
 * The Interface ResponseFuture.
 *
 * @param <T> the generic type
 */
public interface ResponseFuture<T> extends Future<T> {
    /**
     * With response.
     * @return the future
     */
    public Future<Response<T>> withResponse();
}
