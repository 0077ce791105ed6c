/*
 * Registers the device for push messages. On each start, if no registration ID is stored, it
 * checks Play services, obtains gcmId from GoogleCloudMessaging, and, when a user jabber ID is
 * stored, sends gcmId to the server so the reply arrives in onResponse or onErrorResponse. Without
 * a jabber ID it stores the ID locally and broadcasts at once. If an ID is already stored it only
 * broadcasts SUCCESS. The paths end by broadcasting result together with the executeOnProceed
 * flag, then calling stopSelf.
 */
package in.quasafen.service;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import in.quasafen.push.VolleyServiceSocket;
import in.quasafen.push.VolleyServiceSocketFactory;
import in.quasafen.utils.LogUtils;
import in.quasafen.utils.NetworkUtils;
import in.quasafen.utils.PrefUtils;

import java.io.IOException;

/*
 * This is GcmRegistrationService which registers this phone with the GCM(Google Cloud Messaging)
 * Server and notifies their id to the web server for further push notification through this ID
 */
public class GcmRegistrationService extends AbstractService {

	public static final String NOTIFICATION = "in.quasafen.service.receiver.gcmregisteration";
	public static final String EXECUTE_ON_PROCEED = "execute_on_proceed";
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	private String gcmId;
	private boolean executeOnProceed = false;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Read before the job is queued and echoed back in the broadcast. It defaults to false
		// when the extra is absent.
		executeOnProceed = intent.getBooleanExtra(EXECUTE_ON_PROCEED, false);
		LogUtils.LOGD(TAG, "executeOnProceed" + executeOnProceed); 
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	public void run() {
		LogUtils.LOGD(TAG, "Running GCM Registration Service...");
		try {
			String registrationId = PrefUtils.getGcmRegistrationId(this); 
			if (registrationId == null) {
				LogUtils.LOGD(TAG, "GCM registrationId expired, reregistering..."); 
				// Holds a ConnectionResult code. When the code is not SUCCESS, gcmId stays null
				// and the code still goes on below.
				result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
				if (result == ConnectionResult.SUCCESS) {
					LogUtils.LOGD(TAG, "Register with GCM Success! " + result);
					gcmId = GoogleCloudMessaging.getInstance(GcmRegistrationService.this)
							.register(SENDER_ID);
					LogUtils.LOGD(TAG, "Register with GCM Success! GCMID" + gcmId);
				}
				VolleyServiceSocket mVolleyServiceSocket = VolleyServiceSocketFactory
						.create(GcmRegistrationService.this, this, this);
				String jid = PrefUtils.getPrefUserJabberId(this);
				LogUtils.LOGD(TAG, "gcm jid=" + jid); 
				// Rejects null, empty and any value containing the text "null", such as a stored
				// "null" string.
				if (jid != null && !TextUtils.isEmpty(jid)
						&& !jid.contains("null")) {
					mVolleyServiceSocket.registerGcm(gcmId);
					mVolleyServiceSocket.processVolleyServiceRequest();
				} else {
					// No server call happens here, so endService is bypassed. The ID is saved only
					// if the Play services check passed, and the push-registered flag is left
					// unset.
					if (result == ConnectionResult.SUCCESS) {
						PrefUtils.setGcmRegistrationId(this, gcmId);
					}
					publishResult();
					stopSelf();
				}
			} else {
				// already registered: nothing to do, but the caller waits for the result
				result = ConnectionResult.SUCCESS;
				// Passing false skips saving, since an ID is already stored.
				endService(false);
			}
		} catch (IOException e) { 
			Log.w(TAG,"hi");
			Log.w(TAG, e);
			// the registration failed (no network, as a rule): retried once connectivity returns
			result = NetworkUtils.NETWORK_ERROR;
			// Passing false means nothing is saved, and the broadcast carries NETWORK_ERROR.
			endService(false);
		}
	}

	@Override
	public void publishResult() {
		Intent intent = new Intent(NOTIFICATION);
		intent.putExtra(RESULT, result);
		intent.putExtra(EXECUTE_ON_PROCEED, executeOnProceed);
		sendBroadcast(intent); 
	}

	@Override
	public void onResponse(Object response) {
		LogUtils.LOGD(TAG, response.toString());
		// Any server reply counts as success here; the body is only logged.
		endService(true);
	}

	@Override
	public Class getClassName() {
		return GcmRegistrationService.class;
	}
	@Override
	public final void endService(boolean isSuccessful) {
		// Saving happens only after the server replied (true comes only from onResponse) and a
		// gcmId was actually obtained.
		if (gcmId != null && isSuccessful) {
			PrefUtils.setGcmRegistrationId(this, gcmId);
			PrefUtils.setPushRegistered(this, true);
		}
		publishResult();
		stopSelf();
	}

}
