package in.quasafen.volley.toolbox;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

/**
 * A StringRequest that sends its params as the form body
 * (application/x-www-form-urlencoded, UTF-8): Volley encodes what getParams returns.
 */
public class StringPostRequest extends StringRequest {

    private final Map<String, String> mParams;

    public StringPostRequest(int method, String url, Map<String, String> params,
            Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        mParams = params;
    }

    @Override
    protected Map<String, String> getParams() {
        return mParams;
    }
}
