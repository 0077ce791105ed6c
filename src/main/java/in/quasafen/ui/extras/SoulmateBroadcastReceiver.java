/*
 * Clears the saved soulmate jabber id whenever a broadcast reaches this receiver. It sets that
 * preference to null and does nothing else.
 */
package in.quasafen.ui.extras;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import in.quasafen.utils.PrefUtils;

import static in.quasafen.utils.LogUtils.LOGD;
import static in.quasafen.utils.LogUtils.makeLogTag;

public class SoulmateBroadcastReceiver extends WakefulBroadcastReceiver {

    private static final String TAG = makeLogTag(SoulmateBroadcastReceiver.class);

    public static final String NOTIFICATION = "in.quasafen.ui.extras.soulmate";

    @Override
    public void onReceive(Context context, Intent intent) {


        LOGD(TAG,"in soulmate data receiver setting null");
        // Null is the only value written, and the intent's action and extras are never read, so
        // every broadcast delivered here has the same effect.
        PrefUtils.setPrefUserSoulmateJabberId(context.getApplicationContext(),null);
        LOGD(TAG,"in soulmate data receiver setting null end");


    }
}
