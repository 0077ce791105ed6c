/*
 * Holds one chat message and moves it between memory and the messages content provider. Every
 * constructor funnels into the 18-argument one, which fills in the defaults the shorter ones leave
 * out and derives isMtfMessage from contactType. Rows are read back by opening a cursor with
 * getCursorFromQuery or getCursorFromQueryForId, whose shared PROJECTION fixes the column order
 * that fromCursor reads by index. Writes go either through buildMessageData, which yields a batch
 * operation that inserts when id is below 1 and otherwise updates only remote id and status, or
 * through commitToDb, which inserts a row at once.
 */
package in.quasafen.conversations.entities;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import in.quasafen.provider.QuasafenContract;
import in.quasafen.utils.LogUtils;

public class QuasafenMessage extends AbstractMessage {

    public static final String IMAGE_MESSAGE = "Image:";
    public static final String FILE_MESSAGE = "File:";
    public static final String AUDIO_MESSAGE = "Audio:";
    public static final String VIDEO_MESSAGE = "Video:";
    public static final String VOICE_MESSAGE = "Voice message";

    /**
     * Added a new member
     */
    public static final String EXTRA_TYPE_ADD_GROUP = "addmember";
    /**
     * A member left the group
     */
    public static final String EXTRA_TYPE_LEFT_GROUP = "left";
    /**
     * A member has been made admin
     */
    public static final String EXTRA_TYPE_ADMIN_GROUP = "admin";

    private static final String TAG = LogUtils.makeLogTag(QuasafenMessage.class);

    public String getExtraTypeData() {
        return extraTypeData;
    }

    public void setExtraTypeData(String extraTypeData) {
        this.extraTypeData = extraTypeData;
    }

