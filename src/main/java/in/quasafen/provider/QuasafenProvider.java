/*
 * Serves contacts, messages, mtf messages, soulmate, notification and groupchat rows from a SQLite
 * database through content URIs under one authority. Each call matches its URI against a static
 * UriMatcher to get an integer code. query turns that code into a SelectionBuilder with joins and
 * computed columns in buildExpandedSelection, update and delete use the single-table filters of
 * buildSimpleSelection, and insert picks the table straight from the code. insert, update and
 * delete each end with notifyChange, which notifies every top-level path rather than only the one
 * written. applyBatch runs a list of operations in one transaction, and a delete on the base URI
 * removes and recreates the whole database.
 */
package in.quasafen.provider;

import static in.quasafen.utils.LogUtils.LOGD;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import in.quasafen.utils.AccountUtils;
import in.quasafen.utils.LogUtils;
import in.quasafen.utils.PrefUtils;
import in.quasafen.utils.SelectionBuilder;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Provider that stores {@link QuasafenContract} data.
 */
public class QuasafenProvider extends ContentProvider {

    /**
     * Log tag for every LOGD call in this class.
     */
    private static final String TAG = LogUtils.makeLogTag(QuasafenProvider.class);

    /**
     * Set in onCreate and replaced by deleteDatabase; each operation asks it for a database at
     * call time, so calls made after a reset reach the new database.
     */
    private QuasafenDatabase mOpenHelper;

    /**
     * Built once when the class is initialised. The match codes below are compile-time constants,
     * so they already have their values here even though they are declared after this field.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();

    /**
     * Match codes are grouped by hundreds: 13xx contacts, 14xx messages, 15xx soulmate, 16xx
     * notifications, 17xx groupchat, 18xx mtf. The switches in this class only need each value to
     * be distinct, and a duplicate would fail to compile as a repeated case label.
     */
    private static final int CONTACTS = 1300;
    private static final int RAW_CONTACTS_ID = 1301;
    private static final int CONTACTS_BASECOLUMN_ID = 1302;
    private static final int CONTACTS_JID = 1303;
    private static final int CONTACTS_GROUPCONTACT_ID = 1304;
    private static final int CONTACTS_SOULMATE = 1305;
    private static final int CONTACTS_SOULMATE_QUERY = 1306;
    private static final int CONTACTS_MTF = 1307;

    /**
     * Codes for the quasafen_messages table and the contact views joined to it;
     * MESSAGES_STATUS_WITH_JID takes both a status segment and a jid segment.
     */
    private static final int MESSAGES = 1400;
    private static final int MESSAGES_RECENT = 1401;
    private static final int MESSAGES_FRIENDS = 1402;
    private static final int MESSAGES_MTF = 1403;
    private static final int MESSAGES_JID = 1404;
    private static final int MESSAGES_ID = 1405;
    private static final int MESSAGES_STATUS = 1406;
    private static final int MESSAGES_REMOTE_ID = 1407;
    private static final int MESSAGES_STATUS_WITH_JID = 1408;

    /**
     * Codes for the soulmate table, alone or joined to contacts.
     */
    private static final int SOULMATE = 1500;
    private static final int SOULMATE_ID = 1501;
    private static final int SOULMATE_QUERY = 1502;

    /**
     * Codes for notifications; UNREAD and TIMESTAMP return a single aggregate row rather than one
     * row per notification.
     */
    private static final int NOTIFICATIONS = 1600;
    private static final int NOTIFICATIONS_UNREAD = 1601;
    private static final int NOTIFICATIONS_TIMESTAMP = 1602;
    private static final int NOTIFICATIONS_BASECOLUMN_ID = 1603;
    private static final int NOTIFICATIONS_QUERY = 1604;

    /**
     * Codes for quasafen_groupchats, which links a group's contact row to its participants'
     * contact rows.
     */
    private static final int GROUPCHAT = 1700;
    private static final int PATH_GROUP_CONTACT_ID = 1701;
    private static final int PATH_GROUP_ID = 1702;
    private static final int PATH_GROUPCHAT_CONTACT_ID = 1703;
    private static final int PATH_GROUP_CONTACT_ID_CONTACT = 1704;

    /**
     * MTF_SOULMATE is the plain mtf message table used for writes; the other 18xx codes are the
     * joined or filtered views reached through the mtf paths.
     */
    private static final int MTF_SOULMATE = 1800;
    private static final int MTF_SOULMATE_JID = 1801;
    private static final int SOULMATE_MTF_MESSAGES_RECENT = 1802;
    private static final int SOULMATE_MTF_MESSAGES_JID = 1803;
    private static final int SOULMATE_MTF_MESSAGES_ID = 1804;

    /**
     * Registers each path pattern under one authority; '*' matches exactly one segment of any
     * text. For example "contacts/jid/a@b" yields CONTACTS_JID and the contract helpers read "a@b"
     * back out of the URI. A URI that fits no pattern yields UriMatcher.NO_MATCH, and every switch
     * in this class sends that to its default branch, which throws UnsupportedOperationException.
     */
    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // A URI must carry exactly this authority for any pattern below to match.
        final String authority = "in.quasafen.authority";

