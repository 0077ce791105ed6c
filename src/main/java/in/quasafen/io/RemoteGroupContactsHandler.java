/*
 * Turns a JSON array of group contacts from the server into content provider operations on the
 * Contacts table. processReceivedGroupData splits the entries. Those with a nonzero id are
 * reconciled against local rows whose contact_state is MY_CONTACTS_GROUP. Those with id 0 are
 * queued as new groups to insert. makeContentProviderOperations compares import hashcodes to emit
 * updates, deletes local group rows the server did not send, and appends inserts for the new
 * groups. buildNewGroupData then queries the provider for those groups' row ids by jid, so it only
 * finds rows that already exist there, and adds group chat data for each.
 */
package in.quasafen.io;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import in.quasafen.conversations.entities.Account;
import in.quasafen.conversations.entities.GroupChat;
import in.quasafen.io.model.RemoteGroupContacts;
import in.quasafen.provider.QuasafenContract;
import in.quasafen.utils.LogUtils;
import in.quasafen.utils.UserProfileUtils;
import in.quasafen.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import static in.quasafen.provider.QuasafenContract.addCallerIsSyncAdapterParameter;
import static in.quasafen.utils.LogUtils.LOGD;
import static in.quasafen.utils.LogUtils.LOGE;
import static in.quasafen.utils.LogUtils.LOGW;

public class RemoteGroupContactsHandler {
    private static final String TAG = LogUtils.makeLogTag(RemoteGroupContactsHandler.class);

    /**
     * Static, so every instance shares one Context, and each new handler replaces it for all of
     * them.
     */
    protected static Context mContext;

    /**
     * Received entries with a nonzero id, matched by id against local rows; emptied at the end of
     * makeContentProviderOperations.
     */
    private ArrayList<RemoteGroupContacts> mRemoteGroupContacts = new ArrayList<RemoteGroupContacts>();
    /**
     * Received entries with id 0, keyed by RemoteGroupContacts equality;
     * makeContentProviderOperations does not clear it, so buildNewGroupData can still read it
     * afterwards.
     */
    HashSet<RemoteGroupContacts> mRemoteGroupContactsSet = new HashSet<RemoteGroupContacts>();


    public RemoteGroupContactsHandler(Context context) {
        mContext = context;
    }
    /**
     * Appends updates, deletes and inserts to the caller's batch without applying them; call
     * processReceivedGroupData first, or only deletes and the new-group inserts are produced.
     */
    public void makeContentProviderOperations(ArrayList<ContentProviderOperation> batch) {
        HashMap<Integer, String> localEntries = loadRemoteGroupContactsHashcodes();
        HashSet<Integer> updatedContacts = new HashSet<Integer>();
        int numUpdates =0;
        int numDeletes = 0;
        for (RemoteGroupContacts remoteContact : mRemoteGroupContacts) {
            String remoteImportHashcode = remoteContact.getImportHashcode();
            updatedContacts.add(remoteContact.id);
            String localImportHashcode = localEntries.get(remoteContact.id);
            LOGD(TAG, "update video:" + remoteContact.id + "hashcode:" + remoteImportHashcode);
            // Short-circuit order matters: localImportHashcode is only read once the id is known
            // locally, and the map holds only non-null hashcodes. Example: local {5:"a", 7:"b"},
            // received 5/"a", 7/"c", 9/"d" gives updates for 7 and 9 only.
            if (!localEntries.containsKey(remoteContact.id) || remoteImportHashcode == null || !localImportHashcode.equals(remoteImportHashcode)) {
                numUpdates++;
                buildUpdateOperation(remoteContact, batch);
            }
        }
        // Any local group id missing from the received list is deleted; continuing the example, a
        // local row 8 not sent by the server gets a delete.
        for (int id : localEntries.keySet()) {
            if (!updatedContacts.contains(id)) {
                buildResetOperation(id, batch);
                numDeletes++;
            }
        }
        // Groups without an id get a fresh row; unlike the update path, these inserts also set
        // contact_source_type to MY_CONTACT.
        Uri groupUri = addCallerIsSyncAdapterParameter(QuasafenContract.Contacts.CONTENT_URI);
        for (RemoteGroupContacts groupContact : mRemoteGroupContactsSet) {
            LOGD(TAG, "adding group:" + groupContact.jabber_id);
            final ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(groupUri);
            batch.add(builder
                    .withValue("jid", groupContact.jabber_id.trim())
                    .withValue("is_quasafen_user", QuasafenContract.ContactIsQuasafenUser.YES)
                    .withValue("contact_source_type", QuasafenContract.ContactSourceType.MY_CONTACT)
                    .withValue("contact_state", QuasafenContract.ContactStateType.MY_CONTACTS_GROUP)
                    .withValue("quasafen_name", groupContact.name)
                    .withValue("gender", UserProfileUtils.GENDER_NOT_DEFINED)
                    .withValue("contact_external_import_hashcode", groupContact.getImportHashcode())
                    .build());
        }
        // Only the id list is cleared below; the new-group set stays for buildNewGroupData.
        LOGD(TAG, "ContactsRemote: " + " update. " + numUpdates + " to update, " + numDeletes + " to delete. New total: " + mRemoteGroupContacts.size());
        // Clean up
        mRemoteGroupContacts.clear();
    }

