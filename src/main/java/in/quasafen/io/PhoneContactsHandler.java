package in.quasafen.io;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import in.quasafen.io.model.PhoneContacts;
import in.quasafen.provider.QuasafenContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import static in.quasafen.provider.QuasafenContract.addCallerIsSyncAdapterParameter;
import static in.quasafen.utils.LogUtils.LOGD;
import static in.quasafen.utils.LogUtils.LOGE;
import static in.quasafen.utils.LogUtils.LOGV;
import static in.quasafen.utils.LogUtils.makeLogTag;
import static in.quasafen.utils.Utils.mobileIsValid;

/**
 * Collects phone contact rows in process, then turns them into insert, update and soft-delete
 * operations on QuasafenContract.Contacts. Call process first, because makeContentProviderOperations
 * clears the collected rows.
 */
public class PhoneContactsHandler {

    private static final String TAG = makeLogTag(PhoneContactsHandler.class);
    /**
     * Static, so every handler shares it; constructing a new handler replaces the context that all
     * of them use.
     */
    protected static Context mContext;
    private ArrayList<PhoneContacts> mRawContacts = new ArrayList<PhoneContacts>();

    public PhoneContactsHandler(Context context) {
        mContext = context;
    }

    /**
     * Expects column 0 as raw contact id and column 1 as number; columns 2 to 6 go to
     * PhoneContacts as they stand. The cursor is closed even when it has no rows. Rows add to
     * earlier ones until the list is cleared.
     */
    public void process(Cursor managedCursor) {
        HashSet<String> addedNumbers;
        String phNumber;
        if (managedCursor != null && managedCursor.getCount() >= 1) {

            LOGD(TAG, "process cursor ensuring capacity");
            mRawContacts.ensureCapacity(managedCursor.getCount());
            LOGD(TAG, "process cursor length:" + managedCursor.getCount());
            // Resets to before the first row, so the loop starts at row 0 even if the cursor was
            // already moved.
            managedCursor.moveToPosition(-1);

            addedNumbers = new HashSet<String>();

            while (managedCursor.moveToNext()) {
                phNumber = managedCursor.getString(1);
                phNumber = phNumber.replaceAll("[^0-9]+", "");
                // Numbers with fewer than 10 digits are dropped. "+91 (12345) 67890" becomes
                // "911234567890", is cut to "1234567890" and stored as "911234567890".
                if (phNumber.length() > 9) {
                    LOGD(TAG, "process number:" + phNumber);
                    // keep only the last 10 digits and prefix the country code
                    if (phNumber.length() > 10) {
                        int startIndex = phNumber.length() - 10;
                        int endIndex = phNumber.length();
                        phNumber = phNumber.substring(startIndex, endIndex);
                    }
                    phNumber = "91" + phNumber;

                    // Dedupes on the normalised number: the first row wins and later rows with the
                    // same number are skipped, even when they belong to another contact.
                    if (!addedNumbers.contains(phNumber)) {
                        if (mobileIsValid(phNumber)) {
                            //make phoneContacts
                            PhoneContacts phoneContacts = new PhoneContacts(
                                    managedCursor.getInt(0),
                                    phNumber,
                                    managedCursor.getInt(2),
                                    managedCursor.getString(3),
                                    managedCursor.getInt(4),
                                    managedCursor.getString(5),
                                    managedCursor.getInt(6));
                            //add in hashcode map
                            addedNumbers.add(phNumber);
                            //add in rawcontacts
                            mRawContacts.add(phoneContacts);
                        }
                    }
                    // Logs the list size, not the set size.
                    LOGD(TAG, "process hashmap size:" + mRawContacts.size());
                }
            }
        }
        if (managedCursor != null) {
            managedCursor.close();
        }
        LOGD(TAG, "process done total hashmap size:" + mRawContacts.size());
    }

