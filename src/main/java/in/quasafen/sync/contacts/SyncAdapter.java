/*
 * Entry point the sync framework calls for the app's account. Unless the request is upload-only,
 * it runs SyncHelper when a jabber id is stored in preferences, then broadcasts SYNC_FINISHED
 * whether or not the helper ran.
 */
package in.quasafen.sync.contacts;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.text.TextUtils;

import in.quasafen.utils.LogUtils;
import in.quasafen.utils.PrefUtils;

import java.util.regex.Pattern;

public class SyncAdapter extends AbstractThreadedSyncAdapter {
  private static final String TAG = LogUtils.makeLogTag(SyncAdapter.class);

  public static final String EXTRA_SYNC_USER_DATA_ONLY = "in.quasafen.EXTRA_SYNC_USER_DATA_ONLY";

  /**
   * Masks account names for logging by keeping the first character and the character before @, so
   * abcd@x becomes a...d@x. Names without @ are logged unchanged.
   */
  private static final Pattern sSanitizeAccountNamePattern = Pattern
      .compile("(.).*?(.?)@");

  private final Context mContext;

  public static final String SYNC_FINISHED = "in.quasafen.sync.SyncAdapter";

  public SyncAdapter(Context context, boolean autoInitialize) {
    super(context, autoInitialize);
    mContext = context;
  }

  /**
   * Suppresses lint's NewApi check for the three-argument superclass constructor, which takes the
   * parallel-sync flag.
   */
  @SuppressLint("NewApi")
  public SyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
    super(context, autoInitialize, allowParallelSyncs);
    mContext = context;
  }

  @Override
  public void onPerformSync(Account account, Bundle extras, String authority,
      ContentProviderClient provider, SyncResult syncResult) {
    LogUtils.LOGD(TAG, "SyncAdapter onPerformSync");
    
    boolean uploadOnly = extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD,
          false);
    boolean manualSync = extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL,
        false);
    boolean initialize = extras.getBoolean(
        ContentResolver.SYNC_EXTRAS_INITIALIZE, false);
    // Defaults to 1 when absent. Here it is only logged, though the full extras bundle is passed
    // on to SyncHelper.
    int userDataOnly = extras.getInt(EXTRA_SYNC_USER_DATA_ONLY, 1);


    String logSanitizedAccountName = sSanitizeAccountNamePattern.matcher(
        account.name).replaceAll("$1...$2@");
    LogUtils.LOGI(TAG, "Beginning sync for account " + logSanitizedAccountName
        + ", " + "uploadOnly=" + uploadOnly + " manualSync=" + manualSync + " userDataOnly ="+ userDataOnly + " initialize="
        + initialize);

    // Upload-only requests do nothing at all, not even the broadcast.
    if (!uploadOnly) {
      LogUtils.LOGI(TAG, "init SyncHelper performSync");
      // Without a stored jabber id, no server sync is attempted.
      if (!TextUtils.isEmpty(PrefUtils.getPrefUserJabberId(mContext))) {
        SyncHelper syncHelper = new SyncHelper(mContext);
        	syncHelper.performSync(syncResult, account, extras);
      } else {
        LogUtils.LOGD(TAG, "not init SyncHelper JID null:P");
      }
      // Notify listeners that the sync has finished.
      LogUtils.LOGD(TAG, "SYNC_FINISHED broadcast");
      // Sent after performSync returns, so receivers registered for SYNC_FINISHED hear once this
      // pass has ended.
      Intent intent = new Intent(SYNC_FINISHED);
      mContext.sendBroadcast(intent);
    }
  }
}
