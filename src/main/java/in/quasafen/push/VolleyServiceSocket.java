/*
 * Turns one app action at a time into an HTTP request against serviceUrl and sends it through the
 * queue obtained from VolleySingleton. Each builder method joins an action path and a query string
 * from the fixed templates, percent-encoding each caller string it puts in the URL, and stores the
 * result in the request field. processVolleyServiceRequest must then be called to tag and enqueue
 * it. Because every builder overwrites that field, only the most recent build is sent. Identity
 * comes from PrefUtils: every URL starts with app_version and device_id, most also add the stored
 * jabber id, and the setup calls add platform, release version and IMEI. The OnSameThread methods
 * and fetchGroupData instead POST form fields, enqueue at once and block on a RequestFuture until
 * a body, a failure or a timeout.
 */
package in.quasafen.push;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonObject;

import in.quasafen.utils.LogUtils;
import in.quasafen.utils.PrefUtils;
import in.quasafen.utils.Utils;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import in.quasafen.volley.toolbox.StringPostRequest;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Builds the service requests and submits them through the VolleySingleton
 * request queue.
 */
public class VolleyServiceSocket {

	private static final boolean ENFORCE_SSL = false;
	
	// Service end points
	private static final String ACTION_URL_REGISTER_GCM = "";
	    
	private static final String ACTION_URL_REGISTER_USER = "/user/register";
	// not used
	private static final String REGISTER_USER_GCM = "/v1/accounts/sms/code/%s";
	private static final String ACTION_URL_LOGIN_USER = "/user/auth";
	
	private static final String ACTION_URL_VERIFY_CODE ="/user/verify";
	private static final String ACTION_URL_RESEND_VERIFY_CODE ="/user/sendotp";
	private static final String ACTION_URL_SEND_ADD_MTF_REQUEST ="/user/addmtf";
	private static final String ACTION_URL_SEND_APPROVE_MTF_REQUEST ="/user/acceptmtf";
	private static final String ACTION_URL_SEND_DENY_MTF_REQUEST ="/user/denymtf";
	private static final String ACTION_URL_SEND_ADD_SOULMATE_REQUEST ="/user/addsoulmate";
	private static final String ACTION_URL_TUTORIAL ="/user/help";
	private static final String ACTION_URL_SEND_DENY_SOULMATE_REQUEST ="/user/denysoulmate";
	private static final String ACTION_URL_SEND_APPROVE_SOULMATE_REQUEST ="/user/acceptsoulmate";
	private static final String ACTION_URL_SEND_USER_LOCATION = "/user/location";
    
	private static final String ACTION_URL_UNREGISTER_USER = "/user/unregister";
	private static final String ACTION_URL_CHECK_APP_VERSION = "/user/version";
	private static final String ACTION_URL_CREATE_GROUP = "/group/joingroup";
	private static final String ACTION_URL_LEAVE_GROUP = "/group/leavegroup";
	private static final String ACTION_URL_FETCH_GROUP = "/group/fetchgroup";

	private static final String ACTION_URL_FETCH_MTF_SOULAMTE = "/user/usersoulmate";
	private static final String ACTION_URL_DUAL_NOTIF_SETTINGS = "/user/notifymtf";

	private static final String ACTION_URL_USER_NICKNAME = "/user/setscreenname";

	private static final String ACTION_URL_DELETE_MTF = "/user/removemtf";
	private static final String ACTION_URL_DELETE_SOULMATE = "/user/removesoulmate";
	private static final String ACTION_URL_CHECK_CONTACTS = "/user/contactscan";
	private static final String ACTION_URL_CHECK_NOTIFICATIONS = "/user/notifications";
	
	
    /**
     * Form field name under which loadContactsDataOnSameThread sends the whole JSON payload as one
     * string.
     */
    private static final String PARAM_Q = "q";
    private static final String PARAM_GROUP_JABBER_ID = "group_jabber_id";
    private static final String PARAM_ADMIN_JABBER_ID = "admin_jabber_id";
    private static final String PARAM_MEMBER_JABBER_ID  = "member_jabber_id";
    private static final String PARAM_GROUP_NAME  = "name";
    
    /**
     * Form field holding the caller's timestamp as a decimal string in
     * loadNotificationsDataOnSameThread.
     */
    private static final String PARAM_TIMESTAMP  = "synctime";
    private static final String PARAM_NOTIFICATION_TYPE = "notificationtype";

    
    
