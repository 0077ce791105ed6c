package in.quasafen.iontransfer.gson;

import com.google.gson.JsonObject;

/**
 * The Class GsonObjectParser.
 */
public class GsonObjectParser extends GsonParser<JsonObject> {
    
    /**
     * Instantiates a new gson object parser.
     */
    public GsonObjectParser() {
        // The JsonObject class token is passed since generic type arguments are erased at runtime.
        super(JsonObject.class);
    }
}
