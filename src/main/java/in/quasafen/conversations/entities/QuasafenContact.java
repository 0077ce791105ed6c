/*
 * Models one chat contact and moves it between memory and the contacts content provider.
 * fromDatabase builds an instance in one of three ways. It first looks up the row for the jid,
 * then a row whose number matches the jid's local part, and otherwise makes a placeholder; a muc
 * lookup that finds no jid row gets a group placeholder instead. Setters change the in-memory
 * copy. buildContactData or insertContactDataAndUpdateId then turn it back into column values, and
 * they write the jid-related columns only when isExistingContact is false. getProfileImage is a
 * static helper that loads a stored avatar file or falls back to a generated picture.
 */
package in.quasafen.conversations.entities;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import in.quasafen.conversations.persistance.FileBackend;
import in.quasafen.conversations.utils.UIHelper;
import in.quasafen.provider.QuasafenContract;
import in.quasafen.utils.LogUtils;
import in.quasafen.utils.UIUtils;
import in.quasafen.utils.UserProfileUtils;

public class QuasafenContact {
    /**
     * Unset at -1; buildContactData then keeps the mapped default source type instead of writing
     * this value over contact_source_type.
     */
    int contactSource = -1;
    private static final String TAG = LogUtils.makeLogTag(QuasafenContact.class);
    /**
     * Fixed at construction; when false, both write methods add jid, is_quasafen_user,
     * contact_source_type, contact_state and gender, completing the row as a new user.
     */
    private final boolean isExistingContact;
    private String displayNameConcatQuasafenName;
    private String contactJid;
    private String avatar;
    private int unseenMessageCount;
    long lastMessageTimestamp;
    private String number;
    /**
     * Provider row id; a negative value makes buildContactData build an insert that includes the
     * number column, otherwise it builds an update of the row with this id.
     */
    private int id;
    private int onlineStateType;
    private String contactNickName;
    /**
     * Starts at -1; getContactState and both write methods read any value of zero or below as
     * MY_CONTACTS_FRIENDS, and such a value also lets a null nickname be defaulted from the jid.
     */
    private int contactState = -1;
    /**
     * Written as message_remote_id by both write methods.
     */
    String latestMarkableMessageId;
    private boolean muc = false;

    public String getDisplayNameConcatQuasafenName() {
        return displayNameConcatQuasafenName;
    }

    public int getContactState() {
        return (contactState <= 0) ?
                QuasafenContract.ContactStateType.MY_CONTACTS_FRIENDS : contactState;
    }

    public void setContactState(int contactState) {
        this.contactState = contactState;
    }

    public QuasafenContact(int id, String contactJid, String number, int unseenMessageCount, int onlineStateType,
                         boolean isExistingContact, String avatar, String contactNickName, int contactState, boolean isMuc,
                         String displayNameConcatQuasafenName, long lastMessageTimestamp) {
        this.id = id;
        this.contactJid = contactJid;
        this.isExistingContact = isExistingContact;
        this.unseenMessageCount = unseenMessageCount;
        this.displayNameConcatQuasafenName = displayNameConcatQuasafenName;
        this.number = number;
        this.onlineStateType = onlineStateType;
        this.avatar = avatar;
        this.contactNickName = contactNickName;
        this.contactState = contactState;
        this.muc = isMuc;
        this.lastMessageTimestamp = lastMessageTimestamp;
    }

    /**
     * Leaves id at 0, which buildContactData treats as an update rather than an insert, and marks
     * the contact existing so the jid-related columns are not written.
     */
    public QuasafenContact(String jid) {
        this.contactJid = jid;
        isExistingContact = true;
    }

    public long getLastMessageTimestamp() {
        return lastMessageTimestamp;
    }

    public void setLastMessageTimestamp(long lastMessageTimestamp) {
        this.lastMessageTimestamp = lastMessageTimestamp;
    }

    public int getContactSource() {
        return contactSource;
    }

    public void setContactSource(int contactSource) {
        this.contactSource = contactSource;
    }

    public int getId() {
        return id;
    }

    public boolean isExistingContact() {
        return isExistingContact;
    }

