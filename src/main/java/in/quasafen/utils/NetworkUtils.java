package in.quasafen.utils;

/**
 * NETWORK_ERROR is -999, outside the 1000 to 1003 result codes in QuasafenUtils.
 */
public class NetworkUtils {

    /**
     * A network error code.
     */
    public static final int NETWORK_ERROR = -999;
}
