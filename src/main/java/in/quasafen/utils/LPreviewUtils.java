/*
 * Static factory that returns a new LPreviewUtilsBase for each activity passed in.
 */
package in.quasafen.utils;

import android.app.Activity;

public class LPreviewUtils {
    private LPreviewUtils() {
    }

    public static LPreviewUtilsBase getInstance(Activity activity) {
        return new LPreviewUtilsBase(activity);
    }
}