    public String getExtraData() {
        return extraData;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    /**
     * Row id; the short constructors set -1, and buildMessageData treats any value below 1 as a
     * row not yet stored, so it inserts instead of updating.
     */
    private int id;
    protected String fromJId;
    protected String remoteMsgId = null;
    protected String messageData;
    protected long timeSent;
    protected int status;
    /**
     * Fixed at construction; getMessageData returns the body only when this equals TYPE_TEXT, and
     * both insert paths store it as quasafen_type.
     */
    protected final int type;
    // Extra Messages fields
    protected String extraTypeData;
    protected String extraData;
    /**
     * Package-visible like the media fields below; stored as needs_push by both insert paths and
     * left alone by the update path.
     */
    int needsPush;
    String mediaMimeType;
    long mediaSize;
    String mediaName;
    /**
     * Stored in the resource column only by commitToDb; the insert built by buildMessageData
     * leaves it out.
     */
    String resourcePath;
    int mediaDuration;
    /**
     * Thumbnail bytes, kept in the raw_data blob column and read back with getBlob.
     */
    byte[] thumbnailData;
    String mediaHash;
    String mediaUrl;
    /**
     * Derived once in the full constructor: true only when contactType equals MY_CONTACTS_MTF.
     */
    final boolean isMtfMessage;
    String mMtfSoulmateJid;
    /**
     * Kept as given whatever its value; neither write path stores it, so a value read through
     * fromCursor reflects only the row's existing contact_state.
     */
    int mContactType;

    /**
     * Target of every other constructor; assigns each argument as given with no checks, so nulls
     * and zeros pass straight into the fields and later into the stored row.
     */
    public QuasafenMessage(int id, String from, long timeSent,
                         String messageData, int status,
                         String remoteMsgId, int needsPush,
                         String mimeType, int type, long mediaSize, String mediaName,
                         int mediaDuration, String resource, byte[] thumbnailData,
                         String mediaHash, String mediaUrl, String soulmateJid, int contactType) {
        this.id = id;
        this.fromJId = from;
        this.messageData = messageData;
        this.timeSent = timeSent;
        this.remoteMsgId = remoteMsgId;
        this.status = status;
        this.needsPush = needsPush;
        mediaMimeType = mimeType;
        this.type = type;
        this.mediaSize = mediaSize;
        this.mediaName = mediaName;
        resourcePath = resource;
        this.mediaDuration = mediaDuration;
        this.thumbnailData = thumbnailData;
        this.mediaHash = mediaHash;
        this.mediaUrl = mediaUrl;
        this.isMtfMessage = (contactType == QuasafenContract.ContactStateType.MY_CONTACTS_MTF);
        this.mMtfSoulmateJid = soulmateJid;
        mContactType = contactType;
        // Debug log joins contactType, sender, MTF flag, body and soulmate jid with no separators
        // between them.
        LogUtils.LOGD(TAG, contactType + from + isMtfMessage + messageData + soulmateJid);
    }

    public boolean isMtfMessage() {
        return isMtfMessage;
    }

    public int getContactType() {
        return mContactType;
    }

    public String getMtfSoulmateJid() {
        return mMtfSoulmateJid;
    }

    public byte[] getThumbnailData() {
        return thumbnailData;
    }

    public int getMediaDuration() {
        return mediaDuration;
    }

    public String getMediaHash() {
        return mediaHash;
    }

    public String getMediaName() {
        return mediaName;
    }

    public long getMediaSize() {
        return mediaSize;
    }

    public String getMediaMimeType() {
        return mediaMimeType;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    /**
     * Status without an id
     * @param from
     * @param messageData
     * @param status
     * @param type
     */
    public QuasafenMessage(String from, String messageData, int status, int type) {
        // Goes through the 9-argument constructor with timeSent 0, no remote id, no soulmate jid
        // and contactType 0; that one in turn zeroes needsPush and every media field.
        this(-1, from, 0, messageData, status, null, type, null,
                0);
    }

    /**
     * needsPush is set to 4
     * @param from
     * @param mediaUrl
     * @param mediaHash
     * @param mimeType
     * @param mediaDuration
     * @param mediaSize
     * @param status
     * @param type
     * @param thumbnailData
     */
    public QuasafenMessage(String from, int type, String mediaUrl, String mediaHash, int mediaDuration,
                         String mimeType, long mediaSize, int status,
                         int contactType, byte[] thumbnailData, String mediaName) {
        // Outgoing media shape: no body, no remote id, no resource or soulmate jid, timeSent 0
        // until setTime is called, and needsPush fixed to TYPE_WAITING.
        this(-1, from, 0, null,
                status, null, QuasafenContract.MessagePushType.TYPE_WAITING, mimeType, type,
                mediaSize, mediaName, mediaDuration, null, thumbnailData,
                mediaHash, mediaUrl, null, contactType);
    }

    public int getStatus() {
        return status;
    }

    /**
     * Id is set to '-1'
     *
     * @param timeSent
     * @param status
     * @param needsPush
     * @param mimeType
     * @param type
     * @param mediaSize
     * @param mediaName
     * @param mediaDuration
     * @param resource
     * @param thumbnailData
     */
    public QuasafenMessage(String from, long timeSent, int status, int needsPush,
                         String mimeType, int type, long mediaSize, String mediaName,
                         int mediaDuration, String resource, byte[] thumbnailData,
                         String mediaHash, String soulmateJid, int contactType) {
        // Unlike the other short constructors, remote id starts as an empty string rather than
        // null, while the body and mediaUrl are null.
        this(-1, from, timeSent, null, status, "", needsPush,
                mimeType, type, mediaSize, mediaName, mediaDuration, resource, thumbnailData, mediaHash,
                null, soulmateJid, contactType);
    }

    /**
     * @param id
     * @param fromJID
     * @param timeSent
     * @param messageData
     * @param status
     * @param remoteMsgId
     * @param type
     */
    public QuasafenMessage(int id, String fromJID, long timeSent, String messageData,
                         int status, String remoteMsgId, int type, String soulmateJid, int contactType) {
        // Text-style shape: needsPush 0 and every media field null or 0, keeping id and remote id
        // exactly as passed.
        this(id, fromJID, timeSent, messageData, status, remoteMsgId, 0, null, type, 0, null, 0, null, null, null, null, soulmateJid, contactType);
    }

    /**
     * Remote message id is set to null
     * @param fromJID
     * @param timeSent
     * @param messageData
     * @param status
     * @param type
     */
    public QuasafenMessage(String fromJID, long timeSent, String messageData, int status, int type) {
        // Same as the next constructor with soulmateJid null; both give id -1 and contactType 0.
        this(-1, fromJID, timeSent, messageData, status, null, type, null,
                0);
    }


    public QuasafenMessage(String fromJID, long timeSent, String messageData, int status, int type, String soulmateJid) {
        this(-1, fromJID, timeSent, messageData, status, null, type, soulmateJid,
                0);
    }

    /**
     * Returns the sender jid, the value read from and written to the jid column.
     */
    public String getContactJId() {
        return fromJId;
    }

    /**
     * The status-only and media constructors leave timeSent at 0; this is the only way to change
     * it before a write.
     */
    public void setTime(long stamp) {
        timeSent = stamp;
    }

    public int getType() {
        return type;
    }
    public long getTimeSent() {
        return timeSent;
    }

    public String getRemoteMsgId() {
        return remoteMsgId;
    }

    /**
     * A changed remote id reaches an existing row through the update branch of buildMessageData,
     * which writes only this and status.
     */
    public void setRemoteMsgId(String id) {
        remoteMsgId = id;
    }

    public String getBody() {
        return messageData;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Column indices come from QuasafenMessageQuery, so the cursor must have been opened with its
     * PROJECTION, as getCursorFromQuery and getCursorFromQueryForId do. The stored contact_state
     * becomes contactType, which decides isMtfMessage.
     */
    public static QuasafenMessage fromCursor(Cursor cursor) {
        // Each getter takes the index constant of its column, while the argument order follows the
        // full constructor; for example index 3 (message_timestamp) feeds the third argument,
        // timeSent, and index 13 (raw_data) becomes thumbnailData.
        return new QuasafenMessage(cursor.getInt(QuasafenMessageQuery._ID), cursor.getString(QuasafenMessageQuery.JID),
                cursor.getLong(QuasafenMessageQuery.MESSAGE_TIMESTAMP), cursor.getString(QuasafenMessageQuery.MESSAGE_DATA),
                cursor.getInt(QuasafenMessageQuery.STATUS), cursor.getString(QuasafenMessageQuery.MESSAGE_REMOTE_ID),
                cursor.getInt(QuasafenMessageQuery.NEEDS_PUSH), cursor.getString(QuasafenMessageQuery.MEDIA_MIME_TYPE),
                cursor.getInt(QuasafenMessageQuery.QUASAFEN_TYPE), cursor.getLong(QuasafenMessageQuery.MEDIA_SIZE),
                cursor.getString(QuasafenMessageQuery.MEDIA_NAME), cursor.getInt(QuasafenMessageQuery.MEDIA_DURATION),
                cursor.getString(QuasafenMessageQuery.RESOURCE), cursor.getBlob(QuasafenMessageQuery.RAW_DATA),
                cursor.getString(QuasafenMessageQuery.MEDIA_HASH), cursor.getString(QuasafenMessageQuery.MEDIA_URL),
                cursor.getString(QuasafenMessageQuery.MTF_SOULMATE_JID), cursor.getInt(QuasafenMessageQuery.CONTACT_STATE));
    }

    /**
     * A null conversationJid selects every message with the given status, otherwise the jid-scoped
     * URI narrows it to one conversation. No selection or sort order is passed, so filtering and
     * order come from the URI and provider; the caller owns the returned cursor and must close it,
     * and ContentResolver.query may return null.
     */
    public static Cursor getCursorFromQuery(ContentResolver resolver, int deliveryStatus, String conversationJid) {
        return (conversationJid == null) ? resolver.query(QuasafenContract.Messages.buildMessagesQueryStatusUri(deliveryStatus),
                QuasafenMessageQuery.PROJECTION, null, null, null) :
                resolver.query(QuasafenContract.Messages.buildMessagesQueryStatusWithJidUri(deliveryStatus, conversationJid),
                        QuasafenMessageQuery.PROJECTION, null, null, null);
    }

    /**
     * Single-row lookup by local id, using the same projection so fromCursor can read the result.
     */
    public static Cursor getCursorFromQueryForId(ContentResolver resolver, int messageId) {
        return resolver.query(QuasafenContract.Messages.buildMessageIdUri(messageId), QuasafenMessageQuery.PROJECTION, null, null, null);
    }

    /**
     * Index constants mirror PROJECTION positions one for one; adding, removing or reordering a
     * column requires changing both together, or fromCursor reads the wrong column, e.g.
     * CONTACT_STATE 14 must stay the position of contact_state.
     */
    private interface QuasafenMessageQuery {
        int TOKEN = 200;

        String[] PROJECTION = {"_id",
            "jid",
            "message_data",
            "message_timestamp",
            "message_remote_id",
            "status",
            "quasafen_type",
            "needs_push",
            "media_mime_type",
            "media_size",
            "media_name",
            "resource",
            "media_duration",
            "raw_data",
            "contact_state",
            "mtf_soulmate_jid",
            "media_hash",
            "media_url"};

        int _ID = 0;
        int JID = 1;
        int MESSAGE_DATA = 2;
        int MESSAGE_TIMESTAMP = 3;
        int MESSAGE_REMOTE_ID = 4;
        int STATUS = 5;
        int QUASAFEN_TYPE = 6;
        int NEEDS_PUSH = 7;
        int MEDIA_MIME_TYPE = 8;
        int MEDIA_SIZE = 9;
        int MEDIA_NAME = 10;
        int RESOURCE = 11;
        int MEDIA_DURATION = 12;
        int RAW_DATA = 13;
        int CONTACT_STATE = 14;
        int MTF_SOULMATE_JID = 15;
        int MEDIA_HASH = 16;
        int MEDIA_URL = 17;
    }

    /**
     * Writes nothing itself; the returned operation takes effect only when the caller applies it
     * in a batch.
     */
    public ContentProviderOperation buildMessageData() {
        ContentProviderOperation.Builder builder;
        // An id below 1, such as the -1 from the short constructors, means no row yet, so every
        // content column except status, resource and contact_state is inserted. A stored id, e.g.
        // 42 from fromCursor, instead updates row 42 with just remote id and status.
        if (id < 1) {
            Uri messageUri = QuasafenContract.addCallerIsSyncAdapterParameter(QuasafenContract.Messages.CONTENT_URI);
            builder = ContentProviderOperation.newInsert(messageUri);
            builder.withValue("jid", fromJId)
                    .withValue("message_data", messageData)
                    .withValue("message_timestamp", timeSent)
                    .withValue("message_remote_id", remoteMsgId)
                    .withValue("quasafen_type", type)
                    .withValue("mtf_soulmate_jid", mMtfSoulmateJid)
                    .withValue("needs_push", needsPush)
                    .withValue("media_mime_type", mediaMimeType)
                    .withValue("media_size", mediaSize)
                    .withValue("media_name", mediaName)
                    .withValue("media_duration", mediaDuration)
                    .withValue("raw_data", thumbnailData)
                    .withValue("media_hash", mediaHash)
                    .withValue("media_url", mediaUrl);
        } else {
            Uri messageUri = QuasafenContract.addCallerIsSyncAdapterParameter(QuasafenContract.Messages.buildMessageIdUri(id));
            builder = ContentProviderOperation.newUpdate(messageUri);
        }
        // Runs after both branches, so this is where inserts get their status, and these two
        // values make up the whole update.
        builder.withValue("message_remote_id", remoteMsgId)
                .withValue("status", status);
        LogUtils.LOGD(TAG, builder.toString());
        return builder.build();
    }

    /**
     * Inserts at once through the resolver; unlike buildMessageData, the URI is not passed through
     * addCallerIsSyncAdapterParameter, and there is no update branch, so each call adds a new row.
     */
    public void commitToDb(Context context) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("jid", fromJId);
        contentValues.put("message_data", messageData);
        contentValues.put("message_timestamp", timeSent);
        contentValues.put("status", status);
        contentValues.put("needs_push", needsPush);
        contentValues.put("media_mime_type", mediaMimeType);
        contentValues.put("quasafen_type", type);
        contentValues.put("media_size", mediaSize);
        contentValues.put("media_name", mediaName);
        contentValues.put("resource", resourcePath);
        contentValues.put("media_duration", mediaDuration);
        contentValues.put("raw_data", thumbnailData);
        contentValues.put("message_remote_id", remoteMsgId);
        contentValues.put("media_hash", mediaHash);
        contentValues.put("mtf_soulmate_jid", mMtfSoulmateJid);
        contentValues.put("media_url", mediaUrl);
        // The new row's id is only logged, not copied into id, so a later buildMessageData on this
        // object still takes the insert branch.
        Uri insertedUri = context.getContentResolver().insert(QuasafenContract.Messages.CONTENT_URI, contentValues);
        LogUtils.LOGD(TAG, "insert return uri:" + insertedUri + " getLastPathSegment:" + insertedUri.getLastPathSegment());

    }


    /**
     * Get the message string for display.
     *
     * @return a <code>String</code> containing the message for the type.
     */
    @Override
    public String getMessageData() {
        String text;

        // Only TYPE_TEXT yields the stored body; every other type, media included, yields a single
        // space rather than null or the body.
        switch (type) {
            case QuasafenContract.MessageQuasafenType.TYPE_TEXT:
                // Just return the text.
                text = messageData;
                break;
            default:
                text = " ";
        }

        return text;
    }
}