	public static final String DEFAULT_TAG = "QuasafenActivity";
    private static final String LOG_TAG = "VolleyServiceSocket";
	/**
	 * Used only for the timestamp debug line in loadNotificationsDataOnSameThread; the other
	 * LogUtils calls here use LOG_TAG.
	 */
	private static final String TAG = LogUtils.makeLogTag(VolleyServiceSocket.class);

	public static final int NUM_DEFAULT_RETRIES = 1;

	// paramerts
	private static final String URL_PARAMS_JOIN = "&";
	private static final String URL_PARAM_VALUE_JOIN = "=";

	private static final String URL_PLATFORM = "platform";
	private static final String URL_APP_VERSION = "app_version";
	private static final String URL_ANDROID_VERSION = "version";
	
	private static final String URL_DEVICE_ID  = "device_id";
	private static final String URL_JABBER_ID  = "jabber_id";
	private static final String URL_NUMBER  = "number";
	
	private static final String URL_GENDER = "gender";
	private static final String URL_GCM_ID = "gcm_id";

	private static final String URL_VERIFY_CODE = "otp";
	private static final String URL_VERIFY_OLD_CODE = "verify_old_code";
	
	private static final String URL_PARAM_MTF_JID = "contact_jabber_id" ;
	
	private static final String URL_PARAM_SOULMATE_JID = "contact_jabber_id";
	private static final String URL_PARAM_NOTIFY_SOULMATE =  "notifysoulmate";
	
	private static final String URL_PARAM_LATITUDE = "latitude" ;
	private static final String URL_PARAM_LONGITUDE = "longitude";

	private static final String URL_PARAM_TIMESTAMP = "timestamp";
	private static final String URL_IMEI = "imei";

	// Default base parameters for all the URLs
	private static final String URL_STRING_DEFAULT = "?app_version=%1$s&device_id=%2$s";

	// Default setup base parameter for url to be passed for registration,
	// verification, auth
	private static final String URL_STRING_SETUP_DEFAULT = "&platform=%1$s&version=%2$s";

	// register user base parameter
	private static final String URL_STRING_REGISTER = "&number=%1$s&gender=%2$s";

	// login user base parameter
	private static final String URL_STRING_LOGIN = "&number=%1$s";

	/**
	 * Each fragment from here on starts with & and uses positional %1$s-style slots, so it only
	 * forms a valid query after getBaseUrlParams, which opens the query with ?.
	 */
	private static final String URL_STRING_GCM = "&gcm_id=%1$s";

	/**
	 * Filled only by getBaseUrlParamsWithJID, with the encoded user@server id.
	 */
	private static final String URL_STRING_JID = "&jabber_id=%1$s";

	private static final String URL_STRING_VERIFY_CODE = "&jabber_id=%1$s&otp=%2$s";
	private static final String URL_STRING_RESEND_VERIFY_CODE = "&jabber_id=%1$s&verify_old_code=%2$s";

	private static final String URL_STRING_SEND_ADD_MTF_REQUEST = "&contact_jabber_id=%1$s" ;

	private static final String URL_STRING_SEND_ADD_SOULMATE_REQUEST = "&contact_jabber_id=%1$s" ;
	private static final String URL_STRING_DELETE_SOULMATE = "&contact_jabber_id=%1$s";
	private static final String URL_STRING_DELETE_MTF = "&contact_jabber_id=%1$s";

	/**
	 * Three positional slots, filled in order with latitude, longitude and timestamp by
	 * sendUserLocation.
	 */
	private static final String URL_STRING_SEND_LOCATION = "&latitude=%1$s&longitude=%2$s&timestamp=%3$s" ;
	
	/**
	 * The admin id is not part of this template; leaveGroup appends it separately when present.
	 */
	private static final String URL_STRING_LEAVE_GROUP = "&group_jabber_id=%1$s&member_jabber_id=%2$s";

	private static final String URL_STRING_NICKNAME = "&screen_name=%1$s";

	private static final String URL_STRING_FETCH_MTF_SOULAMTE_REQUEST = "&contact_jabber_id=%1$s";
	/**
	 * The second slot gets the literal y or n from dualNotifyMTF.
	 */
	private static final String URL_STRING_DUAL_NOTIF_REQUEST = "&contact_jabber_id=%1$s&notifysoulmate=%2$s";

