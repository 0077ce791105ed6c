package in.quasafen.push;

import android.content.Context;

import in.quasafen.Config;

import com.android.volley.Response;

public class VolleyServiceSocketFactory {
    
    public static VolleyServiceSocket create(Context context, Response.Listener<?> responseListener
            , Response.ErrorListener responseErrorListener, int priority, String reqTag) {
        return new VolleyServiceSocket(context, Config.SERVICE_URL, responseListener, responseErrorListener,
                priority, reqTag);
    }
    
    public static VolleyServiceSocket create(Context context, Response.Listener<?> responseListener, 
            Response.ErrorListener responseErrorListener, int priority) {
        return new VolleyServiceSocket(context, Config.SERVICE_URL, responseListener, responseErrorListener,
                priority, "QuasafenActivity");
    }

    public static VolleyServiceSocket create(Context context
            , Response.Listener<?> responseListener, Response.ErrorListener responseErrorListener) {
        return new VolleyServiceSocket(context, Config.SERVICE_URL, responseListener, responseErrorListener,
                1, "QuasafenActivity");
    }
    
    public static VolleyServiceSocket create(Context context
            , Response.Listener<?> responseListener, Response.ErrorListener responseErrorListener, String reqTag) {
        return new VolleyServiceSocket(context, Config.SERVICE_URL, responseListener, responseErrorListener,
                1, reqTag);
    }

}
