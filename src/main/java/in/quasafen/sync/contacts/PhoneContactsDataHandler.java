package in.quasafen.sync.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;

import in.quasafen.io.PhoneContactsHandler;
import in.quasafen.provider.QuasafenContract;
import in.quasafen.utils.LogUtils;

import java.util.ArrayList;

/**
 * Imports the phone's contacts: reads every phone number from ContactsContract, lets
 * {@link PhoneContactsHandler} turn them into insert, update and soft-delete operations on the
 * contacts table, and applies them.
 */
public class PhoneContactsDataHandler {

  private static final String TAG = LogUtils.makeLogTag(PhoneContactsDataHandler.class);

  Context mContext = null;

  // Total number of content provider operations we had to perform due to
  // phone contacts changes.
  private int mContentProviderOperationsDone = 0;

  public PhoneContactsDataHandler(Context ctx) {
    mContext = ctx;
  }

  /**
   * Runs on the calling thread. A failed batch is rethrown unchecked, like the remote handlers do.
   */
  public void syncBaseContactsData(String data) {
    PhoneContactsHandler phoneContactsHandler = new PhoneContactsHandler(mContext);

    LogUtils.LOGD(TAG, "querying phone contacts");
    // process closes the cursor
    phoneContactsHandler.process(mContext.getContentResolver().query(
        PhoneQuery.CONTENT_URI, PhoneQuery.PROJECTION, PhoneQuery.SELECTION, null,
        PhoneQuery.SORT_ORDER));

    ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
    phoneContactsHandler.makeContentProviderOperations(batch);
    applyBatch(batch);

    LogUtils.LOGD(TAG, "Done applying phone contacts data.");
  }

  private void applyBatch(ArrayList<ContentProviderOperation> batch) {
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
      LogUtils.LOGE(TAG, "OperationApplicationException while applying content provider operations.");
      throw new RuntimeException("Error executing content provider batch operation", ex);
    }

    // Notify any changes.
    ContentResolver resolver = mContext.getContentResolver();
    for (String path : QuasafenContract.TOP_LEVEL_PATHS) {
      Uri uri = QuasafenContract.BASE_CONTENT_URI.buildUpon().appendPath(path).build();
      resolver.notifyChange(uri, null);
    }
  }

  public int getContentProviderOperationsDone() {
    return mContentProviderOperationsDone;
  }

  /**
   * The column order is the one {@link PhoneContactsHandler#process} reads: phone data id, number,
   * raw contact id, display name, phone type, label, data version. Rows without a number or a
   * name cannot become contacts and are left out.
   */
  private interface PhoneQuery {
    Uri CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

    String[] PROJECTION = {
        ContactsContract.CommonDataKinds.Phone._ID,
        ContactsContract.CommonDataKinds.Phone.NUMBER,
        ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
        ContactsContract.CommonDataKinds.Phone.TYPE,
        ContactsContract.CommonDataKinds.Phone.LABEL,
        ContactsContract.CommonDataKinds.Phone.DATA_VERSION,
    };

    String SELECTION = ContactsContract.CommonDataKinds.Phone.NUMBER + " IS NOT NULL AND "
        + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " IS NOT NULL AND "
        + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " != ''";

    String SORT_ORDER = ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID;
  }
}
