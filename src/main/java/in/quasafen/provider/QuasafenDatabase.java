/*
 * Builds and maintains a local SQLite store of contacts, messages, soulmate messages,
 * notifications, soulmate records and group chat membership. Each table is defined by a CREATE
 * statement assembled from string constants, and the Tables interface exposes the table names plus
 * ready-made join clauses for queries. SQLiteOpenHelper calls onCreate for a new database file and
 * onUpgrade when the stored version is below DATABASE_VERSION. The upgrade cancels pending syncs
 * for the active account, drops every table, rebuilds them through onCreate and then requests a
 * manual sync. deleteDatabase removes the file without going through the helper.
 */
package in.quasafen.provider;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import in.quasafen.sync.contacts.SyncHelper;
import in.quasafen.utils.AccountUtils;
import in.quasafen.utils.LogUtils;

/**
 * The Class QuasafenDatabase.
 */
public class QuasafenDatabase extends SQLiteOpenHelper {
    private static final String TAG = LogUtils.makeLogTag(QuasafenDatabase.class);
    /**
     * SQLiteOpenHelper compares this with the version stored in the file; raising it, say from 3
     * to 4, makes onUpgrade(db, 3, 4) run on existing installs, which here discards all stored
     * rows.
     */
    private static final int DATABASE_VERSION = 3;
    /**
     * The constructor and deleteDatabase both use this name, so they always refer to the same
     * file.
     */
    private static final String DATABASE_NAME = "gc.db";
    /**
     * Kept only so onUpgrade can look up the active account.
     */
    private final Context mContext;
    /** The Constant COMMA_SEPARATOR. */
    private static final String COMMA_SEPARATOR = ", ";


    /*
     * Table names and joined tables.
     */
    public interface Tables {
        /**
         * Each table name is reused in the CREATE and DROP statements and inside the join clauses
         * below, so a rename here changes them all together. The two LIKE joins match a message
         * jid that starts with the contact jid, for example a contact "a@x" matches a message jid
         * "a@x/phone", and only rows whose message_timestamp is not null. The MTF join ends with a
         * "?" for soulmate_jid, so every query using it must bind exactly that argument.
         */
        String CONTACTS = "quasafen_contacts";

        /** The messages. */
        String MESSAGES = "quasafen_messages";

        /** The soulmate mtf messages. */
        String SOULMATE_MTF_MESSAGES = "quasafen_mtf_messages";

        /** The notifications. */
        String NOTIFICATIONS = "quasafen_notifications";

        /** The groupchats. */
        String GROUPCHATS = "quasafen_groupchats";

        /** The soulmate. */
        String SOULMATE = "quasafen_soulmate";

        /** The contacts_join_messages. */
        String CONTACTS_JOIN_MESSAGES = CONTACTS + " LEFT OUTER JOIN "
                + MESSAGES + " ON " + MESSAGES + ".jid = " + CONTACTS + ".jid";

        /** The contacts_join_messages_like. */
        String CONTACTS_JOIN_MESSAGES_LIKE = CONTACTS + " LEFT OUTER JOIN "
                + MESSAGES + " ON " + MESSAGES
                + ".jid LIKE " + CONTACTS + ".jid|| '%'" + " AND "
                + "message_timestamp" + " IS NOT NULL ";

        /** The contacts_join_mtf_messages_like. */
        String CONTACTS_JOIN_MTF_MESSAGES_LIKE = CONTACTS + " LEFT OUTER JOIN "
                + SOULMATE_MTF_MESSAGES + " ON " + SOULMATE_MTF_MESSAGES
                + ".jid LIKE " + CONTACTS + ".jid|| '%'" + " AND "
                + "message_timestamp" + " IS NOT NULL " + " AND "
                + "soulmate_jid" + " =? ";

        /** The notifications_left_outer_join_contacts. */
        String NOTIFICATIONS_LEFT_OUTER_JOIN_CONTACTS = NOTIFICATIONS
                + " LEFT OUTER JOIN " + CONTACTS + " ON "
                + CONTACTS + ".jid" + " = " + NOTIFICATIONS
                + "." + "jid";

        /** The soulmate_join_contacts. */
        String SOULMATE_JOIN_CONTACTS = SOULMATE + " LEFT OUTER JOIN "
                + CONTACTS + " ON "
                + SOULMATE + "." + "soulmate_contact_base_id" + " = " + CONTACTS
                + "." + "_id";

        /** The groupchats_join_contact. */
        public static final String GROUPCHATS_JOIN_CONTACT = GROUPCHATS
                + " LEFT OUTER JOIN " + CONTACTS + " ON "
                + CONTACTS + "." + "_id" + " = "
                + "participant_contact_id";