	private static final String URL_STRING_FETCH_GROUP_INFO_REQUEST = "&group_jabber_id=%1$s";

	private static final String URL_STRING_IMEI = "&imei=%1$s";
	
	
	/**
	 * Holds the last request built by any builder, and processVolleyServiceRequest sends whatever
	 * it holds, so each build must be followed by its own send.
	 */
	private Request request;
	/**
	 * Base address; action paths and query strings are appended to it directly, with no separator
	 * added.
	 */
	private final String serviceUrl;
	/**
	 * Set on every request sent by processVolleyServiceRequest, so stopAllTagRequest can cancel
	 * them as a group; the blocking methods never set it.
	 */
	private final String requestTag;
	/**
	 * Wildcard type because the builders cast it unchecked to Response.Listener<String>. The
	 * object passed in must accept String bodies, or the mismatch only shows when a response is
	 * delivered; the blocking methods never call it.
	 */
	private final Response.Listener<?> responseListener;
	private final Response.ErrorListener errorListener;

	/** Maximum number of times to retry a request. */
	private final int retries;
	private final Context context;

	// Constructors

	public VolleyServiceSocket(Context context, String socketUrlName,
			Response.Listener<?> responseListener,
			Response.ErrorListener errorListener, int retries, String tag) {
		// Keeps the application context rather than the one passed in, so a long-lived socket does
		// not hold on to an Activity; this is the context VolleySingleton and PrefUtils receive.
		this.context = context.getApplicationContext();
		this.serviceUrl = socketUrlName;
		this.responseListener = responseListener;
		this.retries = retries;
		this.errorListener = errorListener;
		this.requestTag = tag;
		
		LogUtils.LOGD(LOG_TAG, "initvolley");
	}

	public void processVolleyServiceRequest() {
		
		LogUtils.LOGD(LOG_TAG, "initservicevolley");

		// request stays null until a builder method has run, so calling this first fails here with
		// a NullPointerException.
		request.setTag(requestTag); 
		// Enqueues on the shared queue and returns at once; the reply goes to responseListener or
		// errorListener, never back to this method.
		VolleySingleton.getInstance(context).getRequestQueue().add(request);

	}

	/**
	 * The same queue that processVolleyServiceRequest and the blocking methods add to.
	 */
	public RequestQueue getRequestQueue() {
		return VolleySingleton.getInstance(context).getRequestQueue();
	}
	
	/**
	 * Cancels every request in that queue whose tag equals requestTag, including ones sent by
	 * other sockets built with the same tag; Volley rejects a null tag here.
	 */
	public void stopAllTagRequest() {
		getRequestQueue().cancelAll(requestTag);
	}

	// Various Register Executors

	public void registerGcm(String gcmRegistrationId) {

		// No action path is added here, so the query string follows serviceUrl directly.
		String Url = serviceUrl + getBaseUrlParamsWithJID()
				+ String.format(URL_STRING_GCM, Uri.encode(gcmRegistrationId));

		LogUtils.LOGD(LOG_TAG, "registerGCM:" + Url);
		request = new StringRequest(Url, (Response.Listener<String>) responseListener,
				errorListener);
	}

	/**
	 * Call to cloud endpoint to register the user acc. to user mobile number
	 * and his gender
	 */
	public void registerUser(String userNumber, String gender) {

		// Trace with device id d1, release version 12, no IMEI, number +100 and gender m:
		// /user/register?app_version=1&device_id=d1&platform=1&version=12&number=%2B100&gender=m.
		String Url = serviceUrl + ACTION_URL_REGISTER_USER
				+ getSetupBaseUrlParams()
				+ String.format(URL_STRING_REGISTER, Uri.encode(userNumber), Uri.encode(gender));
		String gcmRegistrationId = PrefUtils.getGcmRegistrationId(context);
		// gcm_id is appended only when PrefUtils holds one; otherwise the server receives no
		// gcm_id at all.
		if(gcmRegistrationId != null) {
			Url += String.format(URL_STRING_GCM, Uri.encode(gcmRegistrationId));
		}

		LogUtils.LOGD(LOG_TAG, "registerUser:" + Url);
		request = new StringRequest(Url, (Response.Listener<String>) responseListener,
				errorListener);
	}

