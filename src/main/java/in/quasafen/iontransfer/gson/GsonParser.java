package in.quasafen.iontransfer.gson;

import com.google.gson.JsonElement;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.TransformFuture;

/**
 * Ion's GsonParser for one JSON type: the parsed element must be of the given class, otherwise the
 * future completes with a ClassCastException.
 */
public class GsonParser<T extends JsonElement> extends com.koushikdutta.ion.gson.GsonParser<T> {
    private final Class<? extends T> clazz;

    public GsonParser(Class<? extends T> clazz) {
        this.clazz = clazz;
    }

    @Override
    public Future<T> parse(DataEmitter emitter) {
        TransformFuture<T, T> checked = new TransformFuture<T, T>() {
            @Override
            protected void transform(T result) throws Exception {
                if (!clazz.isInstance(result))
                    throw new ClassCastException(result.getClass().getCanonicalName() + " can not be casted to " + clazz.getCanonicalName());
                setComplete(result);
            }
        };
        return super.parse(emitter).then(checked);
    }
}
