/*
 * Registers a new user or logs in an existing one by phone number. onStartCommand copies the
 * number, gender, auth type and startId into fields, and the inherited executor then calls run.
 * run clears the stored jabber ID, calls stopAllTagRequest on this service's tag, and sends a
 * register or login request. onResponse turns the server's result code into a broadcast Intent
 * with RESULT and extras. After an error, intent stays null, so publishResult broadcasts
 * NETWORK_ERROR. endService broadcasts and then stops by start ID.
 */
package in.quasafen.service;

import android.content.Intent;

import in.quasafen.push.VolleyServiceSocket;
import in.quasafen.push.VolleyServiceSocketFactory;
import in.quasafen.utils.LogUtils;
import in.quasafen.utils.NetworkUtils;
import in.quasafen.utils.PrefUtils;
import in.quasafen.utils.QuasafenUtils;
import in.quasafen.utils.Utils;

/*
 * This is UserRegistrationService Service which Registers the new user of this app with the 
 * given phone_number with the web Server, or logs in an existing one.
 */
public class UserRegistrationService extends AbstractService {

	public static final String NOTIFICATION = "in.quasafen.service.receiver.useregisteration";

	public static final String EXTRA_USER_NUMBER = "extra_user_number";
	public static final String EXTRA_USER_GENDER = "extra_user_gender";
	public static final String EXTRA_USER_AUTH_TYPE = "extra_user_auth_type";

	public static final String EXTRA_VERIFY_CODE = "extra_verify_code";
	public static final String EXTRA_ERROR_MESSAGE = "extra_error_message";
	public static final String EXTRA_JABBER_ID = "extra_jabber_id";

	public static final int AUTH_TYPE_REGISTRATION = 1;
	public static final int AUTH_TYPE_LOGIN = 2;
	private static final String VOLLEY_REQUEST_TAG = "UserRegistrationService";

	/**
	 * Kept for stopSelf(mStartId), which stops the service only if this is still its latest start.
	 */
	private int mStartId;
	/**
	 * Built only by onResponse; publishResult treats null as a network error.
	 */
	Intent intent;
	private String mUserNumber;
	private String mUserGender;
	private int mUserAuthType;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mUserNumber = intent.getStringExtra(EXTRA_USER_NUMBER);
		mUserGender = intent.getStringExtra(EXTRA_USER_GENDER);
		// Defaults to 0 when absent. 0 matches neither constant, so run treats it as a login.
		mUserAuthType = intent.getIntExtra(EXTRA_USER_AUTH_TYPE, 0);
		mStartId = startId;
		LogUtils.LOGD(TAG, "onStartCommand" + mUserNumber + mUserGender + mUserAuthType);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void run() {
		LogUtils.LOGD(TAG, "Running User Registration Service...");
		// Cleared before the request, so the old jabber ID is gone even if the request fails.
		PrefUtils.removePrefUserJabberId(this);
		VolleyServiceSocket mVolleyServiceSocket = VolleyServiceSocketFactory
				.create(UserRegistrationService.this, this, this, VOLLEY_REQUEST_TAG);
		mVolleyServiceSocket.stopAllTagRequest();
		// Only AUTH_TYPE_REGISTRATION (1) sends the gender. Any other value, including 0, sends a
		// login with the number alone.
		if (mUserAuthType == AUTH_TYPE_REGISTRATION) {
			mVolleyServiceSocket.registerUser(mUserNumber, mUserGender);
		} else {
			mVolleyServiceSocket.loginUser(mUserNumber);
		}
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
			String[] responseArray = Utils.returnResponseStringArray(
					responseString, "success#|#");
			intent.putExtra(RESULT, QuasafenUtils.INT_SUCCESS);
			// Index 0 becomes the verify code and index 1 the jabber ID, for both register and
			// login replies.
			intent.putExtra(EXTRA_VERIFY_CODE, responseArray[0]);
			intent.putExtra(EXTRA_JABBER_ID, responseArray[1]);
			// A login reply needs a third element for the gender. If the array has only two,
			// RESULT is overwritten with INT_ERROR and a message asking for the gender is added,
			// while the verify code and jabber ID extras stay set.
			if (mUserAuthType != AUTH_TYPE_REGISTRATION) {
				if (responseArray.length >= 3) {
					intent.putExtra(EXTRA_USER_GENDER, responseArray[2]);
				} else {
					intent.putExtra(RESULT, QuasafenUtils.INT_ERROR);
					intent.putExtra(EXTRA_ERROR_MESSAGE,
							"Number not registered.\nPlease select your gender to continue..");
				}
			}
			break;
		case QuasafenUtils.INT_FAILURE:
			intent.putExtra(RESULT, QuasafenUtils.INT_FAILURE);
			break;
		case QuasafenUtils.INT_ERROR:
			String[] responseArrayError = Utils.returnResponseStringArray(
					responseString, "error#|#");
			intent.putExtra(RESULT, QuasafenUtils.INT_ERROR);
			// Only the first element of the error reply is forwarded.
			intent.putExtra(EXTRA_ERROR_MESSAGE, responseArrayError[0]);
			break;
		case QuasafenUtils.INT_OTHER_ERROR:
			intent.putExtra(RESULT, QuasafenUtils.INT_OTHER_ERROR);
			break;

		}
		// Every result code, failure included, ends with true; this endService does not read the
		// flag.
		endService(true);
	}

	@Override
	public Class getClassName() {
		return UserRegistrationService.class;
	}

	@Override
	public final void endService(boolean isSuccessful) {
		publishResult();
		stopSelf(mStartId);
	}

}
