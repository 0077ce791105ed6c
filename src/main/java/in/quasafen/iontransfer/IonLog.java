/*
 * Routes log messages to Android's Log under the tag ION, with or without an exception. Only the
 * two debug-level methods check the debug flag; error, info and warning messages are written
 * regardless of it.
 */
package in.quasafen.iontransfer;

import android.util.Log;

class IonLog {
    public static final String LOGTAG = "ION";
    /**
     * Public and mutable, so setting it false anywhere silences both d overloads.
     */
    public static boolean debug = true;
    public static void d(String message, Exception e) {
        if (debug)
            Log.d(LOGTAG, message, e);
    }
    public static void e(String message, Exception e) {
            Log.e(LOGTAG, message, e);
    }
    public static void i(String message, Exception e) {
        Log.i(LOGTAG, message, e);
    }
    public static void w(String message, Exception e) {
        Log.w(LOGTAG, message, e);
    }

    public static void d(String message) {
        if (debug)
            Log.d(LOGTAG, message);
    }
    public static void e(String message) {
            Log.e(LOGTAG, message);
    }
    public static void i(String message) {
        Log.i(LOGTAG, message);
    }
    public static void w(String message) {
        Log.w(LOGTAG, message);
    }
}
