package in.quasafen.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.util.Patterns;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;

import in.quasafen.provider.QuasafenContract;

/**
 * Helpers for the backend's replies and a few checks. A reply is one of the QuasafenUtils
 * prefixes followed by its fields, separated by QuasafenUtils.SPLIT_STRING.
 */
public class Utils {
    private static final String TAG = LogUtils.makeLogTag(Utils.class);

    /** Request codes the pickers use for images: the camera (1) and the gallery (3). */
    private static final int INTENT_TYPE_CAMERA = 1;
    private static final int INTENT_TYPE_GALLERY = 3;

    private Utils() {
    }

    /**
     * Returns QuasafenUtils.INT_SUCCESS, INT_FAILURE or INT_ERROR for a reply starting with the
     * matching prefix, INT_SUCCESS for a JSON reply (the sync's data), and INT_OTHER_ERROR for
     * anything else, null included.
     */
    public static int checkResponseString(String response) {
        if (response == null) {
            return QuasafenUtils.INT_OTHER_ERROR;
        }
        if (response.startsWith(QuasafenUtils.STRING_SUCCESS) || response.startsWith("{") || response.startsWith("[")) {
            return QuasafenUtils.INT_SUCCESS;
        }
        if (response.startsWith(QuasafenUtils.STRING_FAILURE)) {
            return QuasafenUtils.INT_FAILURE;
        }
        if (response.startsWith(QuasafenUtils.STRING_ERROR)) {
            return QuasafenUtils.INT_ERROR;
        }
        return QuasafenUtils.INT_OTHER_ERROR;
    }

    /**
     * The reply's fields: the prefix is removed and the rest is split on SPLIT_STRING. Trailing
     * empty fields are dropped; a reply with nothing after the prefix gives one empty field.
     */
    public static String[] returnResponseStringArray(String response, String prefix) {
        String body = response.startsWith(prefix) ? response.substring(prefix.length()) : response;
        return body.split(QuasafenUtils.SPLIT_STRING);
    }

    /**
     * Logs the cursor's size and columns under the given label. The cursor's position is left as
     * it was.
     */
    public static void checkCursor(Cursor cursor, String label) {
        if (cursor == null) {
            LogUtils.LOGD(TAG, label + ": cursor is null");
        } else if (cursor.isClosed()) {
            LogUtils.LOGD(TAG, label + ": cursor is closed");
        } else {
            LogUtils.LOGD(TAG, label + ": cursor count " + cursor.getCount() + " columns "
                    + Arrays.toString(cursor.getColumnNames()));
        }
    }

    public static boolean checkEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * A number as PhoneContactsHandler builds it: country code 91 and a ten-digit Indian mobile
     * number, which starts with 6, 7, 8 or 9.
     */
    public static boolean mobileIsValid(String number) {
        return number != null && number.matches("91[6-9][0-9]{9}");
    }

    /** The versionCode of the installed package. */
    public static int getCurrentApkReleaseVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // the running package is always installed
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * The message type for a file picked with the given request code: an image for the camera and
     * the gallery, a file for anything else.
     */
    public static int returnQuasafenMessageTypeFromIntent(int type) {
        switch (type) {
            case INTENT_TYPE_CAMERA:
            case INTENT_TYPE_GALLERY:
                return QuasafenContract.MessageQuasafenType.TYPE_IMAGE;
            default:
                return QuasafenContract.MessageQuasafenType.TYPE_FILE;
        }
    }

    /** Closes a stream that has been read; a failure to close it changes nothing for the reader. */
    public static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            LogUtils.LOGE(TAG, "Cannot close: " + e);
        }
    }
}
