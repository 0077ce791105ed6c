/*
 * Fetches the user's contact data from the server in one blocking request and writes it to the
 * app's content provider. syncBaseContactsData creates fresh phone and group handlers and asks the
 * phone handler for the request body. It sends that body through a VolleyServiceSocket and passes
 * each recognised top-level JSON section to the matching handler. It then collects the handlers'
 * content provider operations into two batches and applies them in order. Each applied operation
 * is counted in mContentProviderOperationsDone, and observers on every top-level path are notified
 * after each batch.
 */
package in.quasafen.sync.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import in.quasafen.io.RemoteGroupContactsHandler;
import in.quasafen.io.RemotePhoneContactsHandler;
import in.quasafen.provider.QuasafenContract;
import in.quasafen.push.VolleyResponseErrorInterface;
import in.quasafen.push.VolleyServiceSocket;
import in.quasafen.push.VolleyServiceSocketFactory;
import in.quasafen.utils.LogUtils;
import in.quasafen.utils.QuasafenUtils;
import in.quasafen.utils.Utils;
import com.android.volley.VolleyError;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.json.JSONArray;

public class RemoteContactsDataHandler
                                                  implements
                                                    VolleyResponseErrorInterface {

  private static final String TAG = LogUtils.makeLogTag(RemoteContactsDataHandler.class);

  /**
   * Passed to VolleyServiceSocketFactory.create as the request tag on every sync.
   */
  private static final String VOLLEY_REQUEST_TAG = "RemoteContactsDataHandler";

  Context mContext = null;

  /**
   * Both handlers are replaced on every syncBaseContactsData call, so each sync starts from new
   * handler instances; they stay null until the first sync.
   */
  RemotePhoneContactsHandler mRemotePhoneContactsHandler = null;
  RemoteGroupContactsHandler mRemoteGroupContactsHandler = null;

  // Total number of content provider operations we had to perform due to
  // remote data changes.
  private int mContentProviderOperationsDone = 0;

  public RemoteContactsDataHandler(Context ctx) {
    mContext = ctx;
  }

  /**
   * Runs one full sync on the calling thread. The handlers must exist before processRequestBody,
   * which delegates to the phone handler. Operations are built and applied even when the response
   * is rejected; in that case the handlers hold only what their constructors set up. Parsing can
   * throw IOException, and a failed batch throws RuntimeException.
   */
  public void syncBaseContactsData(String data) throws IOException {

    mRemotePhoneContactsHandler = new RemotePhoneContactsHandler(mContext);
    mRemoteGroupContactsHandler = new RemoteGroupContactsHandler(mContext);

    JsonObject requestBody = processRequestBody();

    // Request data from volley thread in same thread.
    LogUtils.LOGD(TAG, "init volley service");
    VolleyServiceSocket volleyServiceSocket = VolleyServiceSocketFactory.create(mContext, null, this, VOLLEY_REQUEST_TAG);
    LogUtils.LOGD(TAG, "init stopping previous volley service tag request");
    // Called before the new request is sent, clearing requests under this tag.
    volleyServiceSocket.stopAllTagRequest();

    LogUtils.LOGD(TAG, "sending array sync request");
    LogUtils.LOGD(TAG, "Volley response");
    // Blocks this thread until the socket returns the response body as a string.
    String databody = volleyServiceSocket.loadContactsDataOnSameThread(requestBody, 10);
    
    // Check if response string is valid then process data by Gson else skip it.
    int responseInt = Utils.checkResponseString(databody);
    // Any code other than these three counts as usable, so the body is parsed unless
    // checkResponseString classifies it as INT_ERROR, INT_FAILURE or INT_OTHER_ERROR.
    if (!(responseInt == QuasafenUtils.INT_ERROR || responseInt == QuasafenUtils.INT_FAILURE || responseInt == QuasafenUtils.INT_OTHER_ERROR)) {
        processDataBody(databody);
    } else {
   	    LogUtils.LOGD(TAG, "Volley error" + databody);
    }

    LogUtils.LOGD(TAG, "request rent, waiting for response");

    // Phone and group operations share one batch, so the provider applies them together in a
    // single applyBatch call.
    ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
    mRemotePhoneContactsHandler.makeContentProviderOperations(batch);
    mRemoteGroupContactsHandler.makeContentProviderOperations(batch);
    applyBatch(batch);

    // New group data is built only after the first batch has been applied, and it goes into its
    // own batch that is applied second.
    ArrayList<ContentProviderOperation> newGroupBatch = new ArrayList<ContentProviderOperation>();
    mRemoteGroupContactsHandler.buildNewGroupData(newGroupBatch);
    applyBatch(newGroupBatch);

    LogUtils.LOGD(TAG, "Done applying conference data.");
  }

  /**
   * Applies one batch under the in.quasafen.authority authority and adds its size to the running
   * total. An empty batch skips the provider call but still adds zero and still notifies. Either
   * checked provider exception is rethrown as RuntimeException, which skips the notifications and
   * leaves the count unchanged.
   */
  private void applyBatch(ArrayList<ContentProviderOperation> batch) {
    // Apply all content provider operations in batch.
    LogUtils.LOGD(TAG, "Total content provider operations: " + batch.size());
    LogUtils.LOGD(TAG, "Applying " + batch.size() + " content provider operations.");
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
    // Each path in TOP_LEVEL_PATHS is appended to BASE_CONTENT_URI, so a path p is notified as
    // BASE_CONTENT_URI/p.
    for (String path : QuasafenContract.TOP_LEVEL_PATHS) {
      Uri uri = QuasafenContract.BASE_CONTENT_URI.buildUpon().appendPath(path).build();
      resolver.notifyChange(uri, null);
    }
  }

  /**
   * Cumulative across both batches of every sync run on this instance; for example, batches of 4
   * and 2 operations raise it by 6.
   */
  public int getContentProviderOperationsDone() {
    return mContentProviderOperationsDone;
  }

  /**
   * Delegates to the phone handler, so it must run after mRemotePhoneContactsHandler is assigned.
   */
  private JsonObject processRequestBody() {
    return mRemotePhoneContactsHandler.processRequestBody();
  }

  /**
   * Only logs the error; the string returned by the synchronous load, not this callback, decides
   * what gets parsed.
   */
  @Override
  public void onErrorResponse(VolleyError error) {
    LogUtils.LOGD(TAG, "Volley Error" + error.toString());
    error.printStackTrace();

  }

  /**
   * Casts the response to JSONArray and logs it. Nothing is stored, and a non-array response
   * throws ClassCastException here.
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
   * Streams the top-level JSON object and dispatches each member by key, ignoring case. contacts,
   * mtfs and soulmates go to the phone handler, groups goes to the group handler, and any other
   * key is skipped. For example, {"Groups":[...],"x":1} sends the array to
   * processReceivedGroupData and skips x.
   */
  private void processDataBody(String dataBody) throws IOException {

    LogUtils.LOGD(TAG, "dataBody!" + dataBody.toString());
    JsonReader reader = null;
    reader = new JsonReader(new StringReader(dataBody));
    JsonParser parser = new JsonParser();
    try {
      // Lenient mode lets the reader accept input that strict JSON parsing rejects, such as
      // unquoted names.
      reader.setLenient(true);
      reader.beginObject();
      while (reader.hasNext()) {
        String key = reader.nextName();
        if (key.equalsIgnoreCase("contacts")) {
        	// parser.parse(reader) consumes exactly the next value, leaving the reader at the
        	// following name for the loop.
        	mRemotePhoneContactsHandler.processReceivedData(parser.parse(reader));
        } else if (key.equalsIgnoreCase("mtfs")) {
          LogUtils.LOGD(TAG, "mtfs handler remote contact");
          mRemotePhoneContactsHandler.processReceivedDataForMtf(parser.parse(reader));
        } else if (key.equalsIgnoreCase("soulmates")) {
          LogUtils.LOGD(TAG, "soulmates handler remote contact");
          mRemotePhoneContactsHandler.processReceivedSoulmateData(parser.parse(reader));
        } else if (key.equalsIgnoreCase("groups")) {
          LogUtils.LOGD(TAG, "groups handler remote contact");
          mRemoteGroupContactsHandler.processReceivedGroupData(parser.parse(reader));
        } else {
          LogUtils.LOGW(TAG, "Skipping unknown key in conference data json: " + key);
          reader.skipValue();
        }
      }
      reader.endObject();
    } finally {
      // Closes the reader even when parsing or a handler throws.
      reader.close();
    }
  }

  /**
   * Parses the whole body as one value and hands it to processReceivedData, with no per-key
   * dispatch.
   */
  private void processDataBodyOld(String dataBody) throws IOException {

    LogUtils.LOGD(TAG, "dataBody!" + dataBody.toString());
    JsonReader reader = null;

    reader = new JsonReader(new StringReader(dataBody));
    JsonParser parser = new JsonParser();

    try {
      reader.setLenient(true);
      LogUtils.LOGD(TAG, "reader!" + reader.toString());
      mRemotePhoneContactsHandler.processReceivedData(parser.parse(reader));
    } finally {
      reader.close();
    }
  }

}