    /**
     * Replaces the text from the last "(" onward with the new nickname in parentheses, or appends
     * it when there is no "(": "Ann(bob)" becomes "Ann(carl)", "Ann" becomes "Ann(carl)", and an
     * empty value becomes "(carl)".
     */
    public void setContactNickName(String contactNickName) {
        this.contactNickName = contactNickName;
        if (!TextUtils.isEmpty(displayNameConcatQuasafenName)) {
            if (displayNameConcatQuasafenName.contains("(")) {
                displayNameConcatQuasafenName = displayNameConcatQuasafenName.substring(0, displayNameConcatQuasafenName.lastIndexOf("(")) +
                        "(" + this.contactNickName + ")";
            } else {
                displayNameConcatQuasafenName += "(" + this.contactNickName + ")";
            }
        } else {
            displayNameConcatQuasafenName = "(" + this.contactNickName + ")";
        }
    }

    public void setPresence(int onlineStateType) {
        this.onlineStateType = onlineStateType;
    }

    public void incrementUnseenMessageCount() {
        this.unseenMessageCount++;
    }

    public void setLatestMarkableMessageId(String remoteMessageId) {
        this.latestMarkableMessageId = remoteMessageId;

    }

    public QuasafenContact(String jid, String number, boolean isExistingContact, String displayNameConcatQuasafenName) {
        // Starts a contact with id -1 so it is inserted, with no unseen messages, offline, no
        // avatar or nickname, state -1 and the current time as its last message timestamp.
        this(-1, jid, number, 0, QuasafenContract.ContactOnlineStatus.OFFLINE, isExistingContact, null, null,
                -1, false, displayNameConcatQuasafenName, System.currentTimeMillis());
    }

    public String getContactNickName() {
        return contactNickName;
    }

    public static QuasafenContact fromDatabase(Context context, String jId, boolean muc) {
        QuasafenContact contact;
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor;
        // Limits the jid lookup to one row; only a cursor holding exactly one row is used below.
        Uri uri = QuasafenContract.addLimitParameter(QuasafenContract.Contacts.buildJIdUri(jId), "1");
        cursor = resolver.query(uri, QuasafenContactsQuery.PROJECTION, null, null, null);
        if (cursor != null && cursor.getCount() == 1) {
            LogUtils.LOGD(TAG, "found jid contact");
            cursor.moveToFirst();
            // A jid hit is treated as an existing contact, so its stored unseen count, online
            // state, avatar, nickname and state are kept.
            contact = new QuasafenContact(cursor.getInt(QuasafenContactsQuery.ID),
                    jId, cursor.getString(QuasafenContactsQuery.NUMBER), cursor.getInt(QuasafenContactsQuery.UNSEEN_MSG_COUNT),
                    cursor.getInt(QuasafenContactsQuery.ONLINE_STATE_TYPE), true, cursor.getString(QuasafenContactsQuery.AVATAR),
                    cursor.getString(QuasafenContactsQuery.QUASAFEN_NAME), cursor.getInt(QuasafenContactsQuery.CONTACT_STATE),
                    muc, UIUtils.removeHashFromDisplayName(cursor.getString(QuasafenContactsQuery.DISPLAY_NAME_CONCAT_QUASAFEN_NAME)),
                    cursor.getLong(QuasafenContactsQuery.LAST_MESSAGE_TIMESTAMP));
            cursor.close();
        } else {
            if (cursor != null)
                cursor.close();
            if (muc) {
                // A group with no row gets a placeholder with id -1, so a later write inserts it.
                contact = new QuasafenContact(-1, jId, null,
                        0, 0, false, null, "New Group", QuasafenContract.ContactStateType.MY_CONTACTS_GROUP,
                        true, "(New Group)", System.currentTimeMillis());
            } else {
                // Takes the local part and drops its first two characters, so "ab1234@host" gives
                // "1234"; the local part must have at least two characters.
                final String localPart = jId.split("@")[0];
                final String number = localPart.substring(2);
                LogUtils.LOGD(TAG, "number trim:" + number);
                // Falls back to a substring match on the number column; for example the argument
                // "%1234%" matches any number containing 1234.
                cursor = resolver.query(QuasafenContract.addLimitParameter(QuasafenContract.Contacts.CONTENT_URI, "1"),
                        QuasafenContactsQuery.PROJECTION, QuasafenContactsQuery.SELECTION,
                        new String[]{"%" + number + "%"}, null);
                if (cursor != null && cursor.getCount() == 1) {
                    LogUtils.LOGD(TAG, "found number contact");
                    cursor.moveToFirst();
                    // Keeps the matched row id but marks the contact not existing, so the next
                    // buildContactData updates that row and fills in jid and the other new-user
                    // columns; the unseen count and online state start fresh.
                    contact = new QuasafenContact(cursor.getInt(QuasafenContactsQuery.ID),
                            jId, cursor.getString(QuasafenContactsQuery.NUMBER), 0,
                            QuasafenContract.ContactOnlineStatus.OFFLINE, false, null, null, -1,
                            false, UIUtils.removeHashFromDisplayName(cursor.getString(QuasafenContactsQuery.DISPLAY_NAME_CONCAT_QUASAFEN_NAME)),
                            cursor.getLong(QuasafenContactsQuery.LAST_MESSAGE_TIMESTAMP));
                    cursor.close();
                } else {
                    if (cursor != null)
                        cursor.close();
                    LogUtils.LOGD(TAG, "no contact found ");
                    // When neither lookup matches, the contact gets id -1, so it is inserted with
                    // the trimmed number as its number.
                    contact = new QuasafenContact(jId, number, false, "(QuasafenUser)");
                }
            }

        }
        return contact;
    }

