/*
 * Turns a JSON array of notifications into content provider inserts and adds a Contacts row for
 * each sender jid not yet stored. processReceivedData collects the notifications and their trimmed
 * sender jids. makeContentProviderOperations first drops jids already in Contacts, then appends
 * contact inserts followed by notification inserts to the caller's batch. processRequestTimeStamp
 * separately reads the largest stored notification timestamp, or 0 when none is found.
 */
package in.quasafen.io;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import in.quasafen.io.model.RemoteNotifications;
import in.quasafen.provider.QuasafenContract;
import in.quasafen.utils.LogUtils;
import in.quasafen.utils.UserProfileUtils;
import in.quasafen.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import static android.content.ContentProviderOperation.newInsert;
import static in.quasafen.provider.QuasafenContract.addCallerIsSyncAdapterParameter;
import static in.quasafen.provider.QuasafenContract.addLimitParameter;
import static in.quasafen.utils.LogUtils.LOGD;

public class RemoteNotificationsHandler {
    private static final String TAG = LogUtils.makeLogTag(RemoteNotificationsHandler.class);

    /**
     * Static, so every instance shares one Context, and each constructor call replaces it.
     */
    protected static Context mContext;

    /**
     * Notifications and sender jids accumulate across processReceivedData calls; the shown code
     * never clears them.
     */
    private HashSet<RemoteNotifications> mRemoteNotifications = new HashSet<>();
    private HashSet<String> mSenderJids = new HashSet<>();
    public RemoteNotificationsHandler(Context context) {
        mContext = context;
    }
    /**
     * Queries the timestamp URI with a limit of 1 and reads column 1 of the first row. A null or
     * empty cursor yields 0.
     */
    public long processRequestTimeStamp(boolean mymessages) {
        Uri uri = addLimitParameter(addCallerIsSyncAdapterParameter(QuasafenContract.Notifications.buildNotificationsTimestampUri(mymessages)),"1");
        LOGD(TAG, "uri=" + uri + " proj=" + Arrays.toString(NotificationsQuery.PROJECTION) + ")");
        Cursor c = mContext.getContentResolver().query(uri, NotificationsQuery.PROJECTION, null,null,null);
        Utils.checkCursor(c,"Notification timestamp max");
        long timestamp=0;
        if (c != null && c.getCount()>=1) {
            c.moveToFirst();
            LOGD(TAG, "timestamp="+ c.getLong(NotificationsQuery.MAX_TIMESTAMP));
            timestamp=c.getLong(NotificationsQuery.MAX_TIMESTAMP);
            c.close();
        } else {
            if (c != null) {
                c.close();
            }
            timestamp=0;
        }
        return timestamp;
    }
    /**
     * Contact inserts are added to the batch before the notification inserts that reference the
     * same jids. myMessages picks MY_CONTACT or SOULMATE_MTF_CONTACT as the source type, and the
     * stored action or the constant 1 as notification_type.
     */
    public void makeContentProviderOperations(ArrayList<ContentProviderOperation> batch, boolean myMessages) {
        // Must run before the loop so jids already in Contacts are not inserted twice.
        checkAndInsertNotPresentContacts();
        if (!mSenderJids.isEmpty()) {
            Uri contactUri = addCallerIsSyncAdapterParameter(QuasafenContract.Contacts.CONTENT_URI);
            for (String newContactJid:mSenderJids) {
                // The number column is the jid's text before the first "@", e.g. "123@host" gives
                // "123".
                batch.add(newInsert(contactUri)
                                .withValue("jid", newContactJid)
                                .withValue("is_quasafen_user", QuasafenContract.ContactIsQuasafenUser.YES)
                                .withValue("contact_source_type", myMessages?QuasafenContract.ContactSourceType.MY_CONTACT:QuasafenContract.ContactSourceType.SOULMATE_MTF_CONTACT)
                                .withValue("contact_state", QuasafenContract.ContactStateType.MY_CONTACTS_FRIENDS)
                                .withValue("number", newContactJid.split("@")[0])
                                .withValue("gender",UserProfileUtils.GENDER_NOT_DEFINED)
                                .build());
            }
        }
        Uri remoteNotificationsUri = addCallerIsSyncAdapterParameter(QuasafenContract.Notifications.CONTENT_URI);
        for(RemoteNotifications notification:mRemoteNotifications){
            final ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(remoteNotificationsUri);
            batch.add(builder
                            .withValue("jid", notification.contact_jabber_id.trim())
                            .withValue("notification_type", myMessages?notification.action:1)
                            .withValue("notification_timestamp", notification.timestamp)
                            .withValue("notification_title", notification.title)
                            .withValue("notification_message", notification.message)
                            .build()
            );

        }

    }
    /**
     * Removes from mSenderJids every jid already present in Contacts. The builder capacity of size * 2
     * fits one "?" and one "," per jid.
     */
    private void checkAndInsertNotPresentContacts(){

        final int size=mSenderJids.size();
        final StringBuilder sb = new StringBuilder(size * 2);
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append("?");
        }
        Cursor c = mContext.getContentResolver().query(QuasafenContract.Contacts.CONTENT_URI, new String[]{"jid"},
                "jid IN (" + sb.toString() + ")",mSenderJids.toArray(new String[size]) ,null);
        Utils.checkCursor(c, "insert contact");
        if (c != null && c.getCount()>=1) {
            c.moveToPosition(-1);
            while (c.moveToNext()) {
               // The remove call sits inside the log argument, so deleting or disabling this LOGD
               // line would stop existing jids from being dropped.
               LOGD(TAG,"removing"+c.getString(0)+mSenderJids.remove(c.getString(0)));
            }
        }
        if(c!=null){
            c.close();
        }
    }
    public void processReceivedData(JsonElement element) {
        // Gson maps each JSON object to a RemoteNotifications by field name.
        RemoteNotifications[] remoteNotifications = new Gson().fromJson(element, RemoteNotifications[].class);
        for(RemoteNotifications notification:remoteNotifications){
           mRemoteNotifications.add(notification);
        // Jids are trimmed here for the contact lookup; the stored notification keeps its raw
        // value and is trimmed again when its insert is built.
        mSenderJids.add(notification.contact_jabber_id.trim());
        }
    }
    /**
     * Only the column-1 index is named; the _ID column is fetched but not read.
     */
    private interface NotificationsQuery {
        String[] PROJECTION = {
                BaseColumns._ID,
                "max_timestamp"
        };

        int MAX_TIMESTAMP = 1;
    }
}
