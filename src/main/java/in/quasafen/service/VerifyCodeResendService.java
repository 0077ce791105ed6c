/*
 * Asks the server to resend a verification code for the jabber ID and old code taken from the
 * start intent. The flow matches user registration: run calls stopAllTagRequest on its own tag and
 * sends the resend request, onResponse maps the result code into a broadcast Intent, and a Volley
 * error leaves that Intent null so a NETWORK_ERROR broadcast goes out. The reply extras use
 * UserRegistrationService's key names.
 */
package in.quasafen.service;

import android.content.Intent;

import in.quasafen.push.VolleyServiceSocket;
import in.quasafen.push.VolleyServiceSocketFactory;
import in.quasafen.utils.LogUtils;
import in.quasafen.utils.NetworkUtils;
import in.quasafen.utils.QuasafenUtils;
import in.quasafen.utils.Utils;

/*
 * This is Verify Code Resend Service which asks the web server to resend the verification code
 * for the given jabber id and old code.
 */
public class VerifyCodeResendService extends AbstractService {

	public static final String NOTIFICATION = "in.quasafen.service.receiver.verifycoderesend";

	/**
	 * Holds the same string value as UserRegistrationService.EXTRA_JABBER_ID.
	 */
	public static final String EXTRA_JABBER_ID = "extra_jabber_id";
	public static final String EXTRA_VERIFY_OLD_CODE = "extra_verify_old_code";

	private static final String VOLLEY_REQUEST_TAG = "VerifyCodeResendService";

	private int mStartId;
	/**
	 * Stays null until a reply arrives; publishResult reads null as a network error.
	 */
	Intent intent;
	private String mUserJabberId;
	private String mVerifyOldCode;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Missing extras arrive as null and are passed to resendVerifyCode as they are.
		mUserJabberId = intent.getStringExtra(EXTRA_JABBER_ID);
		mVerifyOldCode = intent.getStringExtra(EXTRA_VERIFY_OLD_CODE);
		// Used by endService so that only this start's stop request takes effect.
		mStartId = startId;
		LogUtils.LOGD(TAG, "onStartCommand" + mUserJabberId + mVerifyOldCode);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void run() {
		LogUtils.LOGD(TAG, "Running User Registration Service...");
		VolleyServiceSocket mVolleyServiceSocket = VolleyServiceSocketFactory
				.create(VerifyCodeResendService.this, this, this, VOLLEY_REQUEST_TAG);
		mVolleyServiceSocket.stopAllTagRequest();
		mVolleyServiceSocket.resendVerifyCode(mUserJabberId, mVerifyOldCode);
		mVolleyServiceSocket.processVolleyServiceRequest();

	}

	@Override
	public void publishResult() {
		/*
		 * if the intent is not set due any error 
		 * It must not go silently, 
		 * it must return the negative value to alert the user about the error! 
		 */
		if (intent == null) {
			intent = new Intent(NOTIFICATION);
			intent.putExtra(RESULT, NetworkUtils.NETWORK_ERROR);
		}
		sendBroadcast(intent);

	}

	@Override
	public void onResponse(Object response) {
		String responseString = response.toString();
		LogUtils.LOGD(TAG, responseString);
		int responseInt = Utils.checkResponseString(responseString);
		intent = new Intent(NOTIFICATION);
		switch (responseInt) {
		case QuasafenUtils.INT_SUCCESS:
			// Index 0 is sent on as the new verify code and index 1 as the jabber ID.
			String[] responseArray = Utils.returnResponseStringArray(
					responseString, "success#|#");
			intent.putExtra(RESULT, QuasafenUtils.INT_SUCCESS);
			intent.putExtra(
					UserRegistrationService.EXTRA_VERIFY_CODE,
					responseArray[0]);
			intent.putExtra(UserRegistrationService.EXTRA_JABBER_ID,
					responseArray[1]);
			break;
		case QuasafenUtils.INT_FAILURE:
			intent.putExtra(RESULT, QuasafenUtils.INT_FAILURE);
			break;
		case QuasafenUtils.INT_ERROR:
			intent.putExtra(RESULT, QuasafenUtils.INT_ERROR);
			// Only the first element of the error reply is forwarded, under registration's
			// error-message key.
			intent.putExtra(UserRegistrationService.EXTRA_ERROR_MESSAGE,
					Utils.returnResponseStringArray(responseString, "error#|#")[0]);
			break;
		case QuasafenUtils.INT_OTHER_ERROR:
			intent.putExtra(RESULT, QuasafenUtils.INT_OTHER_ERROR);
			break;

		}
		// Every result code ends with true; publishResult sends whatever intent was built.
		endService(true);
	}

	@Override
	public Class getClassName() {
		return VerifyCodeResendService.class;
	}

	@Override
	public final void endService(boolean isSuccessful) {
		publishResult();
		// Stops only if no newer start has arrived since mStartId.
		stopSelf(mStartId);
	}

}