    /**
     * Each index constant must equal the position of its column in PROJECTION, because the cursor
     * is read by index.
     */
    interface QuasafenContactsQuery {
        String[] PROJECTION = new String[]{"_id",
                "unseen_msg_count",
                "number",
                "is_online",
                "avatar",
                "quasafen_name",
                "contact_state",
                "display_name_concat_quasafen_name",
                "last_message_timestamp"
        };

        String SELECTION = "number LIKE ? ";

        int ID = 0;
        int UNSEEN_MSG_COUNT = 1;
        int NUMBER = 2;
        int ONLINE_STATE_TYPE = 3;
        int AVATAR = 4;
        int QUASAFEN_NAME = 5;
        int CONTACT_STATE = 6;
        int DISPLAY_NAME_CONCAT_QUASAFEN_NAME = 7;
        int LAST_MESSAGE_TIMESTAMP = 8;

    }


    /**
     * Builds one provider operation without touching the resolver, so callers can batch several
     * contacts; throws when the jid is empty or lacks "@".
     */
    public ContentProviderOperation buildContactData() throws Exception {
        if (TextUtils.isEmpty(contactJid)) {
            throw new Exception("jid is null");
        }
        if (!contactJid.contains("@")) {
            throw new Exception("jid is null invalid");
        }
        final ContentProviderOperation.Builder builder;
        if (id < 0) {
            final Uri insertContactsUri =
                    QuasafenContract.addCallerIsSyncAdapterParameter(QuasafenContract.Contacts.CONTENT_URI);
            builder = ContentProviderOperation.newInsert(insertContactsUri);
            builder.withValue("number", number);

        } else {

            final Uri thisContactIdUri = QuasafenContract.addCallerIsSyncAdapterParameter(
                    QuasafenContract.Contacts.buildBaseColumnContactUri(id));
            builder = ContentProviderOperation.newUpdate(thisContactIdUri);

        }
        // Defaults a missing nickname to the jid's local part, so "1234@host" gives "1234"; this
        // also sets the field, so later calls see the same value.
        if (contactNickName == null && contactState <= 0) {
            contactNickName = contactJid.split("@", 2)[0];
        }
        builder.withValue("quasafen_name", contactNickName);
        // For a new contact, an unset source or MY_CONTACT maps to MY_CONTACT, and any other
        // source maps to SOULMATE_MTF_CONTACT.
        if (!this.isExistingContact()) {
            builder.withValue("jid", contactJid)
                    .withValue("is_quasafen_user", QuasafenContract.ContactIsQuasafenUser.YES)
                    .withValue("contact_source_type",
                            (contactSource == -1 || contactSource == QuasafenContract.ContactSourceType.MY_CONTACT) ?
                                    QuasafenContract.ContactSourceType.MY_CONTACT : QuasafenContract.ContactSourceType.SOULMATE_MTF_CONTACT)
                    .withValue("contact_state", contactState <= 0 ?
                            QuasafenContract.ContactStateType.MY_CONTACTS_FRIENDS : contactState)
                    .withValue("gender", UserProfileUtils.GENDER_NOT_DEFINED);
        }
        builder.withValue("unseen_msg_count", this.unseenMessageCount)
                .withValue("message_remote_id", this.latestMarkableMessageId)
                .withValue("avatar", this.avatar)
                .withValue("is_online",
                        this.onlineStateType)
                .withValue("last_message_timestamp",
                        this.lastMessageTimestamp);
        // A later withValue for the same column replaces the earlier one, so any source that has
        // been set is written as is, over the mapping above.
        if (contactSource != -1) {
            builder.withValue("contact_source_type", contactSource);
        }
        return builder.build();
    }

