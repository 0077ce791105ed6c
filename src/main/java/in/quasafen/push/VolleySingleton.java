package in.quasafen.push;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley RequestQueue of the app, made on the application context.
 */
public class VolleySingleton {

	private static VolleySingleton sInstance;

	private final RequestQueue mRequestQueue;

	private VolleySingleton(Context context) {
		mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
	}

	public static synchronized VolleySingleton getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new VolleySingleton(context);
		}
		return sInstance;
	}

	public RequestQueue getRequestQueue() {
		return mRequestQueue;
	}
}