    public void processReceivedGroupData(JsonElement element) {
        // Gson maps each JSON object to a RemoteGroupContacts by field name.
        RemoteGroupContacts[] remoteGroupContacts = new Gson().fromJson(element, RemoteGroupContacts[].class);
        mRemoteGroupContacts.ensureCapacity(remoteGroupContacts.length);
        // Entries without an ID are new groups; the rest update existing contacts
        for (RemoteGroupContacts contact : remoteGroupContacts) {
            if (contact.id==0) {
                LOGW(TAG, "Video without valid ID. Using VID instead: " + contact.jabber_id);
                mRemoteGroupContactsSet.add(contact);
            } else {
                mRemoteGroupContacts.add(contact);
            }
        }
    }
    /**
     * Rewrites the row at the contact's id; contact_source_type is left as stored, and the stored
     * hashcode is refreshed so the next sync can skip it.
     */
    private void buildUpdateOperation(RemoteGroupContacts contact, ArrayList<ContentProviderOperation> batch) {
        Uri contactUri = addCallerIsSyncAdapterParameter(QuasafenContract.Contacts.buildBaseColumnContactUri(contact.id));

        ContentProviderOperation.Builder builder=ContentProviderOperation.newUpdate(contactUri);
        batch.add(builder
                .withValue("jid", contact.jabber_id.trim())
                .withValue("is_quasafen_user", QuasafenContract.ContactIsQuasafenUser.YES)
                .withValue("contact_state", QuasafenContract.ContactStateType.MY_CONTACTS_GROUP)
                .withValue("quasafen_name", contact.name)
                .withValue("gender", UserProfileUtils.GENDER_NOT_DEFINED)
                .withValue("contact_external_import_hashcode", contact.getImportHashcode())
                .build());
    }
    /**
     * The row is removed outright rather than having its fields reset.
     */
    private void buildResetOperation(int id, ArrayList<ContentProviderOperation> batch) {
        Uri contactUri = addCallerIsSyncAdapterParameter(QuasafenContract.Contacts.buildBaseColumnContactUri(id));
        // a group the server no longer lists is deleted
        batch.add(ContentProviderOperation.newDelete(contactUri).build());
    }