    /**
     * Inserts a row through the resolver right away, whatever the id, and reads the new id from
     * the last path segment of the returned uri; for example ".../42" sets id to 42, so later
     * buildContactData calls update that row.
     */
    public int insertContactDataAndUpdateId(ContentResolver resolver) {
        ContentValues cv = new ContentValues();
        if (id < 0) {
            cv.put("number", number);
        }
        if (contactNickName == null && contactState <= 0) {
            contactNickName = contactJid.split("@", 2)[0];
        }
        cv.put("quasafen_name", contactNickName);
        if (!this.isExistingContact()) {
            cv.put("jid", contactJid);
            cv.put("is_quasafen_user", QuasafenContract.ContactIsQuasafenUser.YES);
            // Unlike buildContactData, this method always writes MY_CONTACT as the source type for
            // a new contact.
            cv.put("contact_source_type", QuasafenContract.ContactSourceType.MY_CONTACT);
            cv.put("contact_state", (contactState <= 0) ?
                    QuasafenContract.ContactStateType.MY_CONTACTS_FRIENDS : contactState);
            cv.put("gender", UserProfileUtils.GENDER_NOT_DEFINED);
        }
        cv.put("unseen_msg_count", this.unseenMessageCount);
        cv.put("message_remote_id", this.latestMarkableMessageId);
        cv.put("avatar", this.avatar);
        cv.put("is_online",
                this.onlineStateType);
        final Uri insertContactsUri =
                QuasafenContract.addCallerIsSyncAdapterParameter(QuasafenContract.Contacts.CONTENT_URI);
        Uri uri = resolver.insert(insertContactsUri, cv);
        LogUtils.LOGD(TAG, "insert return uri:" + uri + " getLastPathSegment:" + uri.getLastPathSegment());
        id = Integer.valueOf(uri.getLastPathSegment());
        return id;
    }

    public String getJid() {
        return this.contactJid;
    }

    public String getAvatar() {
        return avatar;
    }

    public int getNotificationCount() {
        return this.unseenMessageCount;
    }

    /**
     * Returns true only when the filename differs from the stored one, so callers can skip saving
     * an unchanged avatar; a null filename over a null avatar still counts as a change.
     */
    public boolean setAvatar(String filename) {
        if (this.avatar != null && this.avatar.equals(filename)) {
            return false;
        } else {
            this.avatar = filename;
            return true;
        }
    }

    /**
     * Tries the avatar file first and falls back to a generated picture when the path is empty or
     * the file yields no bitmap.
     */
    public static Bitmap getProfileImage(String displayName, String avatarPath, int profilePicSize, Context context) {
        Bitmap avatar = null;

        String avatarName = "?";
        if (displayName != null) {
            // Keeps only letters, digits, underscore and hyphen, so "Ann Lee!" becomes "AnnLee"; a
            // null name gives "?".
            avatarName = displayName.replaceAll("[^a-zA-Z0-9_-]", "");
        }
        if (!TextUtils.isEmpty(avatarPath)) {
            avatar = FileBackend.getAvatar(avatarPath, profilePicSize, context);
            if (avatar == null) {
                avatar = UIHelper.getContactPicture(avatarName, profilePicSize, context, false);
            }
        } else {
            avatar = UIHelper.getContactPicture(avatarName, profilePicSize, context, false);
        }
        return avatar;
    }
}