	/**
	 * Call to cloud endpoint to login the user acc. to user mobile number
	 */
	public void loginUser(String userNumber) {

		// Same setup prefix as registerUser, followed only by the encoded number and the optional
		// gcm_id.
		String Url = serviceUrl + ACTION_URL_LOGIN_USER
				+ getSetupBaseUrlParams()
				+ String.format(URL_STRING_LOGIN, Uri.encode(userNumber));

		String gcmRegistrationId = PrefUtils.getGcmRegistrationId(context);
		if(gcmRegistrationId != null) {
			Url += String.format(URL_STRING_GCM, Uri.encode(gcmRegistrationId));
		}		

		LogUtils.LOGD(LOG_TAG, "loginUser:" + Url);
		request = new StringRequest(Url, (Response.Listener<String>) responseListener,
				errorListener);
	}

	public void verifyCode(String mJabberId, String mVerifyCode) {
		// Uses the setup prefix without the stored jabber id, then takes jabber_id and otp from
		// the arguments, so the id appears once and is the caller's.
		String Url = serviceUrl + ACTION_URL_VERIFY_CODE
				+ getSetupBaseUrlParams()
				+ String.format(URL_STRING_VERIFY_CODE, Uri.encode(mJabberId), Uri.encode(mVerifyCode));

		// the verification code is kept out of the log
		LogUtils.LOGD(LOG_TAG, "verifyCode:" + serviceUrl + ACTION_URL_VERIFY_CODE);
		request = new StringRequest(Url, (Response.Listener<String>) responseListener,
				errorListener);
	}

	/**
	 * Removes the contact given by mSoulJId; the caller's own identity comes from
	 * getBaseUrlParamsWithJID.
	 */
	public void deleteSoulmate(String mSoulJId) {
		String Url = serviceUrl + ACTION_URL_DELETE_SOULMATE + getBaseUrlParamsWithJID()
		+ String.format(URL_STRING_DELETE_SOULMATE, Uri.encode(mSoulJId));

		LogUtils.LOGD(LOG_TAG, "deleteSoulmate:" + Url);
		request = new StringRequest(Url, (Response.Listener<String>) responseListener,
				errorListener);		
	}

	/**
	 * Takes no argument: the request carries only the stored device id and jabber id.
	 */
	public void deleteUserAccountRequest() {
		String Url = serviceUrl + ACTION_URL_UNREGISTER_USER + getBaseUrlParamsWithJID();


		LogUtils.LOGD(LOG_TAG, "deleteUserAccountRequest:" + Url);
		request = new StringRequest(Url, (Response.Listener<String>) responseListener,
				errorListener);		
		
	}

	public void deleteMtf(String mMtfJId) {
		String Url = serviceUrl + ACTION_URL_DELETE_MTF + getBaseUrlParamsWithJID()
		+ String.format(URL_STRING_DELETE_MTF, Uri.encode(mMtfJId));

		LogUtils.LOGD(LOG_TAG, "deleteMtf:" + Url);
		request = new StringRequest(Url, (Response.Listener<String>) responseListener,
				errorListener);
	}

	public void resendVerifyCode(String mJabberId, String verifyOldCode) {
		// Uses the base parameters without the stored jabber id; jabber_id comes from mJabberId
		// instead, so it appears once, followed by verify_old_code.
		String Url = serviceUrl + ACTION_URL_RESEND_VERIFY_CODE
				+ getBaseUrlParams()
				+ String.format(URL_STRING_RESEND_VERIFY_CODE, Uri.encode(mJabberId),
						Uri.encode(verifyOldCode));

		LogUtils.LOGD(LOG_TAG, "resendVerifyCode:" + Url);
		request = new StringRequest(Url, (Response.Listener<String>) responseListener,
				errorListener);
	}

	/**
	 * Sends only app_version=1 and device_id, with no jabber id.
	 */
	public void checkAppVersion() {
		String Url = serviceUrl + ACTION_URL_CHECK_APP_VERSION + getBaseUrlParams();
		LogUtils.LOGD(LOG_TAG, "CheckAppVersion:" + Url);
		request = new StringRequest(Url, (Response.Listener<String>) responseListener,
				errorListener);
		
	}

	public void sendUserLocation(String mLatitude, String mLongitude,
			String mTimestamp) {
		// Values arrive as text and are encoded one by one; Uri.encode leaves digits, minus and
		// dot as they are, so -12.5 is sent unchanged.
		String Url = serviceUrl + ACTION_URL_SEND_USER_LOCATION + getBaseUrlParamsWithJID()
		+ String.format(URL_STRING_SEND_LOCATION, Uri.encode(mLatitude), Uri.encode(mLongitude), Uri.encode(mTimestamp));

		LogUtils.LOGD(LOG_TAG, "sendUserLocation:" + Url);
		request = new StringRequest(Url, (Response.Listener<String>) responseListener,
				errorListener);		
	}

