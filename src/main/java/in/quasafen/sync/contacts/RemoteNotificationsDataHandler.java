/*
 * Pulls notification data from the server in a blocking request and stores it through the app's
 * content provider. syncNotificationsData gets a timestamp from a fresh
 * RemoteNotificationsHandler, fetches with that timestamp, and hands the parsed body back to the
 * same handler. When myData is false, it also fetches a location string and updates the Soulmate
 * row for the stored soulmate jid. Finally it applies the handler's operations in one batch, adds
 * their count to mContentProviderOperationsDone, and notifies every top-level path.
 */
package in.quasafen.sync.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import in.quasafen.io.RemoteNotificationsHandler;
import in.quasafen.provider.QuasafenContract;
import in.quasafen.push.VolleyResponseErrorInterface;
import in.quasafen.push.VolleyServiceSocket;
import in.quasafen.push.VolleyServiceSocketFactory;
import in.quasafen.utils.LogUtils;
import in.quasafen.utils.PrefUtils;
import in.quasafen.utils.QuasafenUtils;
import in.quasafen.utils.Utils;
import com.android.volley.VolleyError;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.json.JSONArray;

public class RemoteNotificationsDataHandler implements VolleyResponseErrorInterface {

  private static final String TAG = LogUtils.makeLogTag(RemoteNotificationsDataHandler.class);

  /**
   * Holds the same string value as the tag in RemoteContactsDataHandler.
   */
  private static final String VOLLEY_REQUEST_TAG = "RemoteContactsDataHandler";

  Context mContext = null;

  RemoteNotificationsHandler mRemoteNotificationsHandler = null;

  // Total number of content provider operations we had to perform due to
  // remote data changes.
  private int mContentProviderOperationsDone = 0;

  public RemoteNotificationsDataHandler(Context ctx) {
    mContext = ctx;
  }

  
  /**
   * The myData flag goes to the timestamp lookup, the fetch and the operation builder, and a false
   * value also turns on the location step. The handler is recreated on each call and must exist
   * before processRequestTimeStamp, which delegates to it. Operations are still built and applied
   * when the response is rejected.
   */
  public void syncNotificationsData(boolean myData) throws IOException {

    mRemoteNotificationsHandler = new RemoteNotificationsHandler(mContext);
    long timestampLong = processRequestTimeStamp(myData);
    // Request data from volley thread in same thread.
    LogUtils.LOGD(TAG, "init volley service");
    VolleyServiceSocket volleyServiceSocket = VolleyServiceSocketFactory.create(mContext, null, this, VOLLEY_REQUEST_TAG);
    LogUtils.LOGD(TAG, "init stopping previous volley service tag request");
    volleyServiceSocket.stopAllTagRequest();

    LogUtils.LOGD(TAG, "sending array sync request");
    LogUtils.LOGD(TAG, "Volley response");
    String databody = volleyServiceSocket.loadNotificationsDataOnSameThread(myData, timestampLong, 10);
    
    // Check if response string is valid then process data by Gson else skip it.
    int responseInt = Utils.checkResponseString(databody);
    // The body is parsed unless checkResponseString returns one of the three error codes;
    // processDataBody itself ignores a null body.
    if (!(responseInt == QuasafenUtils.INT_ERROR || responseInt == QuasafenUtils.INT_FAILURE || responseInt == QuasafenUtils.INT_OTHER_ERROR)) {
    	processDataBody(databody);
    } else {
   	    LogUtils.LOGD(TAG, "Volley error" + databody);
    }

    LogUtils.LOGD(TAG, "request rent, waiting for response");
    
    // do soulmate location sync request
	if (!myData) {
	String soulmateLocationData = syncSoulmateLocation();
	// The response is split on the marker string, and at least three pieces are needed: latitude,
	// longitude and a timestamp.
	String[] respSoulmateLocations = soulmateLocationData == null ? null
			: Utils.returnResponseStringArray(soulmateLocationData, "success#|#");
	if (respSoulmateLocations != null && respSoulmateLocations.length >= 3) {
	      ContentValues contentValues = new ContentValues(3);
	      contentValues.put("latitude", Double.valueOf(respSoulmateLocations[0]));
		  contentValues.put("longitude", Double.valueOf(respSoulmateLocations[1]));
		  // The third piece is scaled by 1000 before it is stored, so 1500 becomes 1500000. A
		  // non-numeric piece throws NumberFormatException out of syncNotificationsData.
		  contentValues.put("location_timestamp", Long.valueOf(respSoulmateLocations[2]) * 1000);
		  // Updates only the rows whose jid equals the soulmate jid stored in preferences.
		  mContext.getContentResolver().update(QuasafenContract.Soulmate.CONTENT_URI, contentValues, "jid =?", new String[] {
			  PrefUtils.getPrefUserSoulmateJabberId(mContext) });
	   }
	}

    // Built after the location update; all of the handler's operations go into one batch that is
    // applied in a single call.
    ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
    mRemoteNotificationsHandler.makeContentProviderOperations(batch, myData);

    // Apply all content provider operations in batch.
    LogUtils.LOGD(TAG, "Total content provider operations: " + batch.size());
    LogUtils.LOGD(TAG, "Applying " + batch.size() + " content provider operations.");
    // An empty batch skips the provider call but still notifies. A provider exception becomes a
    // RuntimeException, which skips notification and leaves the count unchanged.
    try {
      int operations = batch.size();
      if (operations > 0) {
        mContext.getContentResolver().applyBatch("in.quasafen.authority", batch);
      }
      LogUtils.LOGD(TAG, "Successfully applied " + operations + " content provider operations.");
      mContentProviderOperationsDone += operations;
    } catch (RemoteException ex) {
      LogUtils.LOGE(TAG, "RemoteException while applying content provider operations.");
      throw new RuntimeException("Error executing content provider batch operation", ex);
    } catch (OperationApplicationException ex) {
      LogUtils.LOGE(
          TAG,
          "OperationApplicationException while applying content provider operations.");
      throw new RuntimeException("Error executing content provider batch operation", ex);
    }

    // Notify any changes.
    LogUtils.LOGD(TAG, "Notifying changes on all top-level paths on Content Resolver.");
    ContentResolver resolver = mContext.getContentResolver();
    // Notifies every top-level path, not only the notification ones.
    for (String path : QuasafenContract.TOP_LEVEL_PATHS) {
      Uri uri = QuasafenContract.BASE_CONTENT_URI.buildUpon().appendPath(path).build();
      resolver.notifyChange(uri, null);
    }

    LogUtils.LOGD(TAG, "Done applying conference data.");
  }
  