        /** The messages_join_groupchat_contacts. */
        public static final String MESSAGES_JOIN_GROUPCHAT_CONTACTS = MESSAGES + " LEFT OUTER JOIN "
                + GROUPCHATS + " ON "
                + "participant_full_jid" + " = " + MESSAGES
                + "." + "jid" + " LEFT OUTER JOIN " + CONTACTS
                + " ON "
                + "participant_contact_id" + " = " + CONTACTS
                + "." + "_id";
    }

    /**
     * The Interface References.
     */
    private interface References {

        /** The jid. */
        String JID = "REFERENCES " + Tables.CONTACTS + "("
                + "jid" + ")";

        /** The contacts_basecolumns_id. */
        String CONTACTS_BASECOLUMNS_ID = "REFERENCES " + Tables.CONTACTS + "("
                + "_id" + ")";
    }


    /**
     * Instantiates a new quasafen database.
     * @param context the context
     */
    public QuasafenDatabase(Context context) {
        // A null cursor factory gives the default cursors; nothing is opened here, so onCreate or
        // onUpgrade only runs on the first getReadableDatabase or getWritableDatabase call.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * Creates the contacts table:
     * _id, jid, is_quasafen_user, status_message, status_timestamp, number, raw_contact_id,
     * phone_contact_id, contact_data_version, display_name, avatar, phone_type, phone_label,
     * unseen_msg_count, photo_timestamp, photo_url, message_remote_id, last_message_timestamp,
     * quasafen_name, gender, callability, user_type, contact_internal_import_hashcode,
     * contact_external_import_hashcode, is_online, contact_source_type, contact_state.
     */

    private static final String TABLE_CONTACTS_CREATE =
            "CREATE TABLE " + Tables.CONTACTS + "(" + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEPARATOR
                    + "jid" + " TEXT" + COMMA_SEPARATOR
                    + "is_quasafen_user" + " INTEGER NOT NULL DEFAULT " + QuasafenContract.ContactIsQuasafenUser.NO + COMMA_SEPARATOR
                    + "status_message" + " TEXT" + COMMA_SEPARATOR
                    + "status_timestamp" + " INTEGER" + COMMA_SEPARATOR
                    + "number" + " TEXT" + COMMA_SEPARATOR
                    + "raw_contact_id" + " INTEGER" + COMMA_SEPARATOR
                    + "phone_contact_id" + " INTEGER" + COMMA_SEPARATOR
                    + "contact_data_version" + " INTEGER" + COMMA_SEPARATOR
                    + "display_name" + " TEXT" + COMMA_SEPARATOR
                    + "avatar" + " TEXT" + COMMA_SEPARATOR
                    + "phone_type" + " INTEGER" + COMMA_SEPARATOR
                    + "phone_label" + " TEXT" + COMMA_SEPARATOR
                    + "unseen_msg_count" + " INTEGER DEFAULT 0 " + COMMA_SEPARATOR
                    + "photo_timestamp" + " INTEGER" + COMMA_SEPARATOR
                    + "photo_url" + " TEXT" + COMMA_SEPARATOR
                    + "message_remote_id" + " TEXT" + " "
                    + COMMA_SEPARATOR
                    + "last_message_timestamp" + " INTEGER" + COMMA_SEPARATOR
                    + "quasafen_name" + " TEXT" + COMMA_SEPARATOR
                    + "gender" + " INTEGER" + COMMA_SEPARATOR
                    + "callability" + " TEXT" + COMMA_SEPARATOR
                    + "user_type" + " INTEGER" + COMMA_SEPARATOR
                    + "contact_internal_import_hashcode" + " TEXT" + COMMA_SEPARATOR
                    + "contact_external_import_hashcode" + " TEXT" + COMMA_SEPARATOR
                    + "is_online" + " INTEGER DEFAULT " + QuasafenContract.ContactOnlineStatus.OFFLINE + COMMA_SEPARATOR
                    + "contact_source_type" + " INTEGER" + " " + COMMA_SEPARATOR
                    + "contact_state" + " INTEGER" + " " +
                    ");";

    /**
     * Creates the messages table:
     * _id, jid, mtf_soulmate_jid, status, needs_push, message_data, message_remote_id,
     * message_timestamp, media_url, media_mime_type, quasafen_type, media_size, media_name,
     * media_hash, media_duration, thumb_image, resource, raw_data, recipient_count.
     */

    private static final String TABLE_MESSAGES_CREATE =
            "CREATE TABLE " + Tables.MESSAGES + "(" + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEPARATOR
                    + "jid" + " TEXT " + References.JID + COMMA_SEPARATOR
                    + "mtf_soulmate_jid" + " TEXT" + " " + COMMA_SEPARATOR
                    + "status" + " INTEGER" + COMMA_SEPARATOR
                    + "needs_push" + " INTEGER" + COMMA_SEPARATOR
                    + "message_data" + " TEXT" + COMMA_SEPARATOR
                    + "message_remote_id" + " TEXT NOT NULL" + " " + COMMA_SEPARATOR
                    + "message_timestamp" + " INTEGER" + COMMA_SEPARATOR
                    + "media_url" + " TEXT" + COMMA_SEPARATOR
                    + "media_mime_type" + " TEXT" + COMMA_SEPARATOR
                    + "quasafen_type" + " INTEGER" + COMMA_SEPARATOR
                    + "media_size" + " INTEGER" + COMMA_SEPARATOR
                    + "media_name" + " TEXT" + COMMA_SEPARATOR
                    + "media_hash" + " TEXT" + COMMA_SEPARATOR
                    + "media_duration" + " INTEGER" + COMMA_SEPARATOR
                    + "thumb_image" + " TEXT" + COMMA_SEPARATOR
                    + "resource" + " TEXT" + COMMA_SEPARATOR
                    + "raw_data" + " BLOB" + COMMA_SEPARATOR
                    + "recipient_count" + " INTEGER" +
                    ");";

    /**
     * Creates the soulmate mtf messages table:
     * _id, jid, soulmate_jid, needs_push, message_data, status, message_timestamp, media_url,
     * media_mime_type, quasafen_type, media_size, media_name, media_hash, media_duration,
     * resource, raw_data.
     */

    private static final String TABLE_SOULMATE_MTF_MESSAGES =
            "CREATE TABLE " + Tables.SOULMATE_MTF_MESSAGES + "(" + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEPARATOR
                    + "jid" + " TEXT " + References.JID + COMMA_SEPARATOR
                    + "soulmate_jid" + " TEXT " + References.JID + COMMA_SEPARATOR
                    + "needs_push" + " INTEGER" + COMMA_SEPARATOR
                    + "message_data" + " TEXT" + COMMA_SEPARATOR
                    + "status" + " INTEGER" + COMMA_SEPARATOR
                    + "message_timestamp" + " INTEGER" + COMMA_SEPARATOR
                    + "media_url" + " TEXT" + COMMA_SEPARATOR
                    + "media_mime_type" + " TEXT" + COMMA_SEPARATOR
                    + "quasafen_type" + " INTEGER" + COMMA_SEPARATOR
                    + "media_size" + " INTEGER" + COMMA_SEPARATOR
                    + "media_name" + " TEXT" + COMMA_SEPARATOR
                    + "media_hash" + " TEXT" + COMMA_SEPARATOR
                    + "media_duration" + " INTEGER" + COMMA_SEPARATOR
                    + "resource" + " TEXT" + COMMA_SEPARATOR
                    + "raw_data" + " BLOB" + " " +
                    ");";


    /**
     * Creates the notifications table:
     * _id, jid, notification_type, notification_read_status, notification_timestamp,
     * notification_title, notification_message.
     */
    private static final String TABLE_NOTIFICATIONS =
            "CREATE TABLE " + Tables.NOTIFICATIONS + "(" + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEPARATOR
                    + "jid" + " TEXT " + References.JID + COMMA_SEPARATOR
                    + "notification_type" + " INTEGER NOT NULL" + " " + COMMA_SEPARATOR
                    + "notification_read_status" + " INTEGER DEFAULT " + QuasafenContract.NotificationReadStatus.STATUS_UNREAD + COMMA_SEPARATOR
                    + "notification_timestamp" + " INTEGER" + COMMA_SEPARATOR
                    + "notification_title" + " TEXT" + COMMA_SEPARATOR
                    + "notification_message" + " TEXT" +
                    ");";

    /**
     * Creates the soulmate table:
     * _id, jid, latitude, longitude, soulmate_created_timestamp, location_timestamp,
     * soulmate_contact_base_id, soulmate_server_created_timestamp.
     */
    private static final String TABLE_SOULMATE =
            "CREATE TABLE " + Tables.SOULMATE + "(" + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEPARATOR
                    + "jid" + " TEXT " + References.JID + COMMA_SEPARATOR
                    + "latitude" + " REAL" + COMMA_SEPARATOR
                    + "longitude" + " REAL" + COMMA_SEPARATOR
                    + "soulmate_created_timestamp" + " INTEGER" + COMMA_SEPARATOR
                    + "location_timestamp" + " INTEGER" + COMMA_SEPARATOR
                    + "soulmate_contact_base_id" + " INTEGER " + References.CONTACTS_BASECOLUMNS_ID + COMMA_SEPARATOR
                    + "soulmate_server_created_timestamp" + " INTEGER" + " " +
                    ");";

    /**
     * Creates the group chats table:
     * _id, participant_full_jid, group_contacts_id, participant_contact_id, is_admin.
     */
    private static final String TABLE_GROUPCHATS_CREATE =
            "CREATE TABLE " + Tables.GROUPCHATS + "(" + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT" + COMMA_SEPARATOR
                    + "participant_full_jid" + " TEXT NOT NULL" + " " + COMMA_SEPARATOR
                    + "group_contacts_id" + " INTEGER NOT NULL " + References.CONTACTS_BASECOLUMNS_ID + COMMA_SEPARATOR
                    + "participant_contact_id" + " INTEGER NOT NULL" + " " + COMMA_SEPARATOR
                    + "is_admin" + " INTEGER NOT NULL DEFAULT " + QuasafenContract.GroupChatAdminStatus.NO +
                    ");";


    /**
     * Runs only when the file has no tables yet, and again from onUpgrade after every table has
     * been dropped.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Contacts comes first, the table that the REFERENCES clauses of the other tables point
        // to; is_quasafen_user is NOT NULL with a default of NO, unseen_msg_count defaults to 0
        // and is_online defaults to OFFLINE.
        db.execSQL(TABLE_CONTACTS_CREATE);
        // Messages reference contacts by jid, and message_remote_id is NOT NULL, so an insert
        // without it fails.
        db.execSQL(TABLE_MESSAGES_CREATE);
        // Both jid and soulmate_jid reference contacts(jid); soulmate_jid is the column the MTF
        // join filters on with its bound argument.
        db.execSQL(TABLE_SOULMATE_MTF_MESSAGES);
        // notification_type is NOT NULL, and notification_read_status starts as STATUS_UNREAD
        // unless a value is given.
        db.execSQL(TABLE_NOTIFICATIONS);
        // soulmate_contact_base_id references contacts(_id) and is the key SOULMATE_JOIN_CONTACTS
        // joins on.
        db.execSQL(TABLE_SOULMATE);
        // group_contacts_id references contacts(_id), while participant_contact_id is NOT NULL
        // without a REFERENCES clause; is_admin defaults to NO.
        db.execSQL(TABLE_GROUPCHATS_CREATE);
        System.out.println("created table");

    }

    /**
     * Every upgrade takes the same path whatever oldVersion is: 1 to 3 and 2 to 3 both end with
     * empty, newly created tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        System.out.println("upgrading table");
        LogUtils.LOGD(TAG, "onUpgrade() from " + oldVersion + " to " + newVersion);

        // Cancel any pending syncs for the active account.
        Account account = AccountUtils.getActiveAccount(mContext);
        // Without an active account no sync is cancelled and no resync is requested, but the
        // tables are still rebuilt.
        if (account != null) {
            LogUtils.LOGI(TAG, "Cancelling any pending syncs for account");
            // Pending syncs for this authority are cancelled before the tables are dropped, and
            // the resync is requested only after onCreate has rebuilt them.
            ContentResolver.cancelSync(account, "in.quasafen.authority");

        }

        // Set to true and never changed here, so the final resync step depends only on whether an
        // account was found.
        boolean dataInvalidated = true;

        // The old tables are dropped first, so onCreate can make them anew.
        db.execSQL("DROP TABLE IF EXISTS " + Tables.GROUPCHATS);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.SOULMATE);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.NOTIFICATIONS);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.SOULMATE_MTF_MESSAGES);
        db.execSQL("DROP TABLE IF EXISTS " + Tables.MESSAGES);
        // Contacts is dropped last, after every table whose columns reference it; IF EXISTS keeps
        // each statement from failing when a table is already missing.
        db.execSQL("DROP TABLE IF EXISTS " + Tables.CONTACTS);
        // Recreates all six tables with the current schema, so every table is empty after the
        // upgrade.
        onCreate(db);

        if (dataInvalidated) {
            LogUtils.LOGD(TAG, "Data invalidated; resetting our data timestamp.");

            if (account != null) {
                LogUtils.LOGI(TAG, "DB upgrade complete. Requesting resync.");
                // With the tables rebuilt and empty, SyncHelper is asked for a manual sync of the
                // same account whose pending syncs were cancelled above.
                SyncHelper.requestManualSync(account);

            }
        }
    }

    /**
     * Context.deleteDatabase removes the file named DATABASE_NAME; the next helper that opens it
     * starts from onCreate.
     */
    public static void deleteDatabase(Context context) {
        context.deleteDatabase(DATABASE_NAME);
    }
}