	public void sendAddMtfRequest(String mMtfJId) {
		String Url = serviceUrl + ACTION_URL_SEND_ADD_MTF_REQUEST + getBaseUrlParamsWithJID()
		+ String.format(URL_STRING_SEND_ADD_MTF_REQUEST, Uri.encode(mMtfJId));
		LogUtils.LOGD(LOG_TAG, "sendAddMtfRequest:" + Url);
		request = new StringRequest(Url, (Response.Listener<String>) responseListener,
				errorListener);
		
	}

	public void sendConfirmOrDenyMtfRequest(String mMtfJId,
			boolean toConfirmRequest) {
		// true selects /user/acceptmtf and false selects /user/denymtf; both send the same
		// contact_jabber_id fragment.
		String action = toConfirmRequest ? ACTION_URL_SEND_APPROVE_MTF_REQUEST
				: ACTION_URL_SEND_DENY_MTF_REQUEST;
		String Url = serviceUrl + action + getBaseUrlParamsWithJID()
				+ String.format(URL_STRING_SEND_ADD_MTF_REQUEST, Uri.encode(mMtfJId));
				
		LogUtils.LOGD(LOG_TAG, "sendConfirmMtfRequest:" + Url);
		request = new StringRequest(Url, (Response.Listener<String>) responseListener,
				errorListener);

		
	}
	
	public void sendConfirmOrDenySoulmateRequest(String mSoulmateJId,
			boolean toConfirmRequest) {
		// true selects /user/acceptsoulmate and false selects /user/denysoulmate, with the contact
		// id sent the same way in both cases.
		String action = toConfirmRequest ? ACTION_URL_SEND_APPROVE_SOULMATE_REQUEST
				: ACTION_URL_SEND_DENY_SOULMATE_REQUEST;
		String Url = serviceUrl + action + getBaseUrlParamsWithJID()
				+ String.format(URL_STRING_SEND_ADD_SOULMATE_REQUEST, Uri.encode(mSoulmateJId));
				
		LogUtils.LOGD(LOG_TAG, "sendConfirmMtfRequest:" + Url);
		request = new StringRequest(Url, (Response.Listener<String>) responseListener,
				errorListener);

		
	}

	
	public void sendAddSoulmateRequest(String mSoulmateJId) {
		String Url = serviceUrl + ACTION_URL_SEND_ADD_SOULMATE_REQUEST + getBaseUrlParamsWithJID()
		+ String.format(URL_STRING_SEND_ADD_SOULMATE_REQUEST, Uri.encode(mSoulmateJId));
		LogUtils.LOGD(LOG_TAG, "sendAddMtfRequest:" + Url);
		request = new StringRequest(Url, (Response.Listener<String>) responseListener,
				errorListener);

	}


	/**
	 * Puts the group id in the URL and delivers the reply to the listeners, unlike fetchGroupData,
	 * which posts it and blocks.
	 */
	public void fetchGroupDataInBackground(String mContactJId) {
		String Url = serviceUrl + ACTION_URL_FETCH_GROUP + getBaseUrlParamsWithJID()
		+ String.format(URL_STRING_FETCH_GROUP_INFO_REQUEST, Uri.encode(mContactJId));
		
		LogUtils.LOGD(LOG_TAG, "fetchGroupDataInBackground:" + Url);
		request = new StringRequest(Url, (Response.Listener<String>) responseListener,
				errorListener);
	
	}

	public void dualNotifyMTF(String mContactJId, boolean isChecked) {
		// isChecked becomes y or n, a fixed ASCII value, so it needs no encoding.
		String Url = serviceUrl + ACTION_URL_DUAL_NOTIF_SETTINGS + getBaseUrlParamsWithJID()
		+ String.format(URL_STRING_DUAL_NOTIF_REQUEST, Uri.encode(mContactJId), isChecked?"y":"n");
		LogUtils.LOGD(LOG_TAG, "dualNotifyMTF:" + Url);
		request = new StringRequest(Url, (Response.Listener<String>) responseListener,
				errorListener);
	}

