/*
 * Builds VolleyServiceSocket instances that always target Config.SERVICE_URL and pass through the
 * caller's context and Volley listeners. The overloads differ only in defaults: when retries are
 * omitted they use VolleyServiceSocket.NUM_DEFAULT_RETRIES, and when the request tag is omitted
 * they use "QuasafenActivity".
 */
package in.quasafen.push;

import android.content.Context;

import in.quasafen.Config;

import com.android.volley.Response;

public class VolleyServiceSocketFactory {
    
    public static VolleyServiceSocket create(Context context, Response.Listener<?> responseListener
            , Response.ErrorListener responseErrorListener, int retries, String reqTag) {
        return new VolleyServiceSocket(context, Config.SERVICE_URL, responseListener, responseErrorListener,
                retries, reqTag);
    }
    
    /**
     * The tag is fixed to "QuasafenActivity", so these requests share a tag with the other
     * overloads that omit it.
     */
    public static VolleyServiceSocket create(Context context, Response.Listener<?> responseListener, 
            Response.ErrorListener responseErrorListener, int retries) {
        return new VolleyServiceSocket(context, Config.SERVICE_URL, responseListener, responseErrorListener,
                retries, "QuasafenActivity");
    }

    public static VolleyServiceSocket create(Context context
            , Response.Listener<?> responseListener, Response.ErrorListener responseErrorListener) {
        return new VolleyServiceSocket(context, Config.SERVICE_URL, responseListener, responseErrorListener,
                VolleyServiceSocket.NUM_DEFAULT_RETRIES, "QuasafenActivity");
    }
    
    /**
     * Callers that pass their own tag, such as the registration and resend services, keep their
     * requests apart from the default "QuasafenActivity" ones.
     */
    public static VolleyServiceSocket create(Context context
            , Response.Listener<?> responseListener, Response.ErrorListener responseErrorListener, String reqTag) {
        return new VolleyServiceSocket(context, Config.SERVICE_URL, responseListener, responseErrorListener,
                VolleyServiceSocket.NUM_DEFAULT_RETRIES, reqTag);
    }

}
