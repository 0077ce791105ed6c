/*
 * Tag builders, plus thin wrappers that forward each log level straight to android.util.Log with
 * no filtering of their own.
 */
package in.quasafen.utils;

import android.util.Log;

/**
 * Log helpers. Tags carry a common prefix and are cut to the 23 characters Android allows.
 */
public class LogUtils {
    private static final String LOG_PREFIX = "quasafen_";
    private static final int LOG_PREFIX_LENGTH = LOG_PREFIX.length();
    private static final int MAX_LOG_TAG_LENGTH = 23;

    private LogUtils() {
    }

    public static String makeLogTag(String str) {
        // The prefix is 9 characters long, so names over 14 characters are cut to their first 13.
        // A 20-character class name yields a 22-character tag, while a 14-character name is kept
        // whole and gives 23.
        if (str.length() > MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH) {
            return LOG_PREFIX + str.substring(0, MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH - 1);
        }

        return LOG_PREFIX + str;
    }

    public static String makeLogTag(Class cls) {
        return makeLogTag(cls.getSimpleName());
    }

    public static void LOGD(final String tag, String message) {
        Log.d(tag, message);
    }

    public static void LOGV(final String tag, String message) {
        Log.v(tag, message);
    }

    public static void LOGI(final String tag, final String message) {
        Log.i(tag, message);
    }

    public static void LOGW(final String tag, String message) {
        Log.w(tag, message);
    }

    public static void LOGE(final String tag, String message) {
        Log.e(tag, message);
    }
}