	public void fetchMtfSoulmate(String mContactJId) {
		String Url = serviceUrl + ACTION_URL_FETCH_MTF_SOULAMTE + getBaseUrlParamsWithJID()
		+ String.format(URL_STRING_FETCH_MTF_SOULAMTE_REQUEST, Uri.encode(mContactJId));
		
		LogUtils.LOGD(LOG_TAG, "fetchMtfSoulmate:" + Url);
		request = new StringRequest(Url, (Response.Listener<String>) responseListener,
				errorListener);
		
	}


	// With response handling
    public String loadContactsDataOnSameThread(JsonObject rootJson, long REQUEST_TIMEOUT) {
    	// Posts rootJson as one form field and blocks the calling thread for up to REQUEST_TIMEOUT
    	// seconds, waiting for the reply. Returns the response body, or null if the wait is
    	// interrupted, the future fails or time runs out. In those three cases errorListener
    	// receives the exception wrapped in a VolleyError.
    	String strUrl = serviceUrl + ACTION_URL_CHECK_CONTACTS + getBaseUrlParamsWithJID();
		
		LogUtils.LOGD(LOG_TAG, "loadContactsDataOnSameThread:" + strUrl);
		
	     RequestFuture<String> future = RequestFuture.newFuture();
	     HashMap<String, String> params = new HashMap<String, String>();
	     // The JSON tree is serialized to text and sent as the single q form field.
	     params.put(PARAM_Q, rootJson.toString() );
	     // The future is both listeners, so the body or the failure comes back through get() and
	     // neither responseListener nor errorListener is called by the queue.
	     request = new StringPostRequest(Request.Method.POST,strUrl,params,future,future);
	  
		 // Enqueued without setTag, so stopAllTagRequest does not reach it, and a timed-out
		 // request is not cancelled here; a late reply only completes the future that nobody reads
		 // any more.
		 VolleySingleton.getInstance(context).getRequestQueue().add(request);
     try {
          // Waits at most REQUEST_TIMEOUT seconds; with a value of 10 and no reply,
          // TimeoutException is thrown after about ten seconds.
          return  future.get(REQUEST_TIMEOUT, TimeUnit.SECONDS);
          
     } catch (InterruptedException e) {
          Log.e("Retrieve cards api call interrupted.", e.toString());
          errorListener.onErrorResponse(new VolleyError(e));
     } catch (ExecutionException e) {
          Log.e("Retrieve cards api call failed.", e.toString());
          errorListener.onErrorResponse(new VolleyError(e));
     } catch (TimeoutException e) {
          Log.e("Retrieve cards api call timed out.", e.toString());
          errorListener.onErrorResponse(new VolleyError(e));
     }

	return null;
    
    }
     
