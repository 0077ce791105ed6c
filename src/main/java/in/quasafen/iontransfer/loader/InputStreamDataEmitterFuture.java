package in.quasafen.iontransfer.loader;

import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.future.SimpleFuture;

/**
 * The Class InputStreamDataEmitterFuture.
 */
final class InputStreamDataEmitterFuture extends SimpleFuture<DataEmitter>{
}