    /**
     * Using a content provider, build the necessary operations for adding new contacts and
     * updating existing contacts. Every time there is a new or updated contact, a new
     * content provider operation will be added to the given list. We use a hashcode to
     * make sure we don't update contacts that don't need updating.
     */
    public void makeContentProviderOperations(
            ArrayList<ContentProviderOperation> list) {
        // Build hash map of locally-stored contacts so we can determine quickly if a contact is
        // new, updated, or unchanged.
        HashMap<Integer, String> phoneContactsHashcodes = loadPhoneContactsHashcodes();
        // Maps number to _id for stored rows whose raw_contact_id is null.
        HashMap<String, Integer> phoneNullRawContactsNumber = loadPhoneNullRawContactsNumber();
        // Never reassigned, so new contacts always take the insert path in buildContact.
        int id = -1;

        HashSet<Integer> contactsToKeep = new HashSet<Integer>();

        // We consider the data to be "incremental" if there is "previous" content in
        // the contacts table (hashcodes are non-empty). When incremental, we only
        // update contacts that have been modified and soft-delete the ones that are gone.
        boolean isIncremental = phoneContactsHashcodes != null && phoneContactsHashcodes.size() > 0;
        boolean isPhoneContactsNullPresent = phoneNullRawContactsNumber != null && phoneNullRawContactsNumber.size() > 0;

        if (isIncremental) {
            LOGD(TAG, "Doing incremental update for videos.");
        } else {
            LOGD(TAG, "Doing FULL (non incremental) update for videos. Not Deleting Table");
        }

        int updatedContacts = 0;
        for (PhoneContacts phoneContacts : mRawContacts) {
            String hashcode = phoneContacts.getImportHashcode();
            // Every current id is kept, unchanged ones included, so the soft-delete pass leaves
            // them alone.
            contactsToKeep.add(phoneContacts.phoneContactsId);
            //existing contacts
            if (isIncremental &&
                    phoneContactsHashcodes.containsKey(phoneContacts.phoneContactsId) &&
                    phoneContactsHashcodes.get(phoneContacts.phoneContactsId).equals(hashcode)) {
                // Contact has not changed, so we don't need to update it
                continue;
            }
            // Counts both inserts and updates.
            ++updatedContacts;
            // An update only when this phone number row is already stored; otherwise a new row.
            boolean update = isIncremental && phoneContactsHashcodes.containsKey(phoneContacts.phoneContactsId);
            if (isPhoneContactsNullPresent && !update && !phoneNullRawContactsNumber.containsKey(phoneContacts.phoneNumber)) {
                LOGD(TAG,"id found to update previous contact,id:"+id);
            }
            buildContact(update, phoneContacts, list, id);
        }

        int deletedUniqueContacts = 0;
        // Only incremental runs soft-delete; a full run removes nothing.
        if (isIncremental) {
            // Find all the local contacts that are no longer present on the phone;
            // these should be soft-deleted locally
            for (int phoneContactsId : phoneContactsHashcodes.keySet()) {
                if (!contactsToKeep.contains(phoneContactsId)) {
                    buildSoftDeleteOperation(phoneContactsId, list);
                    ++deletedUniqueContacts;

                }
            }
        }

        LOGD(TAG, "Contacts: " + (isIncremental ? "INCREMENTAL" : "FULL") + " update. " +
                updatedContacts + " to update, "
                + deletedUniqueContacts + " to delete. New total: " + mRawContacts.size());

        // After clearing, a second call without process builds no inserts or updates and, when
        // incremental, soft-deletes every stored contact.
        mRawContacts.clear();
    }

    /**
     * Build and add the operations to {@code batch} to insert or update a contact.
     *
     * @param phoneContacts Phone contacts information
     * @param batch       The in-progress batch of ContentProviderOperations.
     */
    private void buildContact(boolean update, final PhoneContacts phoneContacts,
                              ArrayList<ContentProviderOperation> batch, int id) {
        // Every URI is marked as a sync-adapter call.
        Uri contactUri = addCallerIsSyncAdapterParameter(QuasafenContract.Contacts.CONTENT_URI);
        Uri rawContactUri = addCallerIsSyncAdapterParameter(QuasafenContract.Contacts.buildRawContactUri(phoneContacts.rawContactsId));
        // Built even when id is -1, where it goes unused.
        Uri updateContactUri = addCallerIsSyncAdapterParameter(QuasafenContract.Contacts.buildBaseColumnContactUri(id));

        ContentProviderOperation.Builder builder = null;
        if (!update) {
            if (id == -1) {
                builder =
                        ContentProviderOperation.newInsert(contactUri);
            }else{
                builder =
                        ContentProviderOperation.newUpdate(updateContactUri);
            }
        } else {
            LOGD(TAG, "Update operation uri:" + rawContactUri);
            builder =
                    ContentProviderOperation.newUpdate(rawContactUri).withSelection("phone_contact_id=?",
                            new String[]{String.valueOf(phoneContacts.phoneContactsId)});
        }
        // The stored import hashcode is what the next run compares against to skip unchanged
        // contacts.
        batch.add(builder
                        .withValue("raw_contact_id", phoneContacts.rawContactsId)
                        .withValue("number", phoneContacts.phoneNumber)
                        .withValue("display_name", phoneContacts.displayName.trim())
                        .withValue("phone_contact_id", phoneContacts.phoneContactsId)
                        .withValue("phone_type", phoneContacts.phoneType)
                        .withValue("phone_label", phoneContacts.phoneLabel)
                        .withValue("contact_data_version", phoneContacts.phoneContactsDataVersion)
                        .withValue("contact_source_type", QuasafenContract.ContactSourceType.MY_CONTACT)
                        .withValue("contact_internal_import_hashcode", phoneContacts.getImportHashcode())
                        .build()
        );
    }