    // With response handling
    public String addGroupOnSameThread(String groupJid, String adminJid, String creatorUserJid, String groupName, long REQUEST_TIMEOUT) {
    	// Same blocking pattern as loadContactsDataOnSameThread. creatorUserJid is sent as
    	// member_jabber_id.
    	String strUrl = serviceUrl + ACTION_URL_CREATE_GROUP + getBaseUrlParamsWithJID();
		
		LogUtils.LOGD(LOG_TAG, "addGroupOnSameThread:" + strUrl + "params:"+ groupJid +":" +adminJid + ":" + creatorUserJid + ":"+ groupName);
		
	     RequestFuture<String> future = RequestFuture.newFuture();
	     HashMap<String, String> params = new HashMap<String, String>();
	     params.put(PARAM_GROUP_JABBER_ID, groupJid );
	     params.put(PARAM_ADMIN_JABBER_ID, adminJid);
	     params.put(PARAM_MEMBER_JABBER_ID, creatorUserJid);
	     // The name field is left out entirely when groupName is null instead of being sent empty;
	     // the three id fields are always put.
	     if(groupName != null) {
	    	 params.put(PARAM_GROUP_NAME, groupName);
	     }
	     
	     
	     request = new StringPostRequest(Request.Method.POST,strUrl,params,future,future);
		 VolleySingleton.getInstance(context).getRequestQueue().add(request);
		 try {
	          return  future.get(REQUEST_TIMEOUT, TimeUnit.SECONDS);
	          
	     } catch (InterruptedException e) {
	          Log.e("Retrieve cards api call interrupted.", e.toString());
	          errorListener.onErrorResponse(new VolleyError(e));
	     } catch (ExecutionException e) {
	          Log.e("Retrieve cards api call failed.", e.toString());
	          errorListener.onErrorResponse(new VolleyError(e));
	     } catch (TimeoutException e) {
	          Log.e("Retrieve cards api call timed out.", e.toString());
	          errorListener.onErrorResponse(new VolleyError(e));
	     }
		 return null;
    }

    
    // With response handling
    public String fetchGroupData(String groupJid,long REQUEST_TIMEOUT) {
    	
    	// Blocking counterpart of fetchGroupDataInBackground. The group id travels as a POST form
    	// field instead of in the URL, and the method returns the body, or null after
    	// errorListener has been told of the failure.
    	String strUrl = serviceUrl + ACTION_URL_FETCH_GROUP + getBaseUrlParamsWithJID();
		
		LogUtils.LOGD(LOG_TAG, "loadContactsDataOnSameThread:" + strUrl);
    	
		
	     RequestFuture<String> future = RequestFuture.newFuture();
	     HashMap<String, String> params = new HashMap<String, String>();
	     params.put(PARAM_GROUP_JABBER_ID, groupJid );
	     
	     
	     request = new StringPostRequest(Request.Method.POST,strUrl,params,future,future);
		 VolleySingleton.getInstance(context).getRequestQueue().add(request);
		 try {
	          return  future.get(REQUEST_TIMEOUT, TimeUnit.SECONDS);
	          
	     } catch (InterruptedException e) {
	          Log.e("Retrieve cards api call interrupted.", e.toString());
	          errorListener.onErrorResponse(new VolleyError(e));
	     } catch (ExecutionException e) {
	          Log.e("Retrieve cards api call failed.", e.toString());
	          errorListener.onErrorResponse(new VolleyError(e));
	     } catch (TimeoutException e) {
	          Log.e("Retrieve cards api call timed out.", e.toString());
	          errorListener.onErrorResponse(new VolleyError(e));
	     }
		 return null;
		             
    }
    
    
	public void leaveGroup(String mGroupJId, String mAdminJId, String mMemberJId) {
		// admin jabber id is optional
		String Url = serviceUrl + ACTION_URL_LEAVE_GROUP
				+ getBaseUrlParamsWithJID()
				+ String.format(URL_STRING_LEAVE_GROUP, Uri.encode(mGroupJId), Uri.encode(mMemberJId));

		// TextUtils.isEmpty is true for both null and an empty string, so admin_jabber_id is added
		// only for a real value.
		if(TextUtils.isEmpty(mAdminJId) == false)
			Url += "&admin_jabber_id=" + Uri.encode(mAdminJId);

		LogUtils.LOGD(LOG_TAG, "leaveGroup:" + Url);
		request = new StringRequest(Url, (Response.Listener<String>) responseListener,
				errorListener);
	}

	public void sendNicknameRequest(String mUserNickname) {
		// Uri.encode turns spaces into %20, so the nickname Blue Fox is sent as
		// screen_name=Blue%20Fox.
		String Url = serviceUrl + ACTION_URL_USER_NICKNAME
				+ getBaseUrlParamsWithJID()
				+ String.format(URL_STRING_NICKNAME, Uri.encode(mUserNickname));
				
		LogUtils.LOGD(LOG_TAG, "sendNicknameRequest:" + Url);
		request = new StringRequest(Url, (Response.Listener<String>) responseListener,
				errorListener);
	}


	public void getTutorialUrl() {
		// Sends only the identity parameters to /user/help; the reply goes to responseListener
		// once the request is sent.
		String Url = serviceUrl + ACTION_URL_TUTORIAL + getBaseUrlParamsWithJID();
		
		LogUtils.LOGD(LOG_TAG, "getTutorialUrl:" + Url);
		request = new StringRequest(Url, (Response.Listener<String>) responseListener,
				errorListener);
		
	}
	
