package in.quasafen.utils;

import android.app.Activity;

/**
 * Helpers for the Android L preview APIs, bound to one activity.
 */
public class LPreviewUtilsBase {
    protected Activity mActivity;

    LPreviewUtilsBase(Activity activity) {
        mActivity = activity;
    }
}
