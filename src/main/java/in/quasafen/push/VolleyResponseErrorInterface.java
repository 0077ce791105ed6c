/*
 * Merges Volley's success and error listeners so one object handles both.
 */
package in.quasafen.push;

import com.android.volley.Response;

public interface VolleyResponseErrorInterface extends Response.Listener, Response.ErrorListener 
{
	
}
