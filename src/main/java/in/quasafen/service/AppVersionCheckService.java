package in.quasafen.service;

import android.content.Intent;

import in.quasafen.push.VolleyServiceSocket;
import in.quasafen.push.VolleyServiceSocketFactory;
import in.quasafen.utils.LogUtils;
import in.quasafen.utils.NetworkUtils;
import in.quasafen.utils.QuasafenUtils;
import in.quasafen.utils.Utils;

/*
 * This is AppVersionCheckService, checks with the web service about the current app's version.
 * If different version is available then this service notifies from where we need to download 
 * the updated apk version of this app
 */
public class AppVersionCheckService extends AbstractService {

	public static final String NOTIFICATION = "in.quasafen.service.receiver.appversion";
	public static final String MESSAGE = "message";
	public static final String URL = "url";
	private Intent intent;
    @Override
    public void run() {
        LogUtils.LOGD(TAG, "appversionservice");
        VolleyServiceSocket mVolleyServiceSocket = VolleyServiceSocketFactory.create(AppVersionCheckService.this, this, this, 10);
        mVolleyServiceSocket.checkAppVersion();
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
        intent = new Intent(NOTIFICATION);
        int responseInt = Utils.checkResponseString(responseString);
        switch (responseInt) {
            case QuasafenUtils.INT_SUCCESS:
            	intent.putExtra(RESULT, QuasafenUtils.INT_SUCCESS);
            	break;
            case QuasafenUtils.INT_FAILURE:
            	intent.putExtra(RESULT, QuasafenUtils.INT_FAILURE);
            	break;
            case QuasafenUtils.INT_ERROR: 
            	intent.putExtra(RESULT, QuasafenUtils.INT_ERROR);
                String [] responseArray = Utils.returnResponseStringArray(responseString, "error#|#");
                intent.putExtra(MESSAGE, responseArray[0]);
                intent.putExtra(URL, responseArray[1]);
            	break;
            case QuasafenUtils.INT_OTHER_ERROR: 
            	intent.putExtra(RESULT, QuasafenUtils.INT_OTHER_ERROR);
            	break;

        }
        endService(true);
    }



	@Override
	public Class getClassName() {
		return AppVersionCheckService.class;
	}

	@Override
	public final void endService(boolean isSuccessful) {
		publishResult();
		stopSelf();
	}

}