        matcher.addURI(authority, "contacts", CONTACTS);
        matcher.addURI(authority, "contacts/raw/*", RAW_CONTACTS_ID);
        matcher.addURI(authority, "contacts/jid/*", CONTACTS_JID);
        matcher.addURI(authority, "contacts/id/*", CONTACTS_BASECOLUMN_ID);
        matcher.addURI(authority, "contacts/soulmate", CONTACTS_SOULMATE);
        matcher.addURI(authority, "contacts/mtf", CONTACTS_MTF);
        matcher.addURI(authority, "contacts/soulmatequery", CONTACTS_SOULMATE_QUERY);
        matcher.addURI(authority, "notifications/id/*", NOTIFICATIONS_BASECOLUMN_ID);
        matcher.addURI(authority, "contacts/group_contact_id/*", CONTACTS_GROUPCONTACT_ID);
        matcher.addURI(authority, "messages", MESSAGES);
        matcher.addURI(authority, "messages/jid/*", MESSAGES_JID);
        matcher.addURI(authority, "mtf/jid/*", SOULMATE_MTF_MESSAGES_JID);
        matcher.addURI(authority, "messages/id/*", MESSAGES_ID);
        matcher.addURI(authority, "mtf/id/*", SOULMATE_MTF_MESSAGES_ID);
        matcher.addURI(authority, "messages/remoteid/*", MESSAGES_REMOTE_ID);
        matcher.addURI(authority, "messages/status/*", MESSAGES_STATUS);
        // Four segments after "messages": "messages/status/2/jid/a@b" lands here, while
        // "messages/status/2" lands on MESSAGES_STATUS because the segment count decides which
        // pattern fits.
        matcher.addURI(authority, "messages/status/*/jid/*", MESSAGES_STATUS_WITH_JID);
        matcher.addURI(authority, "messages/recent", MESSAGES_RECENT);
        matcher.addURI(authority, "mtf/recent", SOULMATE_MTF_MESSAGES_RECENT);
        matcher.addURI(authority, "messages/friends", MESSAGES_FRIENDS);
        matcher.addURI(authority, "messages/mtf", MESSAGES_MTF);
        matcher.addURI(authority, "soulmate", SOULMATE);
        matcher.addURI(authority, "soulmate/query", SOULMATE_QUERY);
        matcher.addURI(authority, "soulmate/id/*", SOULMATE_ID);
        matcher.addURI(authority, "notifications", NOTIFICATIONS);
        matcher.addURI(authority, "notifications/unread", NOTIFICATIONS_UNREAD);
        matcher.addURI(authority, "notifications/timestamp/*", NOTIFICATIONS_TIMESTAMP);
        matcher.addURI(authority, "notifications/query/*", NOTIFICATIONS_QUERY);
        matcher.addURI(authority, "groupchat", GROUPCHAT);
        matcher.addURI(authority, "groupchat/group_contact_id/*", PATH_GROUP_CONTACT_ID);
        matcher.addURI(authority, "groupchat/group_contact_id_contact/*",
                PATH_GROUP_CONTACT_ID_CONTACT);
        matcher.addURI(authority, "groupchat/id/*", PATH_GROUP_ID);
        matcher.addURI(authority, "groupchat/contact_id/*", PATH_GROUPCHAT_CONTACT_ID);
        matcher.addURI(authority, "mtf", MTF_SOULMATE);
        matcher.addURI(authority, "mtf/s_jid/*", MTF_SOULMATE_JID);
        return matcher;
    }

    /**
     * Only constructs the helper; each operation obtains its database later through
     * getReadableDatabase or getWritableDatabase.
     */
    @Override
    public boolean onCreate() {
        mOpenHelper = new QuasafenDatabase(getContext());
        return true;
    }

    /**
     * Closes the helper first so this provider holds no open handle while
     * QuasafenDatabase.deleteDatabase runs, then builds a fresh helper so later calls do not use
     * the closed one. Reached only from delete on the base URI.
     */
    private void deleteDatabase() {
        mOpenHelper.close();
        Context context = getContext();
        QuasafenDatabase.deleteDatabase(context);
        mOpenHelper = new QuasafenDatabase(getContext());
    }

    /**
     * Maps each match code to a fixed MIME type string whose subtype names the table family. Every
     * code registered in buildUriMatcher has a case here, so a new path needs a new case; an
     * unmatched URI throws instead of returning null.
     */
    @Override
    public String getType(Uri uri) {
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case CONTACTS:
                return "vnd.android.cursor.dir/vnd.quasafen.contacts";
            case RAW_CONTACTS_ID:
                return "vnd.android.cursor.list_item_recent_middle/vnd.quasafen.contacts";
            case CONTACTS_BASECOLUMN_ID:
                return "vnd.android.cursor.list_item_recent_middle/vnd.quasafen.contacts";
            case CONTACTS_GROUPCONTACT_ID:
                return "vnd.android.cursor.dir/vnd.quasafen.contacts";
            case CONTACTS_JID:
                return "vnd.android.cursor.dir/vnd.quasafen.contacts";
            case CONTACTS_SOULMATE:
                return "vnd.android.cursor.dir/vnd.quasafen.contacts";
            case CONTACTS_SOULMATE_QUERY:
                return "vnd.android.cursor.dir/vnd.quasafen.contacts";
            case CONTACTS_MTF:
                return "vnd.android.cursor.dir/vnd.quasafen.contacts";
            case MESSAGES:
                return "vnd.android.cursor.dir/vnd.quasafen.contacts.messages";
            case MESSAGES_JID:
                return "vnd.android.cursor.dir/vnd.quasafen.contacts.messages";
            case MESSAGES_REMOTE_ID:
                return "vnd.android.cursor.list_item_recent_middle/vnd.quasafen.contacts.messages";
            case MESSAGES_RECENT:
                return "vnd.android.cursor.dir/vnd.quasafen.contacts.messages";
            case MESSAGES_FRIENDS:
                return "vnd.android.cursor.dir/vnd.quasafen.contacts.messages";
            case MESSAGES_MTF:
                return "vnd.android.cursor.dir/vnd.quasafen.contacts.messages";
            case SOULMATE_MTF_MESSAGES_JID:
                return "vnd.android.cursor.dir/vnd.quasafen.mtf.messages";
            case MESSAGES_ID:
                return "vnd.android.cursor.dir/vnd.quasafen.contacts.messages";
            case SOULMATE_MTF_MESSAGES_ID:
                return "vnd.android.cursor.dir/vnd.quasafen.mtf.messages";
            case MESSAGES_STATUS:
                return "vnd.android.cursor.dir/vnd.quasafen.contacts.messages";
            case MESSAGES_STATUS_WITH_JID:
                return "vnd.android.cursor.dir/vnd.quasafen.contacts.messages";
            case SOULMATE:
                return "vnd.android.cursor.dir/vnd.quasafen.soulmate";
            case SOULMATE_ID:
                return "vnd.android.cursor.list_item_recent_middle/vnd.quasafen.soulmate";
            case SOULMATE_QUERY:
                return "vnd.android.cursor.dir/vnd.quasafen.soulmate";
            case NOTIFICATIONS:
                return "vnd.android.cursor.dir/vnd.quasafen.notifications";
            case NOTIFICATIONS_UNREAD:
                return "vnd.android.cursor.dir/vnd.quasafen.notifications";
            case NOTIFICATIONS_TIMESTAMP:
                return "vnd.android.cursor.list_item_recent_middle/vnd.quasafen.notifications";
            case NOTIFICATIONS_QUERY:
                return "vnd.android.cursor.dir/vnd.quasafen.notifications";
            case NOTIFICATIONS_BASECOLUMN_ID:
                return "vnd.android.cursor.list_item_recent_middle/vnd.quasafen.notifications";
            case GROUPCHAT:
                return "vnd.android.cursor.dir/vnd.quasafen.groupchat";
            case PATH_GROUP_CONTACT_ID:
                return "vnd.android.cursor.dir/vnd.quasafen.groupchat";
            case PATH_GROUP_ID:
                return "vnd.android.cursor.dir/vnd.quasafen.groupchat";
            case PATH_GROUPCHAT_CONTACT_ID:
                return "vnd.android.cursor.dir/vnd.quasafen.groupchat";
            case PATH_GROUP_CONTACT_ID_CONTACT:
                return "vnd.android.cursor.dir/vnd.quasafen.groupchat";
            case MTF_SOULMATE:
                return "vnd.android.cursor.dir/vnd.quasafen.mtf.messages";
            case MTF_SOULMATE_JID:
                return "vnd.android.cursor.dir/vnd.quasafen.mtf.messages";
            case SOULMATE_MTF_MESSAGES_RECENT:
                return "vnd.android.cursor.dir/vnd.quasafen.mtf.messages";

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Return a string like "(?,?,?)" to fill a SQL IN statement with the
     * correct number of sql '?'
     */
    private String makeQuestionMarkTuple(int n) {
        // Zero or a negative count gives "()" with no placeholders, so no argument has to be bound
        // for it.
        if (n < 1) {
            return "()";
        }
        // For n = 3: "(?" is written first, the loop runs for i = 1 and 2 adding ",?" each time,
        // and the closing ")" gives "(?,?,?)", one placeholder per argument.
        StringBuilder sb = new StringBuilder();
        sb.append("(?");
        for (int i = 1; i < n; i++) {
            sb.append(",?");
        }
        sb.append(")");
        return sb.toString();
    }

    private void addTagsFilter(SelectionBuilder builder, String tagsFilterStr) {
        String[] tags = tagsFilterStr.split(",");
        if (tags.length == 0) {
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        LOGD(TAG, "in query");
        // Read-only paths use the readable database; all writes below use getWritableDatabase.
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        final int match = sUriMatcher.match(uri);
        LOGD(TAG, "uri=" + uri + " match=" + match + " proj=" + Arrays.toString(projection)
                + " selection=" + selection + " args=" + Arrays.toString(selectionArgs) + ")");

        // Throws UnsupportedOperationException for an unknown code before any SQL runs, so a bad
        // URI never reaches the database.
        SelectionBuilder builder = buildExpandedSelection(uri, match);

        // Any non-empty value turns DISTINCT on: "?distinct=1" or "?distinct=true" both do, while
        // an absent or empty "distinct" parameter leaves it off.
        boolean distinct = !TextUtils.isEmpty(uri.getQueryParameter("distinct"));

        // Passed to the builder as given; it is null when the URI has no "limit" parameter.
        String limit = uri.getQueryParameter("limit");

        // The caller's selection and selectionArgs are added to whatever filters the URI case
        // already put on the builder, and projection and sortOrder go to the query unchanged.
        Cursor c = builder.where(selection, selectionArgs).query(db, distinct, projection, sortOrder, limit);
        LOGD(TAG, "query:" + builder.toString());
        Context context = getContext();
        // Ties the cursor to the exact URI that was queried so that its observers re-query when a
        // change is notified for it; skipped when the provider has no context.
        if (null != context) {

            c.setNotificationUri(context.getContentResolver(), uri);
            LOGD(TAG, "query SETTING Notification uri" + uri);

        }
        // getCount makes the cursor run its query, so the logged size is the real row count.
        int cursor_size = c != null ? c.getCount() : 0;
        LOGD(TAG, "query cursor size" + cursor_size);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        LOGD(TAG, "in insert");
        // The account name is looked up only for this log line; it does not affect which table or
        // rows are written.
        LOGD(TAG, "insert(uri=" + uri + ", values=" + values.toString() + ", account=" + getCurrentAccountName(uri, false) + ")");

        // The match code alone picks the table; only collection paths are accepted here, and every
        // filtered path such as "contacts/jid/x" falls to the default branch.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        QuasafenContract.hasCallerIsSyncAdapterParameter(uri);
        switch (match) {
            case CONTACTS: {
                // insertOrThrow throws a SQLException on a constraint failure instead of returning
                // -1, so a failed insert skips notifyChange and reaches the caller as an
                // exception.
                long rowId = db.insertOrThrow("quasafen_contacts", null, values);
                notifyChange(uri);
                LOGD(TAG, "insert row id:" + rowId);
                // For contacts the new row id is turned into a URI, e.g. rowId 42 gives
                // buildRawContactUri(42); the other tables below return only their collection URI,
                // so those callers get no row id back.
                return rowId != -1 ? QuasafenContract.Contacts.buildRawContactUri((int) rowId)
                        : QuasafenContract.Contacts.CONTENT_URI;
            }
            case MESSAGES: {
                db.insertOrThrow("quasafen_messages", null, values);
                notifyChange(uri);
                return QuasafenContract.Messages.CONTENT_URI;
            }
            case SOULMATE: {
                db.insertOrThrow("quasafen_soulmate", null, values);
                notifyChange(uri);
                return QuasafenContract.Soulmate.CONTENT_URI;
            }
            case NOTIFICATIONS: {
                db.insertOrThrow("quasafen_notifications", null, values);
                notifyChange(uri);
                return QuasafenContract.Notifications.CONTENT_URI;
            }
            case GROUPCHAT: {
                db.insertOrThrow("quasafen_groupchats", null, values);
                notifyChange(uri);
                return QuasafenContract.Groupchat.CONTENT_URI;
            }
            // The bare "mtf" path maps here, so mtf messages are written through MTF_SOULMATE
            // rather than through any "mtf/..." path.
            case MTF_SOULMATE: {
                db.insertOrThrow("quasafen_mtf_messages", null, values);
                notifyChange(uri);
                return QuasafenContract.SoulmateMtfMessages.CONTENT_URI;
            }

            // Reached by read-only views as well, e.g. "messages/recent" cannot be inserted into.
            default: {
                throw new UnsupportedOperationException("Unknown insert uri: " + uri);
            }
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        LOGD(TAG, "in update");
        LOGD(TAG, "in update uri" + uri);
        LOGD(TAG, "in update values" + values.toString());
        LOGD(TAG, "update(uri=" + uri + ", values=" + values.toString() + ")");
        // The table and filters come from buildSimpleSelection, never from the joined query views,
        // so an update always touches a single table.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        sUriMatcher.match(uri);
        SelectionBuilder builder = buildSimpleSelection(uri);
        LOGD(TAG, "update builder:" + builder.toString());
        // Returns the number of rows changed; the caller's selection is added to the URI's own
        // filter, e.g. "contacts/jid/a@b" with selection "contact_state=?" only updates that
        // contact if its state matches.
        int retVal = builder.where(selection, selectionArgs).update(db, values);
        LOGD(TAG, "update retVal:" + retVal);
        // Notifies even when retVal is 0, so observers may re-query after an update that changed
        // nothing.
        notifyChange(uri);

        return retVal;
    }

    /** {@inheritDoc} */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        LOGD(TAG, "in delete");
        LOGD(TAG, "in delete uri" + uri);
        LOGD(TAG, "in delete selection" + selection);
        // Only logged; the account name does not narrow which rows are deleted.
        String accountName = getCurrentAccountName(uri, false);
        LOGD(TAG, "in delete0");
        LOGD(TAG, "delete(uri=" + uri + ", account=" + accountName + ")");
        LOGD(TAG, "in delete0a");
        // The base URI with no path deletes the whole database instead of rows from one table, and
        // reports 1 however many rows existed. No selection is applied in this branch.
        if (uri.equals(QuasafenContract.BASE_CONTENT_URI) || uri == QuasafenContract.BASE_CONTENT_URI) {
            LOGD(TAG, "in delete1");
            deleteDatabase();
            notifyChange(uri);
            return 1;
        }
        LOGD(TAG, "in delete2");
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        LOGD(TAG, "in delete3");
        // Throws UnsupportedOperationException for read-only views such as "messages/recent"
        // before any row is touched.
        SelectionBuilder builder = buildSimpleSelection(uri);
        LOGD(TAG, "in delete4");
        // Returns the number of rows deleted; like update, the caller's selection narrows the
        // URI's filter further.
        int retVal = builder.where(selection, selectionArgs).delete(db);
        LOGD(TAG, "in delete5");
        notifyChange(uri);
        LOGD(TAG, "in delete6");
        return retVal;
    }

    /**
     * Notifies the system that every top-level path of the provider has
     * changed.
     */
    private void notifyChange(Uri uri) {
        // Every write in this class ends here, so one change to any table reaches observers of
        // every path in TOP_LEVEL_PATHS.
        Context context = getContext();
        ContentResolver resolver = context.getContentResolver();
        for (String path : QuasafenContract.TOP_LEVEL_PATHS) {
            // Each path is appended to BASE_CONTENT_URI, e.g. path "messages" gives the base URI
            // followed by "/messages".
            Uri outUri = QuasafenContract.BASE_CONTENT_URI.buildUpon().appendPath(path).build();
            LOGD(TAG, "notifying change:" + outUri.toString());
            // A null observer means no observer is excluded from this notification.
            resolver.notifyChange(outUri, null);

        }
    }

    /**
     * Apply the given set of {@link android.content.ContentProviderOperation},
     * executing inside
     * a {@link android.database.sqlite.SQLiteDatabase} transaction. All changes
     * will be rolled back if
     * any single one fails.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // insert, update and delete called by the operations fetch their database from the same
        // helper on this thread, so their statements join this transaction.
        db.beginTransaction();
        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                // The results gathered so far are handed to each operation, so a later operation
                // can take a value from an earlier one's result, such as the URI of a row it just
                // inserted; each operation's notifyChange fires as it runs, before endTransaction.
                results[i] = operations.get(i).apply(this, results, i);
            }
            // Reached only if no operation threw; endTransaction in the finally block then
            // commits, and otherwise rolls everything back while the exception propagates to the
            // caller.
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Build a simple {@link SelectionBuilder} to match the requested
     * {@link Uri}. This is usually enough to support {@link #update} and
     * {@link #delete} operations.
     */
    private SelectionBuilder buildSimpleSelection(Uri uri) {
        // The URI is matched again here, so this method depends only on the URI and can be called
        // without a match code.
        final SelectionBuilder builder = new SelectionBuilder();
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case CONTACTS: {
                return builder.table("quasafen_contacts");
            }
            case RAW_CONTACTS_ID: {
                String rawContactsId = QuasafenContract.Contacts.getRawContactsId(uri);
                return builder.table("quasafen_contacts").where("raw_contact_id=?",
                        rawContactsId);
            }
            case CONTACTS_BASECOLUMN_ID: {
                String contactid = QuasafenContract.Contacts.getBaseColumnId(uri);
                return builder.table("quasafen_contacts").where("_id=?", contactid);
            }
            case CONTACTS_JID: {
                String jid = QuasafenContract.Contacts.getJId(uri);
                return builder.table("quasafen_contacts").where("jid=?",
                        jid);
            }
            // Here the segment is compared with quasafen_contacts._id, so writes touch the group's
            // own contact row; the query case for this code instead lists contacts outside the
            // group.
            case CONTACTS_GROUPCONTACT_ID: {
                String groupcontactid = QuasafenContract.Contacts.getGroupContactsId(uri);
                return builder.table("quasafen_contacts").where("_id=?", groupcontactid);
            }
            case MESSAGES: {
                return builder.table("quasafen_messages");
            }
            case SOULMATE: {
                return builder.table("quasafen_soulmate");
            }
            case NOTIFICATIONS: {
                return builder.table("quasafen_notifications");
            }

            case GROUPCHAT: {
                return builder.table("quasafen_groupchats");
            }
            // Covers every groupchat row of one group, i.e. all of its participants at once.
            case PATH_GROUP_CONTACT_ID: {
                String id = QuasafenContract.Groupchat.getGroupContactIdUri(uri);
                return builder.table("quasafen_groupchats").where("group_contacts_id=?",
                        id);
            }
            case PATH_GROUP_ID: {
                String groupchat_id = QuasafenContract.Groupchat.getGroupIdUri(uri);
                return builder.table("quasafen_groupchats").where("_id=?", groupchat_id);
            }
            // Exact jid match for writes, while the query case for this code matches by prefix
            // with LIKE, so a write to "messages/jid/a@b" does not reach rows with jid "a@b/res"
            // that a read would return.
            case MESSAGES_JID: {
                String contact_jid = QuasafenContract.Messages.getContactJId(uri);
                return builder.table("quasafen_messages").where("jid=?",
                        contact_jid);
            }
            // Any non-empty caller_is_displayed parameter switches "=" to "<=":
            // "mtf/id/57?caller_is_displayed=1" covers every row with _id up to 57, while
            // "mtf/id/57" covers only row 57.
            case SOULMATE_MTF_MESSAGES_ID: {
                String message_id = QuasafenContract.SoulmateMtfMessages.getMessageColumnId(uri);
                boolean call_displayed = !TextUtils.isEmpty(uri
                        .getQueryParameter("caller_is_displayed"));
                String operator = call_displayed ? "<=" : "=";
                return builder.table("quasafen_mtf_messages").where("_id" + operator + "?",
                        message_id);
            }
            // Same id rule as the mtf case above, applied to quasafen_messages.
            case MESSAGES_ID: {
                String message_id = QuasafenContract.Messages.getMessageColumnId(uri);
                boolean call_displayed = !TextUtils.isEmpty(uri
                        .getQueryParameter("caller_is_displayed"));
                String operator = call_displayed ? "<=" : "=";
                return builder.table("quasafen_messages").where("_id" + operator + "?",
                        message_id);
            }
            // Matches on message_remote_id, not on the local _id.
            case MESSAGES_REMOTE_ID: {
                String message_id = QuasafenContract.Messages.getMessagesRemoteId(uri);
                return builder.table("quasafen_messages").where("message_remote_id=?",
                        message_id);
            }
            case MESSAGES_STATUS: {
                String status = QuasafenContract.Messages.getMessagesQueryStatus(uri);
                return builder.table("quasafen_messages").where("status=?",
                        status);
            }
            // Both the status filter and the exact jid filter are added, so only rows matching
            // both are written.
            case MESSAGES_STATUS_WITH_JID: {
                String status = QuasafenContract.Messages.getMessagesQueryStatus(uri);
                String jid = QuasafenContract.Messages.getMessagesQueryStatusJid(uri);
                return builder.table("quasafen_messages")
                        .where("status=?", status)
                        .where("jid=?", jid);
            }
            // No filter: without a selection from the caller, an update or delete here covers
            // every mtf message row.
            case MTF_SOULMATE: {
                return builder.table("quasafen_mtf_messages");
            }
            case SOULMATE_ID: {
                String personId = QuasafenContract.Soulmate.getBaseColumnSoulmate(uri);
                return builder.table("quasafen_soulmate").where("_id=?",
                        personId);
            }
            case NOTIFICATIONS_BASECOLUMN_ID: {
                String notificationId = QuasafenContract.Notifications.getBaseColumnId(uri);
                return builder.table("quasafen_notifications").where("_id=?",
                        notificationId);
            }

            // Codes for the joined or aggregate views, such as MESSAGES_RECENT, CONTACTS_MTF or
            // NOTIFICATIONS_QUERY, have no case here, so update and delete reject them.
            default: {
                throw new UnsupportedOperationException("Unknown uri for " + match + ": " + uri);
            }

        }
    }

    /**
     * Returns the account name overridden in the given {@link Uri}, or the
     * active account name when there is no override.
     *
     * @param uri    The original {@link Uri} to extract from
     * @param sanitize Sanitize the account name by escaped apostrophes,
     *                 so it can be used to building SQL queries. If no account name,
     *                 just returns {@code null}.
     */
    private String getCurrentAccountName(Uri uri, boolean sanitize) {
        // An account name given in the URI comes first; the active account is used only when the
        // URI has none, and the result can still be null.
        String accountName = QuasafenContract.getOverrideAccountName(uri);
        if (accountName == null) {
            accountName = AccountUtils.getActiveAccountName(getContext());
        }

        // Escaping doubles each apostrophe, e.g. "o'neil" becomes "o''neil"; both calls in this
        // class pass false, so they get the raw name.
        if (sanitize) {
            accountName = (accountName != null) ? accountName.replace("'", "''") : null;
        }
        return accountName;
    }

    /**
     * Build an advanced {@link SelectionBuilder} to match the requested
     * {@link Uri}. This is usually only used by {@link #query}, since it
     * performs table joins useful for {@link Cursor} data.
     */
    private SelectionBuilder buildExpandedSelection(Uri uri, int match) {
        // A fresh builder per call; each case returns its own chain, so nothing carries over
        // between queries.
        final SelectionBuilder builder = new SelectionBuilder();
        switch (match) {
            case MTF_SOULMATE_JID: {
                // The soulmate jid read from the URI is the value bound to the single ? in the
                // join condition below.
                String soulmate_jid = QuasafenContract.SoulmateMtfMessages.getMTFMessagesQueryUri(uri);
                // The message filters and the soulmate_jid test sit in the ON clause rather than
                // in WHERE, so every contact first gets a row even with no matching message. The
                // HAVING clause then drops contacts whose MAX(message_timestamp) is NULL. The
                // single ? binds to soulmate_jid. LIKE with a trailing '%' is a prefix match:
                // contact jid "abc" pairs with message jids "abc", "abc/x" and also "abcd", and
                // any '%' or '_' inside a jid acts as a wildcard.
                return builder
                        .table("quasafen_contacts LEFT OUTER JOIN quasafen_mtf_messages ON quasafen_mtf_messages.jid LIKE quasafen_contacts.jid|| '%' AND message_timestamp IS NOT NULL  AND soulmate_jid =? ",
                                soulmate_jid)
                        .map("max_timestamp", "MAX(message_timestamp)")
                        .map("display_name_concat_quasafen_name",
                                "( (CASE WHEN display_name IS NULL THEN '#' ELSE display_name END)|| '(' || (CASE WHEN quasafen_name IS NULL THEN 'QuasafenUser' ELSE quasafen_name END) || ')' )")
                        .mapToTable("_id", "quasafen_contacts")
                        .mapToTable("jid", "quasafen_contacts")
                        .mapToTable("display_name", "quasafen_contacts")
                        .mapToTable("photo_url", "quasafen_contacts")
                        .mapToTable("quasafen_name", "quasafen_contacts")
                        .having("max_timestamp IS NOT NULL ")
                        .groupBy("quasafen_contacts.jid");
            }
            // The comma join is an inner join, so a message whose jid has no row in
            // quasafen_contacts is not returned. _id and jid exist in both tables and are pinned to
            // quasafen_messages.
            case MESSAGES_ID: {
                // The id is compared against the qualified quasafen_messages._id because both
                // joined tables have an _id column.
                String message_id = QuasafenContract.Messages.getMessageColumnId(uri);
                return builder.table("quasafen_messages , quasafen_contacts")
                        .mapToTable("_id", "quasafen_messages")
                        .mapToTable("jid", "quasafen_messages")
                        .mapToTable("message_remote_id", "quasafen_messages")
                        .where("quasafen_messages._id=?", message_id)
                        .where("quasafen_contacts.jid = quasafen_messages.jid");
            }
            // Same shape as MESSAGES_ID but over quasafen_mtf_messages: the comma join is inner,
            // so an mtf message whose jid has no contact row is not returned.
            case SOULMATE_MTF_MESSAGES_ID: {
                String message_id = QuasafenContract.SoulmateMtfMessages.getMessageColumnId(uri);
                return builder.table("quasafen_mtf_messages , quasafen_contacts")
                        .mapToTable("_id", "quasafen_mtf_messages")
                        .mapToTable("jid", "quasafen_mtf_messages")
                        .mapToTable("message_remote_id", "quasafen_mtf_messages")
                        .where("quasafen_mtf_messages._id=?", message_id)
                        .where("quasafen_contacts.jid = quasafen_mtf_messages.jid");
            }
            // No contact join here, so the row is returned even when its jid has no contact.
            case MESSAGES_REMOTE_ID: {
                String message_id = QuasafenContract.Messages.getMessagesRemoteId(uri);
                return builder.table("quasafen_messages").where(
                        "message_remote_id=?", message_id);
            }
            // Same join, grouping and HAVING as MTF_SOULMATE_JID, but the bound soulmate jid comes
            // from the stored preference instead of the URI, and unseen_msg_count is added from
            // the contact row.
            case SOULMATE_MTF_MESSAGES_RECENT: {
                return builder
                        .table("quasafen_contacts LEFT OUTER JOIN quasafen_mtf_messages ON quasafen_mtf_messages.jid LIKE quasafen_contacts.jid|| '%' AND message_timestamp IS NOT NULL  AND soulmate_jid =? ",
                                PrefUtils.getPrefUserSoulmateJabberId(getContext()))
                        .map("max_timestamp", "MAX(message_timestamp)")
                        .map("display_name_concat_quasafen_name",
                                "( (CASE WHEN display_name IS NULL THEN '#' ELSE display_name END)|| '(' || (CASE WHEN quasafen_name IS NULL THEN 'QuasafenUser' ELSE quasafen_name END) || ')' )")
                        .mapToTable("_id", "quasafen_contacts")
                        .mapToTable("jid", "quasafen_contacts")
                        .mapToTable("display_name", "quasafen_contacts")
                        .mapToTable("unseen_msg_count", "quasafen_contacts")
                        .mapToTable("photo_url", "quasafen_contacts")
                        .mapToTable("quasafen_name", "quasafen_contacts")
                        .having("max_timestamp IS NOT NULL ")
                        .groupBy("quasafen_contacts.jid");
            }
            // All contacts with the computed display_name_concat_quasafen_name column; the
            // caller's selection alone decides which rows come back.
            case CONTACTS: {
                return builder.table("quasafen_contacts")
                        .map("display_name_concat_quasafen_name",
                                "( (CASE WHEN display_name IS NULL THEN '#' ELSE display_name END)|| '(' || (CASE WHEN quasafen_name IS NULL THEN 'QuasafenUser' ELSE quasafen_name END) || ')' )");
            }
            // Single contact by _id, without the computed name column.
            case CONTACTS_BASECOLUMN_ID: {
                String id = QuasafenContract.Contacts.getBaseColumnId(uri);
                return builder.table("quasafen_contacts").where("_id=?", id);
            }
            case CONTACTS_JID: {
                String jid = QuasafenContract.Contacts.getJId(uri);
                // display_name_concat_quasafen_name falls back on both sides. ("Bob","Ann") gives
                // "Bob(Ann)", (NULL,"Ann") gives "#(Ann)" and (NULL,NULL) gives "#(QuasafenUser)".
                // The same expression is repeated in many cases of this switch, so change them
                // together.
                return builder.table("quasafen_contacts")
                        .where("jid=?", jid)
                        .map("display_name_concat_quasafen_name",
                                "( (CASE WHEN display_name IS NULL THEN '#' ELSE display_name END)|| '(' || (CASE WHEN quasafen_name IS NULL THEN 'QuasafenUser' ELSE quasafen_name END) || ')' )");
            }
            case CONTACTS_GROUPCONTACT_ID: {
                String groupcontactid = QuasafenContract.Contacts.getGroupContactsId(uri);
                // Participants of the group, excluding those with is_admin 3
                String select_group = "( SELECT participant_contact_id FROM quasafen_groupchats WHERE group_contacts_id = ?"
                        + " AND is_admin != 3 )";
                // The group id binds to the ? in the subquery. NOT IN keeps contacts that are not
                // participants and also those listed only with is_admin 3, then drops
                // contact_state 40; under SQL NULL rules, a NULL participant_contact_id in the
                // subquery makes NOT IN return no rows at all.
                return builder
                        .table("quasafen_contacts")
                        .map("display_name_concat_quasafen_name",
                                "( (CASE WHEN display_name IS NULL THEN '#' ELSE display_name END)|| '(' || (CASE WHEN quasafen_name IS NULL THEN 'QuasafenUser' ELSE quasafen_name END) || ')' )")
                        .where("_id NOT IN " + select_group, groupcontactid)
                        .where("contact_state !=40");

            }
            // Plain contacts table with no filter and no computed column.
            case CONTACTS_SOULMATE_QUERY: {
                return builder.table("quasafen_contacts");
            }
            // Contact source type 1, state 30, and a gender different from the stored user gender,
            // whose value is written into the SQL text rather than bound: a stored gender of 1
            // gives "gender != 1".
            case CONTACTS_MTF: {
                return builder
                        .table("quasafen_contacts")
                        .map("display_name_concat_quasafen_name",
                                "( (CASE WHEN display_name IS NULL THEN '#' ELSE display_name END)|| '(' || (CASE WHEN quasafen_name IS NULL THEN 'QuasafenUser' ELSE quasafen_name END) || ')' )")
                        .where("quasafen_contacts.contact_source_type = 1").where("gender != "
                                + PrefUtils.getPrefUserGender(getContext()))
                        .where("quasafen_contacts.contact_state = 30");
            }
            // Same filters as CONTACTS_MTF except that contact_state may be 20 or 30.
            case CONTACTS_SOULMATE: {
                return builder
                        .table("quasafen_contacts")
                        .map("display_name_concat_quasafen_name",
                                "( (CASE WHEN display_name IS NULL THEN '#' ELSE display_name END)|| '(' || (CASE WHEN quasafen_name IS NULL THEN 'QuasafenUser' ELSE quasafen_name END) || ')' )")
                        .where("quasafen_contacts.contact_source_type = 1").where("gender != "
                                + PrefUtils.getPrefUserGender(getContext()))
                        .where("quasafen_contacts.contact_state IN ( 20 , 30 ) ");
            }
            case SOULMATE: {
                // The LEFT JOIN keeps soulmate rows without a matching contact, with the contact
                // columns NULL. _id and jid come from quasafen_soulmate.
                return builder
                        .table("quasafen_soulmate LEFT OUTER JOIN quasafen_contacts ON quasafen_soulmate.soulmate_contact_base_id = quasafen_contacts._id")
                        .mapToTable("_id", "quasafen_soulmate")
                        .mapToTable("jid", "quasafen_soulmate")
                        .mapToTable("display_name", "quasafen_contacts")
                        .mapToTable("latitude", "quasafen_contacts")
                        .mapToTable("longitude", "quasafen_contacts")
                        .mapToTable("unseen_msg_count", "quasafen_contacts")
                        .mapToTable("photo_url", "quasafen_contacts")
                        .mapToTable("display_name", "quasafen_contacts")
                        .mapToTable("quasafen_name", "quasafen_contacts")
                        .mapToTable("soulmate_server_created_timestamp", "quasafen_soulmate");
            }
            // Same LEFT JOIN as SOULMATE, but only _id and jid are pinned to quasafen_soulmate,
            // and the computed name column is added; for a soulmate with no contact both names are
            // NULL, so it reads "#(QuasafenUser)".
            case SOULMATE_QUERY: {
                return builder
                        .table("quasafen_soulmate LEFT OUTER JOIN quasafen_contacts ON quasafen_soulmate.soulmate_contact_base_id = quasafen_contacts._id")
                        .mapToTable("_id", "quasafen_soulmate")
                        .mapToTable("jid", "quasafen_soulmate")
                        .map("display_name_concat_quasafen_name",
                                "( (CASE WHEN display_name IS NULL THEN '#' ELSE display_name END)|| '(' || (CASE WHEN quasafen_name IS NULL THEN 'QuasafenUser' ELSE quasafen_name END) || ')' )");
            }

            // Plain message table; all filtering comes from the caller's selection.
            case MESSAGES: {
                return builder.table("quasafen_messages");
            }
            // GROUP BY gives one row per contact jid; unlike MESSAGES_RECENT there is no HAVING,
            // so a contact without messages still appears with max_timestamp NULL. Jids are
            // matched exactly, and the WHERE filters apply to contact columns.
            case MESSAGES_FRIENDS: {
                return builder
                        .table("quasafen_contacts LEFT OUTER JOIN quasafen_messages ON quasafen_messages.jid = quasafen_contacts.jid")
                        .map("max_timestamp", "MAX(message_timestamp)")
                        .map("display_name_concat_quasafen_name",
                                "( (CASE WHEN display_name IS NULL THEN '#' ELSE display_name END)|| '(' || (CASE WHEN quasafen_name IS NULL THEN 'QuasafenUser' ELSE quasafen_name END) || ')' )")
                        .mapToTable("_id", "quasafen_contacts")
                        .mapToTable("jid", "quasafen_contacts")
                        .mapToTable("display_name", "quasafen_contacts")
                        .mapToTable("contact_state", "quasafen_contacts")
                        .mapToTable("photo_url", "quasafen_contacts")
                        .mapToTable("quasafen_name", "quasafen_contacts")
                        .where("is_quasafen_user = 1")
                        .where("quasafen_contacts.contact_source_type = 1")
                        .where("quasafen_contacts.contact_state NOT IN ( 20 , 10 , 23 , 40 ) ")
                        .groupBy("quasafen_contacts.jid");
            }
            // Three query shapes chosen by query parameters; caller_is_group_chat wins, so
            // "?caller_is_group_chat=1&only_text=1" takes the group-chat branch and only_text is
            // ignored. Each shape matches jid by prefix, so "room@conf" also matches
            // "room@conf/nick".
            case MESSAGES_JID: {
                String jid = QuasafenContract.Messages.getContactJId(uri);
                boolean query_group_chat = !TextUtils.isEmpty(uri
                        .getQueryParameter("caller_is_group_chat"));
                boolean query_only_text = !TextUtils.isEmpty(uri
                        .getQueryParameter("only_text"));
                // In the group-chat branch each message is joined to its sender's participant row
                // by full jid and then to that participant's contact, so the computed name shows
                // the sender; _id and jid stay those of the message.
                return query_group_chat ? builder
                        .table("quasafen_messages LEFT OUTER JOIN quasafen_groupchats ON participant_full_jid = quasafen_messages.jid LEFT OUTER JOIN quasafen_contacts ON participant_contact_id = quasafen_contacts._id")
                        .map("group_timestamp",
                                "STRFTIME('%d%m%Y%H%M', datetime(substr(message_timestamp,0,11), 'unixepoch') )")
                        .map("display_name_concat_quasafen_name",
                                "( (CASE WHEN display_name IS NULL THEN '#' ELSE display_name END)|| '(' || (CASE WHEN quasafen_name IS NULL THEN 'QuasafenUser' ELSE quasafen_name END) || ')' )")
                        .mapToTable("_id", "quasafen_messages")
                        .mapToTable("jid", "quasafen_messages")
                        .where("quasafen_messages.jid LIKE ? || '%'", jid)
                        : query_only_text ? builder
                        .table("quasafen_messages")
                        .map("group_timestamp",
                                "STRFTIME('%d%m%Y%H%M', datetime(substr(message_timestamp,0,11), 'unixepoch') )")
                        .where("quasafen_type = 0")
                        .where("jid LIKE ? || '%'", jid)

                        : builder
                        .table("quasafen_messages")
                        .map("group_timestamp",
                                "STRFTIME('%d%m%Y%H%M', datetime(substr(message_timestamp,0,11), 'unixepoch') )")
                        .where("jid LIKE ? || '%'", jid);
            }
            case SOULMATE_MTF_MESSAGES_JID: {
                // Mtf counterpart of MESSAGES_JID: the same prefix match and group_timestamp
                // column, with only_text as the one switch, and no group-chat branch.
                String jid = QuasafenContract.SoulmateMtfMessages.getContactJId(uri);

                boolean query_only_text = !TextUtils.isEmpty(uri
                        .getQueryParameter("only_text"));

                return query_only_text ? builder
                        .table("quasafen_mtf_messages")
                        .map("group_timestamp",
                                "STRFTIME('%d%m%Y%H%M', datetime(substr(message_timestamp,0,11), 'unixepoch') )")
                        .where("quasafen_type = 0")
                        .where("jid LIKE ? || '%'", jid)

                        : builder
                        .table("quasafen_mtf_messages")
                        .map("group_timestamp",
                                "STRFTIME('%d%m%Y%H%M', datetime(substr(message_timestamp,0,11), 'unixepoch') )")
                        .where("jid LIKE ? || '%'", jid);

            }
            // Same join and columns as MESSAGES_FRIENDS, but keeps contacts whose state is 20, 23,
            // 11 or 12 instead of leaving states out.
            case MESSAGES_MTF: {
                return builder
                        .table("quasafen_contacts LEFT OUTER JOIN quasafen_messages ON quasafen_messages.jid = quasafen_contacts.jid")
                        .map("max_timestamp", "MAX(message_timestamp)")
                        .map("display_name_concat_quasafen_name",
                                "( (CASE WHEN display_name IS NULL THEN '#' ELSE display_name END)|| '(' || (CASE WHEN quasafen_name IS NULL THEN 'QuasafenUser' ELSE quasafen_name END) || ')' )")
                        .mapToTable("_id", "quasafen_contacts")
                        .mapToTable("jid", "quasafen_contacts")
                        .mapToTable("display_name", "quasafen_contacts")
                        .mapToTable("contact_state", "quasafen_contacts")
                        .mapToTable("photo_url", "quasafen_contacts")
                        .mapToTable("quasafen_name", "quasafen_contacts")
                        .where("is_quasafen_user = 1")
                        .where("quasafen_contacts.contact_state IN ( 20 , 23 , 11 , 12 ) ")
                        .where("quasafen_contacts.contact_source_type = 1")
                        .groupBy("quasafen_contacts.jid");
            }
            // The message conditions sit in the ON clause, so each contact first gets a row;
            // HAVING then keeps only contacts with at least one timestamped message whose jid
            // begins with the contact's jid. No argument is bound, unlike the mtf recent view.
            case MESSAGES_RECENT: {
                return builder
                        .table("quasafen_contacts LEFT OUTER JOIN quasafen_messages ON quasafen_messages.jid LIKE quasafen_contacts.jid|| '%' AND message_timestamp IS NOT NULL ")
                        .map("max_timestamp", "MAX(message_timestamp)")
                        .map("display_name_concat_quasafen_name",
                                "( (CASE WHEN display_name IS NULL THEN '#' ELSE display_name END)|| '(' || (CASE WHEN quasafen_name IS NULL THEN 'QuasafenUser' ELSE quasafen_name END) || ')' )")
                        .mapToTable("_id", "quasafen_contacts")
                        .mapToTable("jid", "quasafen_contacts")
                        .mapToTable("display_name", "quasafen_contacts")
                        .mapToTable("unseen_msg_count", "quasafen_contacts")
                        .mapToTable("photo_url", "quasafen_contacts")
                        .mapToTable("quasafen_name", "quasafen_contacts")
                        .having("max_timestamp IS NOT NULL ")
                        .groupBy("quasafen_contacts.jid");
            }
            case NOTIFICATIONS_UNREAD: {
                // COUNT(*) is returned under the column name max_timestamp; with no GROUP BY this
                // is one row counting every notification that the caller's selection keeps.
                return builder.table("quasafen_notifications").map("max_timestamp", "COUNT(*)");
            }

            case NOTIFICATIONS_TIMESTAMP: {
                // A true flag gives "notification_type != 1", a false one gives "notification_type
                // = 1"; the 1 is written into the SQL text rather than bound. The result is one
                // row holding the largest notification_timestamp of that set.
                boolean is_my_data_uri = QuasafenContract.Notifications.getNotificationsTimestampIsMyDataUri(uri);
                String operator = is_my_data_uri ? " != " : " = ";
                return builder
                        .table("quasafen_notifications")
                        .map("max_timestamp", "MAX(notification_timestamp)")
                        .where("notification_type" + operator + 1);
            }

            case NOTIFICATIONS_QUERY: {
                LOGD(TAG, "notification uri:" + uri);
                // The same type split as NOTIFICATIONS_TIMESTAMP, but returning every notification
                // row instead of one aggregate.
                boolean is_my_data_uri = QuasafenContract.Notifications.getNotificationsTimestampIsMyDataUri(uri);
                String operator = is_my_data_uri ? " != " : " = ";
                // notification_timestamp comes back as text with '000' appended, so 1700000000
                // becomes "1700000000000". The LEFT JOIN keeps notifications that have no matching
                // contact, and jid and _id are taken from quasafen_notifications.
                return builder
                        .table("quasafen_notifications LEFT OUTER JOIN quasafen_contacts ON quasafen_contacts.jid = quasafen_notifications.jid")
                        .mapToTable("jid", "quasafen_notifications")
                        .mapToTable("_id", "quasafen_notifications")
                        .map("notification_timestamp", "notification_timestamp || '000'")
                        .map("display_name_concat_quasafen_name",
                                "( (CASE WHEN display_name IS NULL THEN '#' ELSE display_name END)|| '(' || (CASE WHEN quasafen_name IS NULL THEN 'QuasafenUser' ELSE quasafen_name END) || ')' )")
                        .where("notification_type" + operator + 1);
            }
            // Same raw_contact_id filter as the write path for this code.
            case RAW_CONTACTS_ID: {
                String rawContactsId = QuasafenContract.Contacts.getRawContactsId(uri);
                return builder.table("quasafen_contacts").where("raw_contact_id=?",
                        rawContactsId);
            }
            case MESSAGES_STATUS: {
                String status = QuasafenContract.Messages.getMessagesQueryStatus(uri);
                // Inner comma join as in MESSAGES_ID, so messages with this status whose jid has
                // no contact row are left out.
                return builder.table("quasafen_messages , quasafen_contacts")
                        .mapToTable("_id", "quasafen_messages")
                        .mapToTable("jid", "quasafen_messages")
                        .mapToTable("message_remote_id", "quasafen_messages")
                        .where("status=?", status)
                        .where("quasafen_contacts.jid = quasafen_messages.jid");
            }
            case MESSAGES_STATUS_WITH_JID:
                // Declared without braces, status and jid stay in scope to the end of the switch,
                // so no later case can declare locals with these names.
                String status = QuasafenContract.Messages.getMessagesQueryStatus(uri);
                String jid = QuasafenContract.Messages.getMessagesQueryStatusJid(uri);
                return builder
                        .table("quasafen_messages , quasafen_contacts")
                        .mapToTable("_id", "quasafen_messages")
                        .mapToTable("jid", "quasafen_messages")
                        .mapToTable("message_remote_id", "quasafen_messages")
                        .where("status=?", status)
                        .where("quasafen_messages.jid=?", jid)
                        .where("quasafen_contacts.jid = quasafen_messages.jid");

            case PATH_GROUP_CONTACT_ID_CONTACT: {
                String groupContactId = QuasafenContract.Groupchat.getGroupContactIdContactUri(uri);
                // One row per participant of the group; _id is the groupchat row and jid comes
                // from the participant's contact, NULL when that contact row is missing.
                return builder
                        .table("quasafen_groupchats LEFT OUTER JOIN quasafen_contacts ON quasafen_contacts._id = participant_contact_id")
                        .map("display_name_concat_quasafen_name",
                                "( (CASE WHEN display_name IS NULL THEN '#' ELSE display_name END)|| '(' || (CASE WHEN quasafen_name IS NULL THEN 'QuasafenUser' ELSE quasafen_name END) || ')' )")
                        .mapToTable("jid", "quasafen_contacts")
                        .mapToTable("_id", "quasafen_groupchats")
                        .where("group_contacts_id=?", groupContactId);

            }
            case PATH_GROUPCHAT_CONTACT_ID: {
                String id = QuasafenContract.Groupchat.getGroupContactContactsId(uri);
                // Lists the groups a contact belongs to: the contact id is matched as participant,
                // and the inner join returns each group's own contact row, whose jid is the pinned
                // column.
                return builder.table("quasafen_groupchats , quasafen_contacts")
                        .mapToTable("jid", "quasafen_contacts")
                        .where("quasafen_contacts._id = quasafen_groupchats.group_contacts_id")
                        .where("participant_contact_id=?", id);
            }
            case PATH_GROUP_CONTACT_ID: {
                String contact_id = QuasafenContract.Groupchat.getGroupContactIdUri(uri);
                // Plain participant rows of one group, without contact columns.
                return builder.table("quasafen_groupchats").where("group_contacts_id=?",
                        contact_id);
            }
            case GROUPCHAT: {
                return builder.table("quasafen_groupchats");
            }

            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }

        }

    }

    /** {@inheritDoc} */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        sUriMatcher.match(uri);

        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }

    /**
     * Table-qualified column names; on the joined views above a bare jid or _id can exist in both
     * tables, e.g. jid in both quasafen_soulmate and quasafen_contacts for SOULMATE.
     */
    public interface Qualified {

        String SOULMATE_JID = "quasafen_soulmate.jid";
        /**
         * This is soulmate_contact_base_id, the column the soulmate views join to
         * quasafen_contacts._id, not quasafen_soulmate._id.
         */
        String SOULMATE_ID = "quasafen_soulmate.soulmate_contact_base_id";
        String CONTACTS_ID = "quasafen_contacts._id";
        String CONTACTS_JID = "quasafen_contacts.jid";
        String CONTACTS_CONTACT_SOURCE_TYPE = "quasafen_contacts.contact_source_type";
        String CONTACTS_CONTACT_STATE_TYPE = "quasafen_contacts.contact_state";
        String CONTACTS_DISPLAY_NAME = "quasafen_contacts.display_name";
        String MESSAGES_JID = "quasafen_messages.jid";
        String MESSAGES_ID = "quasafen_messages._id";
        String MTF_MESSAGES_ID = "quasafen_mtf_messages._id";
        String MTF_MESSAGES_JID = "quasafen_mtf_messages.jid";
    }

}
