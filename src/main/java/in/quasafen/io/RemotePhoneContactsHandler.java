/*
 * Synchronizes the local contacts table with a server. processRequestBody reads every local
 * contact row into a JSON object holding a contacts array of id and number and a groups array of
 * id and jid. The three processReceived methods parse server JSON arrays into shared instance
 * state: entries with a local id go to an update list, entries with id 0 and a jid go to an insert
 * set, and the soulmate entry is remembered. makeContentProviderOperations must run after them; it
 * diffs the update list against local import hashcodes, queues update, reset, insert and soulmate
 * operations into the caller's batch, then empties both collections. The soulmate path also writes
 * to the database directly, inserting a new soulmate contact at once and deleting soulmate data
 * when the server sends none.
 */
package in.quasafen.io;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import in.quasafen.io.model.ContactsGroupRequest;
import in.quasafen.io.model.ContactsRequest;
import in.quasafen.io.model.RemotePhoneContacts;
import in.quasafen.provider.QuasafenContract;
import in.quasafen.utils.UserProfileUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import static in.quasafen.utils.LogUtils.LOGD;
import static in.quasafen.utils.LogUtils.LOGE;
import static in.quasafen.utils.LogUtils.LOGV;
import static in.quasafen.utils.LogUtils.LOGW;
import static in.quasafen.utils.LogUtils.makeLogTag;
import static in.quasafen.utils.PrefUtils.getPrefUserSoulmateJabberId;
import static in.quasafen.utils.PrefUtils.removePrefUserSoulmateJabberId;
import static in.quasafen.utils.PrefUtils.setPrefUserSoulmateJabberId;
import static in.quasafen.utils.Utils.checkCursor;

public class RemotePhoneContactsHandler {
    private static final String TAG = makeLogTag(RemotePhoneContactsHandler.class);

    /**
     * Entries carrying a local id, or id 0 with an empty jid; makeContentProviderOperations
     * updates changed ones and resets every indexed local id not matched here by an entry with a
     * jid.
     */
    private ArrayList<RemotePhoneContacts> mRemotePhoneContacts = new ArrayList<>();

    /**
     * Entries with id 0 and a non-empty jid, each inserted as a new contact row; duplicates
     * collapse by whatever equality RemotePhoneContacts defines.
     */
    HashSet<RemotePhoneContacts> mRemotePhoneContactsSet = new HashSet<RemotePhoneContacts>();

    /**
     * Static, so constructing another handler replaces the context that every instance uses.
     */
    protected static Context mContext;

    public RemotePhoneContactsHandler(Context context) {
        mContext = context;
    }

    /**
     * Builds the upload body from all contact rows in _id order. Example: a row with _id 5 in the
     * group state becomes groups entry (5, its jid); a row with _id 6 in any other state becomes
     * contacts entry (6, its number).
     */
    public JsonObject processRequestBody() {

        Uri uri = QuasafenContract.Contacts.CONTENT_URI;

        uri = QuasafenContract.addCallerIsSyncAdapterParameter(uri);

        LOGV(TAG, "uri=" + uri + " proj=" + Arrays.toString(ContactJsonQuery.PROJECTION) + "Sort Order:"
                + ContactJsonQuery.SORT_ORDER + ")");

        final Cursor cursor = mContext.getContentResolver().query(uri, ContactJsonQuery.PROJECTION,
                null, null, ContactJsonQuery.SORT_ORDER);

        ArrayList<ContactsRequest> contacts = new ArrayList<>();
        ArrayList<ContactsGroupRequest> groups = new ArrayList<>();


        // Each row lands in exactly one list; the choice reads only contact_state, so a group
        // row's number and a contact row's jid are never sent.
        while (cursor.moveToNext()) {
            int id = cursor.getInt(ContactJsonQuery._ID);
            // contact state 40 marks a group
            if (cursor.getInt(ContactJsonQuery.CONTACT_STATE) == QuasafenContract.ContactStateType.MY_CONTACTS_GROUP) {
                String jabber_id = cursor.getString(ContactJsonQuery.JID);
                groups.add(new ContactsGroupRequest(id, jabber_id));
            } else {
                String number = cursor.getString(ContactJsonQuery.NUMBER);
                contacts.add(new ContactsRequest(id, number));
            }
        }

        cursor.close();

        Gson gson = new GsonBuilder()
                .create();

        // toJsonTree of a list yields a JsonArray, so an empty table still gives
        // {"contacts":[],"groups":[]} instead of failing.
        JsonArray contactsJsonArray = gson.toJsonTree(contacts).getAsJsonArray();
        JsonArray groupsJsonArray = gson.toJsonTree(groups).getAsJsonArray();

        JsonObject contactsObject = new JsonObject();
        contactsObject.add("contacts", contactsJsonArray);
        contactsObject.add("groups", groupsJsonArray);
        LOGD(TAG, "Contacts JsonArray is");
        LOGD(TAG, contactsJsonArray.toString());
        LOGD(TAG, "groups JsonArray is");
        LOGD(TAG, groupsJsonArray.toString());
        LOGD(TAG, "JsonObject is");
        LOGD(TAG, contactsObject.toString());
        return contactsObject;
    }