    /**
     * Maps local group row id to import hashcode. It returns null when the cursor is null, and an
     * empty map when no rows match. Rows with a null hashcode are left out, so they are never
     * deleted and any received entry with that id counts as new.
     */
    private HashMap<Integer, String> loadRemoteGroupContactsHashcodes() {
        Uri contactUri = addCallerIsSyncAdapterParameter(QuasafenContract.Contacts.CONTENT_URI);
        LogUtils.LOGV(TAG, "uri=" + contactUri + " proj=" + Arrays.toString(ContactIdsQuery.PROJECTION) + "Sort Order:" + ContactIdsQuery.SORT_ORDER + ")");
        Cursor c = mContext.getContentResolver().query(contactUri, ContactIdsQuery.PROJECTION,
                "contact_state =? ",new String[]{String.valueOf(QuasafenContract.ContactStateType.MY_CONTACTS_GROUP)}, ContactIdsQuery.SORT_ORDER);
        Utils.checkCursor(c, "loadRemotePhoneContactsHashcodes");
        HashMap<Integer, String> localEntries;
        if (c == null) {
            LOGE(TAG, "Error querying video hashcodes (got null cursor)");
            localEntries = null;
        } else if (c.getCount()<1) {
            LOGE(TAG, "Error querying video hashcodes (no records returned)");
            c.close();
            localEntries = new HashMap<Integer, String>(0);
        } else {
            localEntries = new HashMap<Integer, String>();
            // Rewinds before iterating so the first row is not skipped.
            c.moveToPosition(-1);
            while (c.moveToNext()) {
                final int id = c.getInt(ContactIdsQuery._ID);
                final String importHashcode = c.getString(ContactIdsQuery.CONTACT_EXTERNAL_IMPORT_HASHCODE);
                if (importHashcode != null) {
                    localEntries.put(id, importHashcode);
                }
            }
            c.close();
        }
        return localEntries;
    }
    /**
     * Adds one group chat data operation per queued new group; nothing is added when no id-0
     * groups were received.
     */
    public void buildNewGroupData(ArrayList<ContentProviderOperation> batch){

        if (!mRemoteGroupContactsSet.isEmpty()) {
            HashMap<String,Integer> groupIds=loadNewGroupIds();
            String myJid= Account.getAccount(mContext).getUsername();
            for (RemoteGroupContacts groupContact : mRemoteGroupContactsSet) {
                LOGD(TAG, "adding group contact:" + groupContact.jabber_id+"/"+myJid+" _id"+ groupIds.get(groupContact.jabber_id));
                GroupChat groupChat = new GroupChat(groupIds.get(groupContact.jabber_id.trim()),-1);
                // The participant full jid joins the trimmed group jid and the account username,
                // e.g. "g@host" and "me" give "g@host/me".
                groupChat.setParticipantFullJid(groupContact.jabber_id.trim()+"/"+myJid);
                batch.add(groupChat.buildGroupChatData());
            }
        }
    }
    /**
     * Looks up row ids for the queued new groups by trimmed jid. It returns null when the cursor
     * is null or no row matches, unlike loadRemoteGroupContactsHashcodes, which returns an empty
     * map.
     */
    private HashMap<String, Integer> loadNewGroupIds() {

        Uri contactUri = addCallerIsSyncAdapterParameter(QuasafenContract.Contacts.CONTENT_URI);
        final int size=mRemoteGroupContactsSet.size();
        // One "?" per jid, comma separated: three groups give "?,?,?", five characters within the
        // size * 2 capacity.
        final StringBuilder sb = new StringBuilder(size * 2);
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append("?");
        }
        String[] arguments=new String[size];
        int i=0;
        // Fills arguments in the set's iteration order; the placeholders are identical, so order
        // only has to match in count.
        for (RemoteGroupContacts groupContact : mRemoteGroupContactsSet){
            arguments[i]=groupContact.jabber_id.trim();
            LOGD(TAG,"adding jabber id:"+groupContact.jabber_id.trim());
            i=i+1;
        }
        Cursor c = mContext.getContentResolver().query(QuasafenContract.Contacts.CONTENT_URI, new String[]{BaseColumns._ID,"jid"},
                "jid IN (" + sb.toString() + ")",arguments ,null);
        Utils.checkCursor(c, "loadNewGroupIds");

        LogUtils.LOGV(TAG, "uri=" + contactUri + " proj=" + Arrays.toString(ContactIdsQuery.PROJECTION) + "Sort Order:" + ContactIdsQuery.SORT_ORDER + ")");

        HashMap<String, Integer> localEntries;
        if (c == null) {
            LOGE(TAG, "Error querying video hashcodes (got null cursor)");
            localEntries = null;
        } else if (c.getCount()<1) {
            LOGE(TAG, "Error querying video hashcodes (no records returned)");
            c.close();
            localEntries = null;
        } else {
            localEntries = new HashMap<String, Integer>(size);
            c.moveToPosition(-1);
            while (c.moveToNext()) {
                // Column indices follow the inline projection: 0 is _ID, 1 is jid.
                final int contactId = c.getInt(0);
                final String jabberId = c.getString(1);
                if (jabberId != null) {
                    localEntries.put(jabberId, contactId);
                }
            }
            c.close();
        }
        return localEntries;

    }



    /**
     * Column indices below must stay in step with the PROJECTION order.
     */
    private interface ContactIdsQuery {
        String[] PROJECTION = {
                BaseColumns._ID,
                "contact_external_import_hashcode",
        };


        String SORT_ORDER = BaseColumns._ID;
        int _ID = 0;
        int CONTACT_EXTERNAL_IMPORT_HASHCODE = 1;
    }
}
