package in.quasafen.iontransfer.gson;

import com.google.gson.JsonArray;

/**
 * The Class GsonArrayParser.
 */
public class GsonArrayParser extends GsonParser<JsonArray> {
    
    /**
     * Instantiates a new gson array parser.
     */
    public GsonArrayParser() {
        // The class token is passed because the JsonArray type argument is erased at runtime.
        super(JsonArray.class);
    }
}