  /**
   * Fetches the location on the calling thread after clearing requests under the shared tag.
   * Returns the raw body, or null when checkResponseString reports INT_ERROR, INT_FAILURE or
   * INT_OTHER_ERROR.
   */
  public String syncSoulmateLocation() {

    // Request data from volley thread in same thread.
    LogUtils.LOGD(TAG, "init volley service");
    VolleyServiceSocket volleyServiceSocket = VolleyServiceSocketFactory.create(mContext, null, this, VOLLEY_REQUEST_TAG);
    LogUtils.LOGD(TAG, "init stopping previous volley service tag request");
    volleyServiceSocket.stopAllTagRequest();

    LogUtils.LOGD(TAG, "sending array sync request");
    LogUtils.LOGD(TAG, "Volley response");
    String databody = volleyServiceSocket.fetchSoulmateLocationOnSameThread(10);
    
    int responseInt = Utils.checkResponseString(databody);
    if (responseInt == QuasafenUtils.INT_ERROR || responseInt == QuasafenUtils.INT_FAILURE || responseInt == QuasafenUtils.INT_OTHER_ERROR) {
    	databody = null;
    }	
  	return databody;
  }

  /**
   * Cumulative over all syncs run on this instance.
   */
  public int getContentProviderOperationsDone() {
    return mContentProviderOperationsDone;
  }

  /**
   * Delegates to the current handler, so it must be called only after mRemoteNotificationsHandler
   * is assigned.
   */
  private long processRequestTimeStamp(boolean isMyData) {
    return mRemoteNotificationsHandler.processRequestTimeStamp(isMyData);
  }

  /**
   * Only logs; results come from the synchronous calls.
   */
  @Override
  public void onErrorResponse(VolleyError error) {
    LogUtils.LOGD(TAG, "Volley Error" + error.toString());
    error.printStackTrace();

  }

  /**
   * Casts to JSONArray and logs it; nothing is kept.
   */
  @Override
  public void onResponse(Object response) {
    LogUtils.LOGD(TAG, "Volley response");
    JSONArray array = (JSONArray) response;
    LogUtils.LOGD(TAG, "Respomse JSONArray Is " + array.toString());
    Gson gson = new Gson();
    gson = new GsonBuilder().create();

  }

  /**
   * Does nothing for a null body. Otherwise it parses the whole body leniently as one JSON value
   * and passes it to processReceivedData, closing the reader even if that throws.
   */
  private void processDataBody(String dataBody) throws IOException {

	  if (dataBody != null) {  
	      LogUtils.LOGD(TAG, "dataBody!" + dataBody.toString());
	    
	      JsonReader reader = new JsonReader(new StringReader(dataBody));
		  JsonParser parser = new JsonParser();
		  try   {
	          reader.setLenient(true);
	          LogUtils.LOGD(TAG, "reader!" + reader.toString());
	        mRemoteNotificationsHandler.processReceivedData(parser.parse(reader));
		  } finally {
	        reader.close();
		  }
      }
  }

}