    /**
     * Given the remotePhoneContacts received from the server, compute the database operations
     * needed to bring the local contacts in sync: changed contacts are updated, local contacts
     * missing from the server data are reset, contacts without a local ID are inserted and the
     * soulmate entry is inserted or updated.
     *
     * @param batch List where ready-to-apply database operations will be added.
     */
    public void makeContentProviderOperations(ArrayList<ContentProviderOperation> batch) {

        // STEP 1: Build index of remotePhoneContacts data. This will allow the algorithm to
        // quickly check if an remotePhoneContacts is already in the local database.
        HashMap<Integer, String> localEntries = loadRemotePhoneContactsHashcodes();

        // Ids of all received entries with a jid, changed or not; any indexed local id missing
        // from this set is reset below.
        HashSet<Integer> updateContactsSet = new HashSet<>();

        int localRecordsUpserted = 0;
        for (RemotePhoneContacts remotePhoneContacts : mRemotePhoneContacts) {
            // Entries with an empty jid are skipped entirely, so their id never reaches
            // updateContactsSet, and a local row with that id holding a hashcode is reset as if
            // the server had dropped it.
            if (!TextUtils.isEmpty(remotePhoneContacts.jabber_id)) {
                String newHashcode = remotePhoneContacts.getImportHashcode();

                updateContactsSet.add(remotePhoneContacts.id);

                String existingHashcode = localEntries.get(remotePhoneContacts.id);

                LOGD(TAG, "update video:" + remotePhoneContacts.id + "hashcode:" +
                        newHashcode);

                // containsKey is tested first, so existingHashcode is dereferenced only for
                // indexed ids. Example: local map {5:"a"}; received id 5 with hashcode "b" queues
                // an update, and received id 7, absent from the map, also queues an update aimed
                // at row 7.
                if (!localEntries.containsKey(remotePhoneContacts.id) ||
                        !existingHashcode.equals(newHashcode)) {
                    // Record is new or has changed: update local database.
                    localRecordsUpserted++;

                    buildUpdateOperation(remotePhoneContacts, batch);
                }


            }
        }

        int localRecordsToDelete = 0;

        // Example: local map {3:"x", 5:"a"} and received ids {5}; id 3 is not in the set, so row 3
        // gets one reset operation and the counter becomes 1.
        for (int localRemotePhoneContactsId : localEntries.keySet()) {
            // if it doesn't exist, it means the server has deleted it
            if (!updateContactsSet.contains(localRemotePhoneContactsId)) {
                // Reset corresponding local entry.
                localRecordsToDelete++;

                buildResetOperation(localRemotePhoneContactsId, batch);

            }
        }

        // insert contacts that have no local ID
        Uri uri = QuasafenContract.Contacts.CONTENT_URI;

        uri = QuasafenContract.addCallerIsSyncAdapterParameter(uri);


        // One try surrounds the whole loop: an exception on any entry stops the remaining inserts,
        // operations already added stay in the batch, and the soulmate step below still runs.
        try {
            if (!mRemotePhoneContactsSet.isEmpty()) {
                for (RemotePhoneContacts remotePhoneContacts : mRemotePhoneContactsSet) {
                    LOGD(TAG, "adding contact:" + remotePhoneContacts.number + remotePhoneContacts.jabber_id);
                    ContentProviderOperation.Builder builder = ContentProviderOperation
                            .newInsert(uri);
                    // number is the jid's text before the first "@" (the whole jid if it has
                    // none); relation 0 becomes the friends state; gender "m" or "f" in any case
                    // maps to male or female, anything else, null included, to not defined.
                    batch.add(builder.withValue("jid",
                                    remotePhoneContacts.jabber_id.trim())
                            .withValue("is_quasafen_user",
                                    QuasafenContract.ContactIsQuasafenUser.YES)
                            .withValue("contact_source_type",
                                    QuasafenContract.ContactSourceType.MY_CONTACT)
                            .withValue("number",
                                    remotePhoneContacts.jabber_id.split("@")[0])
                            .withValue("contact_state",
                                    remotePhoneContacts.relation == 0 ? QuasafenContract.ContactStateType.MY_CONTACTS_FRIENDS : remotePhoneContacts.relation)
                            .withValue("quasafen_name",
                                    remotePhoneContacts.screen_name)
                            .withValue("gender",
                                    "m".equalsIgnoreCase(remotePhoneContacts.gender) ? UserProfileUtils.GENDER_MALE : "f".equalsIgnoreCase(remotePhoneContacts.gender) ? UserProfileUtils.GENDER_FEMALE : UserProfileUtils.GENDER_NOT_DEFINED)
                            .withValue("contact_external_import_hashcode",
                                    remotePhoneContacts.getImportHashcode())
                            .build());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Stays null when the soulmate row needs no write.
        ContentProviderOperation.Builder builder = null;

        if (mSoulmateRemotePhoneContacts != null) {
            // Looks up soulmate rows tied to the soulmate's local contact id; a null cursor or
            // zero rows leads to inserting a new soulmate row.
            Cursor cursor = mContext.getContentResolver().query(QuasafenContract.Soulmate.CONTENT_URI, new String[]{"jid"},
                    "soulmate_contact_base_id =? ", new String[]{String.valueOf(mSoulmateRemotePhoneContacts.id)}, null);
            if (cursor != null && cursor.getCount() >= 1) {
                // With more than one matching row, every soulmate row whose _id is not 1, matching
                // or not, is deleted at once outside the batch, and no soulmate operation is
                // queued this run.
                if (cursor.getCount() > 1) {
                    mContext.getContentResolver().delete(QuasafenContract.Soulmate.CONTENT_URI, "_id !=?",
                            new String[]{"1"});
                } else {
                    cursor.moveToPosition(0);
                    // A single matching row is rewritten only when its jid differs ignoring case,
                    // and that update always addresses soulmate row 1.
                    if (!cursor.getString(0).equalsIgnoreCase(mSoulmateRemotePhoneContacts.jabber_id))
                        builder = ContentProviderOperation
                                .newUpdate(QuasafenContract.addCallerIsSyncAdapterParameter(QuasafenContract.Soulmate.buildBaseColumnSoulmateUri("1")));
                }
            } else
                builder = ContentProviderOperation
                        .newInsert(QuasafenContract.addCallerIsSyncAdapterParameter(QuasafenContract.Soulmate.CONTENT_URI));

            if (builder != null) {
                batch.add(builder.withValue("jid",
                        mSoulmateRemotePhoneContacts.jabber_id.trim())
                        .withValue("soulmate_server_created_timestamp",
                                mSoulmateRemotePhoneContacts.timestamp)
                        .withValue("soulmate_contact_base_id",
                                mSoulmateRemotePhoneContacts.id)
                        .build());

                // The preference is set when the operation is queued, before the caller applies
                // the batch.
                setPrefUserSoulmateJabberId(mContext.getApplicationContext(), mSoulmateRemotePhoneContacts.jabber_id);
            }
            if (cursor != null)
                cursor.close();
        } else {
            // With no soulmate entry from processReceivedSoulmateData, the stored soulmate jid
            // preference is removed.
            removePrefUserSoulmateJabberId(mContext.getApplicationContext());
        }

        LOGD(TAG, "ContactsRemote:  update." +
                " " + localRecordsUpserted + " to update," +
                " " + localRecordsToDelete + " to delete." +
                " New total: " + mRemotePhoneContacts.size());
        // Clearing prevents a later call from queuing the same updates and inserts again.
        mRemotePhoneContacts.clear();
        mRemotePhoneContactsSet.clear();
    }


    /**
     * Updates the row named by item.id with server fields; unlike the insert path it leaves number
     * and contact_source_type untouched. Storing the new hashcode lets an unchanged entry be
     * skipped on the next diff.
     */
    private void buildUpdateOperation(RemotePhoneContacts item, ArrayList<ContentProviderOperation> batch) {

        Uri contactUri = QuasafenContract.addCallerIsSyncAdapterParameter(QuasafenContract.Contacts.buildBaseColumnContactUri(item.id));
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newUpdate(contactUri);
        LOGD(TAG, "data" + item.jabber_id +
                item.relation + item.gender + item.getImportHashcode());

        batch.add(builder.withValue("jid", item.jabber_id.trim())
                .withValue("is_quasafen_user", QuasafenContract.ContactIsQuasafenUser.YES)
                .withValue("contact_state", item.relation == 0 ? QuasafenContract.ContactStateType.MY_CONTACTS_FRIENDS : item.relation)
                .withValue("quasafen_name", item.screen_name)
                .withValue("gender", "m".equalsIgnoreCase(item.gender) ? UserProfileUtils.GENDER_MALE : "f".equalsIgnoreCase(item.gender) ? UserProfileUtils.GENDER_FEMALE : UserProfileUtils.GENDER_NOT_DEFINED)
                .withValue("contact_external_import_hashcode", item.getImportHashcode())
                .build());
    }

    /**
     * Keeps the row and its number but clears every server-derived field and sets is_quasafen_user
     * to 2. Clearing the hashcode drops the row from the next index, so a contact is reset only
     * once.
     */
    private void buildResetOperation(int id, ArrayList<ContentProviderOperation> batch) {
        Uri uri = QuasafenContract.Contacts.buildBaseColumnContactUri(id);
        uri = QuasafenContract.addCallerIsSyncAdapterParameter(uri);
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newUpdate(uri);
        batch.add(builder.withValue("jid", null)
                .withValue("is_quasafen_user", QuasafenContract.ContactIsQuasafenUser.NO)
                .withValue("photo_url", null)
                .withValue("status_message", null)
                .withValue("status_timestamp", null)
                .withValue("unseen_msg_count", null)
                .withValue("photo_timestamp", null)
                .withValue("quasafen_name", null)
                .withValue("gender", null)
                .withValue("contact_external_import_hashcode", null)
                .build());
    }

    /**
     * Returns map of local contact ID -> import hashcode, skipping groups.
     */
    private HashMap<Integer, String> loadRemotePhoneContactsHashcodes() {
        Uri uri = QuasafenContract.Contacts.CONTENT_URI;

        uri = QuasafenContract.addCallerIsSyncAdapterParameter(uri);

        LOGV(TAG, "uri=" + uri + " proj=" + Arrays.toString(ContactIdsQuery.PROJECTION) + "Sort Order:"
                + ContactIdsQuery.SORT_ORDER + ")");

        // Group rows are excluded in the query, so the diff never updates or resets a group.
        Cursor c = mContext.getContentResolver().query(uri, ContactIdsQuery.PROJECTION,
                "contact_state !=? ", new String[]{String.valueOf(QuasafenContract.ContactStateType.MY_CONTACTS_GROUP)}, ContactIdsQuery.SORT_ORDER);


        checkCursor(c, "loadRemotePhoneContactsHashcodes");

        // A null cursor yields null rather than an empty map.
        if (c == null) {
            LOGE(TAG, "Error querying video hashcodes (got null cursor)");
            return null;
        }

        // No rows gives an empty map, so every received entry with a jid is queued as an update
        // and nothing is reset.
        if (c.getCount() < 1) {
            LOGE(TAG, "Error querying video hashcodes (no records returned)");
            c.close();
            return new HashMap<Integer, String>(0);
        }

        HashMap<Integer, String> hashcodes = new HashMap<Integer, String>();
        // Places the cursor before the first row so the loop visits every row whatever position it
        // was left in.
        c.moveToPosition(-1);
        while (c.moveToNext()) {
            int id = c.getInt(ContactIdsQuery._ID);
            String contactsHashcode = c.getString(ContactIdsQuery.CONTACT_EXTERNAL_IMPORT_HASHCODE);
            // Rows whose hashcode is null, such as rows already reset, are left out of the map, so
            // they are neither compared nor reset again.
            if (contactsHashcode != null) {
                hashcodes.put(id, (contactsHashcode == null) ? "" : contactsHashcode);
            }
        }
        c.close();
        return hashcodes;
    }

    /**
     * Parses a JSON array and sorts entries: id 0 with a jid goes to the insert set, everything
     * else, including id 0 with an empty jid, to the update list. Calls append, so repeated calls
     * accumulate until makeContentProviderOperations consumes and clears both collections.
     */
    public void processReceivedData(JsonElement mElement) {
        Gson gson = new Gson();
        RemotePhoneContacts[] remoteContactsArray = gson.fromJson(mElement, RemotePhoneContacts[].class);
        mRemotePhoneContacts.ensureCapacity(remoteContactsArray.length);
        for (RemotePhoneContacts item : remoteContactsArray) {
            if (item.id == 0 && !TextUtils.isEmpty(item.jabber_id)) {
                LOGW(TAG, "Video without valid ID. Using VID instead: " +
                        item.jabber_id);
                mRemotePhoneContactsSet.add(item);
            } else {
                mRemotePhoneContacts.add(item);
            }
        }
    }

    /**
     * Same split as processReceivedData for a second response, without presizing; its entries join
     * the same collections, so one makeContentProviderOperations call handles both responses.
     */
    public void processReceivedDataForMtf(JsonElement mElement) {
        Gson gson = new Gson();
        RemotePhoneContacts[] remoteContactsArray = gson.fromJson(mElement, RemotePhoneContacts[].class);
        for (RemotePhoneContacts item : remoteContactsArray) {
            LOGD(TAG, "mtf data:" + item.jabber_id);

            if (item.id == 0 && !TextUtils.isEmpty(item.jabber_id)) {
                LOGW(TAG, "mtf without valid ID. Using VID instead: " +
                        item.jabber_id);
                mRemotePhoneContactsSet.add(item);
            } else {
                LOGD(TAG, "else mtf without valid ID. Using VID instead: " +
                        item.jabber_id);
                mRemotePhoneContacts.add(item);
            }
        }
    }

    /**
     * Assigned only by processReceivedSoulmateData to an entry with the soulmate relation;
     * makeContentProviderOperations reads it to write the soulmate row or, when null, to remove
     * the soulmate preference.
     */
    RemotePhoneContacts mSoulmateRemotePhoneContacts;

    /**
     * mElement must be a JSON array, since getAsJsonArray is called before any check. An empty
     * array deletes soulmate data and broadcasts; otherwise each entry with a jid is sorted as in
     * processReceivedData, except that a soulmate with id 0 is inserted into contacts immediately
     * so it gets a local id.
     */
    public void processReceivedSoulmateData(JsonElement mElement) {

        LOGD(TAG, "soulmate element is empty" + mElement.getAsJsonArray().size());

        if (mElement.getAsJsonArray().size() == 0) {
            deleteAllSoulmateDatabase();
            sendBroadcastIntent(null);
            LOGD(TAG, "soulmate element is empty broadcast sent");
        } else {
            Gson gson = new Gson();
            RemotePhoneContacts[] remoteContactsArray = gson.fromJson(mElement, RemotePhoneContacts[].class);
            boolean soulmatePresent = false;
            for (RemotePhoneContacts item : remoteContactsArray) {
                if (!TextUtils.isEmpty(item.jabber_id)) {
                    if (item.id == 0) {
                        LOGW(TAG, "Soulmate Video without valid ID. Using VID instead: " +
                                item.jabber_id);

                        // relation 10 marks the soulmate
                        if (item.relation == QuasafenContract.ContactStateType.MY_CONTACTS_SOULMATE) {
                            soulmatePresent = true;
                            LOGD(TAG, "inserting soulmate contact...");
                            // Written straight through the ContentResolver, not the batch, so the
                            // returned URI can supply the id the soulmate row needs.
                            ContentValues args = new ContentValues(7);
                            args.put("jid", item.jabber_id.trim());
                            args.put("quasafen_name", item.screen_name);
                            args.put("is_quasafen_user", QuasafenContract.ContactIsQuasafenUser.YES);
                            args.put("contact_source_type",
                                    QuasafenContract.ContactSourceType.MY_CONTACT);
                            args.put("number",
                                    item.jabber_id.split("@")[0]);
                            // relation equals the soulmate state in this branch, so contact_state
                            // always gets that state.
                            args.put("contact_state",
                                    item.relation == 0 ? QuasafenContract.ContactStateType.MY_CONTACTS_FRIENDS : item.relation);
                            args.put("gender",
                                    "m".equalsIgnoreCase(item.gender) ? UserProfileUtils.GENDER_MALE : "f".equalsIgnoreCase(item.gender) ? UserProfileUtils.GENDER_FEMALE : UserProfileUtils.GENDER_NOT_DEFINED);
                            args.put("contact_external_import_hashcode",
                                    item.getImportHashcode());
                            Uri contactsUri = QuasafenContract.addCallerIsSyncAdapterParameter(QuasafenContract.Contacts.CONTENT_URI);
                            Uri contactUri = mContext.getContentResolver().insert(contactsUri, args);


                            LOGD(TAG, "insert return uri:" + contactUri + " getLastPathSegment:" + contactUri.getLastPathSegment());

                            // The new row's id is the last path segment of the returned URI;
                            // Integer.valueOf throws NumberFormatException if that segment is not
                            // a number.
                            item.id = Integer.valueOf(contactUri.getLastPathSegment());

                            setPrefUserSoulmateJabberId(mContext, item.jabber_id.trim());
                            // Its row now holds an import hashcode: listed with the received
                            // contacts, so the reset step does not clear the row just inserted.
                            mRemotePhoneContacts.add(item);


                        } else mRemotePhoneContactsSet.add(item);
                    } else {
                        // Entries with a local id go to the update list whatever their relation.
                        mRemotePhoneContacts.add(item);
                    }

                    // Runs for both branches, so a soulmate just inserted here becomes
                    // mSoulmateRemotePhoneContacts with its new local id. Either way the soulmate
                    // is also queued in mRemotePhoneContacts and updated like any contact.
                    if (item.relation == QuasafenContract.ContactStateType.MY_CONTACTS_SOULMATE) {
                        mSoulmateRemotePhoneContacts = item;
                        soulmatePresent = true;
                        setPrefUserSoulmateJabberId(mContext.getApplicationContext(), item.jabber_id);
                        LOGD(TAG, "adding soulmatejid" + getPrefUserSoulmateJabberId(mContext));
                    }

                    LOGD(TAG, "soulmate relation:" + item.relation + item.jabber_id);
                }
            }
            // Runs only when no entry with a jid carried the soulmate relation; unlike the
            // empty-array case, no broadcast is sent.
            if (!soulmatePresent) {
                // no soulmate in the response: clear all soulmate data
                deleteAllSoulmateDatabase();
            }
        }
    }

    /**
     * Sends a broadcast with a fixed action and no extras; it is called only after soulmate data
     * was deleted for an empty response.
     */
    private void sendBroadcastIntent(String soulmateJid) {
        final Intent intent = new Intent("in.quasafen.ui.extras.soulmate");
        mContext.sendBroadcast(intent);
    }

    /**
     * Deletes soulmate message rows, then soulmate rows, then stores a null soulmate jid
     * preference; all of it runs immediately, outside any batch.
     */
    private void deleteAllSoulmateDatabase() {
        LOGD(TAG, "deleting all soulmate database");
        mContext.getContentResolver().delete(QuasafenContract.SoulmateMtfMessages.CONTENT_URI, null, null);
        mContext.getContentResolver().delete(QuasafenContract.Soulmate.CONTENT_URI, null, null);
        setPrefUserSoulmateJabberId(mContext.getApplicationContext(), null);
    }

    /**
     * Each index constant must match its column's position in PROJECTION; reordering one without
     * the other makes processRequestBody read the wrong columns.
     */
    private interface ContactJsonQuery {
        String[] PROJECTION = {"_id", "number",
                "jid", "contact_state"};

        int _ID = 0;
        int NUMBER = 1;
        int JID = 2;
        int CONTACT_STATE = 3;

        String SORT_ORDER = "_id";
    }

    /**
     * The index constants must match PROJECTION positions, or the loader maps ids to the wrong
     * column.
     */
    private interface ContactIdsQuery {
        String[] PROJECTION = {"_id", "contact_external_import_hashcode"};

        int _ID = 0;
        int CONTACT_EXTERNAL_IMPORT_HASHCODE = 1;

        String SORT_ORDER = "_id";
    }

}