	/**
	 * Blocks the same way as loadContactsDataOnSameThread. Trace: isMyData false and
	 * requestTimestamp 1700 post synctime=1700 and notificationtype=soulmate.
	 */
	public String loadNotificationsDataOnSameThread(boolean isMyData, long requestTimestamp,
			long REQUEST_TIMEOUT) {
    	String strUrl = serviceUrl + ACTION_URL_CHECK_NOTIFICATIONS + getBaseUrlParamsWithJID();
		
		LogUtils.LOGD(LOG_TAG, "loadNotificationsDataOnSameThread:" + strUrl);
		
	     RequestFuture<String> future = RequestFuture.newFuture();
	     HashMap<String, String> params = new HashMap<String, String>();
	     LogUtils.LOGD(TAG, PARAM_TIMESTAMP +":" + requestTimestamp);
	     params.put(PARAM_TIMESTAMP, String.valueOf(requestTimestamp) );
	     params.put(PARAM_NOTIFICATION_TYPE, isMyData? "user":"soulmate" );
	     
	     
	  
	     request = new StringPostRequest(Request.Method.POST,strUrl,params,future,future);
	  
		 VolleySingleton.getInstance(context).getRequestQueue().add(request);
		 try {
	          // A non-null return is the response body; null is returned only after errorListener
	          // has received one of the three failures below.
	          return  future.get(REQUEST_TIMEOUT, TimeUnit.SECONDS);
	          
	     } catch (InterruptedException e) {
	          Log.e("Retrieve cards api call interrupted.", e.toString());
	          errorListener.onErrorResponse(new VolleyError(e));
	     } catch (ExecutionException e) {
	          Log.e("Retrieve cards api call failed.", e.toString());
	          errorListener.onErrorResponse(new VolleyError(e));
	     } catch (TimeoutException e) {
	          Log.e("Retrieve cards api call timed out.", e.toString());
	          errorListener.onErrorResponse(new VolleyError(e));
	     }
		 return null;
	}

	/**
	 * Posts an empty form, so the server gets only the identity in the query string; it blocks and
	 * returns like the other OnSameThread methods.
	 */
	public String fetchSoulmateLocationOnSameThread(
			long REQUEST_TIMEOUT) {
    	String strUrl = serviceUrl + ACTION_URL_SEND_USER_LOCATION + getBaseUrlParamsWithJID();
		
		LogUtils.LOGD(LOG_TAG, "loadNotificationsDataOnSameThread:" + strUrl);
		
	     RequestFuture<String> future = RequestFuture.newFuture();
	     HashMap<String, String> params = new HashMap<String, String>();
	  	     
	  
	     request = new StringPostRequest(Request.Method.POST,strUrl,params,future,future);
	  
		 VolleySingleton.getInstance(context).getRequestQueue().add(request);
		 try {
	          return  future.get(REQUEST_TIMEOUT, TimeUnit.SECONDS);
	          
	     } catch (InterruptedException e) {
	          Log.e("Retrieve cards api call interrupted.", e.toString());
	          errorListener.onErrorResponse(new VolleyError(e));
	     } catch (ExecutionException e) {
	          Log.e("Retrieve cards api call failed.", e.toString());
	          errorListener.onErrorResponse(new VolleyError(e));
	     } catch (TimeoutException e) {
	          Log.e("Retrieve cards api call timed out.", e.toString());
	          errorListener.onErrorResponse(new VolleyError(e));
	     }
		 return null;
		
	}

	private String getBaseUrlParams() {
		
		// app_version is always the literal 1, not read from the package, and device_id is the
		// stored id, encoded. Example: device id d1 gives ?app_version=1&device_id=d1.
		return String.format(URL_STRING_DEFAULT, "1",
				Uri.encode(PrefUtils.getPrefUserDeviceId(context)));
		
	}
	
	private String getBaseUrlParamsWithJID() {

		// The stored id and server are joined as user@server before encoding, so u1 and srv become
		// jabber_id=u1%40srv after the base parameters.
		String jId = PrefUtils.getPrefUserJabberId(context) + "@" + PrefUtils.getPrefUserJabberServer(context);
		return getBaseUrlParams() + String.format(URL_STRING_JID, Uri.encode(jId));
		
	}

	// request parameters needed by registration, verification, auth
	private String getSetupBaseUrlParams() {

		// platform is the literal 1 and version is the APK release version made into text by the
		// string concatenation; release 12 with IMEI 35 appends &platform=1&version=12&imei=35
		// after the base parameters.
		String imeiIdStr = PrefUtils.getPrefUserImei(context);
		
		// the IMEI is only appended when it is known
		return getBaseUrlParams()
				+ String.format(URL_STRING_SETUP_DEFAULT, "1",
						Utils.getCurrentApkReleaseVersion(context) +"")
				+ (imeiIdStr != null ? String.format(URL_STRING_IMEI, Uri.encode(imeiIdStr)) : "");
		
	}
	

}