    /**
     * Build and add the operation to {@code batch} that soft-deletes a contact by
     * clearing its imported fields.
     *
     * @param id        The phone contact id (the phone's number row) of the contact to soft-delete.
     * @param batch     The in-progress batch of ContentProviderOperations.
     */
    private void buildSoftDeleteOperation(final int id, ArrayList<ContentProviderOperation> batch) {

        // Keyed by phone contact id. Clearing raw_contact_id moves the row out of
        // ContactHashcodeQuery and into ContactNullRawContactsQuery.
        Uri deleteUri = addCallerIsSyncAdapterParameter(QuasafenContract.Contacts.CONTENT_URI);
        LOGD(TAG, "Delete operation uri:" + deleteUri + " phone contact id:" + id);
        batch.add(ContentProviderOperation.newUpdate(deleteUri)
                        .withSelection("phone_contact_id=?", new String[]{String.valueOf(id)})
                        .withValue("raw_contact_id", null)
                        .withValue("number", null)
                        .withValue("display_name", null)
                        .withValue("phone_contact_id", null)
                        .withValue("phone_type", null)
                        .withValue("phone_label", null)
                        .withValue("contact_data_version", null)
                        .withValue("contact_source_type", null)
                        .withValue("contact_internal_import_hashcode", "")
                        .build()
        );
    }

    /**
     * Returns a Map where the key is the phone contact id (one per number row) and the value is
     * the import hashcode.
     */
   private HashMap<Integer, String> loadPhoneContactsHashcodes() {
        Uri uri = addCallerIsSyncAdapterParameter(QuasafenContract.Contacts.CONTENT_URI);

        LOGV(TAG, "uri=" + uri +
                " proj=" + Arrays.toString(ContactHashcodeQuery.PROJECTION) +
                " selection" + ContactHashcodeQuery.SELECTION + "Sort Order:" + ContactHashcodeQuery.SORT_ORDER + ")");

        Cursor c = mContext.getContentResolver().query(uri, ContactHashcodeQuery.PROJECTION, ContactHashcodeQuery.SELECTION, null, ContactHashcodeQuery.SORT_ORDER);

        // A null cursor and an empty result both give null; the caller treats null like empty, so
        // an empty table leads to a full run.
        if (c == null) {
            LOGE(TAG, "Error querying video hashcodes (got null cursor)");
            return null;
        } else if (c.getCount() < 1) {
            LOGE(TAG, "Error querying video hashcodes (no records returned)");
            c.close();
            return null;
        }

        HashMap<Integer, String> hashtable = new HashMap<Integer, String>();
        while (c.moveToNext()) {
            int phoneContactId = c.getInt(ContactHashcodeQuery.PHONE_CONTACT_ID);
            String hashcode = c.getString(ContactHashcodeQuery.CONTACT_INTERNAL_IMPORT_HASHCODE);
            // Null hashcodes are stored as empty strings so the caller's equals() never runs on
            // null.
            hashtable.put(phoneContactId, hashcode != null ? hashcode : "");
        }
        c.close();

        return hashtable;
    }


    private HashMap<String, Integer> loadPhoneNullRawContactsNumber() {
        Uri uri = QuasafenContract.addCallerIsSyncAdapterParameterWithDistinct(QuasafenContract.Contacts.CONTENT_URI);

        LOGV(TAG, "uri=" + uri +
                " proj=" + Arrays.toString(ContactNullRawContactsQuery.PROJECTION) +
                " selection" + ContactNullRawContactsQuery.SELECTION + "Sort Order:" + ContactNullRawContactsQuery.SORT_ORDER + ")");

        Cursor c = mContext.getContentResolver().query(uri, ContactNullRawContactsQuery.PROJECTION, ContactNullRawContactsQuery.SELECTION, null, ContactNullRawContactsQuery.SORT_ORDER);

        if (c == null) {
            LOGE(TAG, "Error querying number contacts (got null cursor)");
            return null;
        } else if (c.getCount() < 1) {
            LOGE(TAG, "Error querying number contacts  (no records returned)");
            c.close();
            return null;
        }

        HashMap<String, Integer> hashtable = new HashMap<String, Integer>();
        while (c.moveToNext()) {
            int contactId = c.getInt(ContactNullRawContactsQuery._ID);
            String number = c.getString(ContactNullRawContactsQuery.NUMBER);
            // A null number is keyed as an empty string. With duplicate numbers the last row wins,
            // which is the highest _id given the sort order.
            hashtable.put(number != null ? number : "", contactId);
        }
        c.close();

        return hashtable;
    }

    /**
     * The index constants must follow the PROJECTION order.
     */
    private interface ContactHashcodeQuery {
        String[] PROJECTION = {
                "raw_contact_id",
                "contact_internal_import_hashcode",
                "phone_contact_id",
        };

        int RAW_CONTACT_ID = 0;
        int CONTACT_INTERNAL_IMPORT_HASHCODE = 1;
        int PHONE_CONTACT_ID = 2;

        /**
         * Only rows still linked to a phone raw contact.
         */
        String SELECTION = "raw_contact_id IS NOT NULL";
        String SORT_ORDER = "raw_contact_id";
    }

    /**
     * Rows no longer linked to a phone raw contact, such as soft-deleted ones.
     */
    private interface ContactNullRawContactsQuery {
        String[] PROJECTION = {
                "number",
                "_id",
        };

        int NUMBER = 0;
        int _ID = 1;

        String SELECTION = "raw_contact_id IS NULL";
        String SORT_ORDER = "_id";
    }
}
