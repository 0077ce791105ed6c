/*
 * Holds static string constants for the push server, app version code and platform.
 */
package in.quasafen;

public class Release {

	public final static String PUSH_URL = "http://dev.pushserver.example";

	public final static String APP_VERSION_CODE = "1";

	public final static String PLATFORM = "1";

}
