/*
 * Holds one message in memory and turns it into a single provider operation on
 * SoulmateMtfMessages. The long constructor sets every field. The shorter ones fill in defaults
 * for a new text or media message, with id -1 and a send time of 0 until setTime is called.
 * buildMessageData inserts the full row when id is below 1 and otherwise updates only the status
 * of the existing row. Once the message has a row, the other setters change only the in-memory
 * copy as far as this method goes.
 */
package in.quasafen.conversations.entities;

import android.content.ContentProviderOperation;
import android.net.Uri;

import in.quasafen.provider.QuasafenContract;
import in.quasafen.utils.LogUtils;

/**
 * One row of SoulmateMtfMessages. fromJId is written as "jid" and mSoulmateJid as
 * "soulmate_jid".
 */
public class QuasafenMTFMessage extends AbstractMessage {
    private static final String TAG = LogUtils.makeLogTag(QuasafenMTFMessage.class);
    String mSoulmateJid;
    protected String fromJId;
    protected String messageData;
    protected long timeSent;
    protected String remoteMsgId = null;
    protected int status;
    /**
     * Row id; any value below 1 means the message has no row yet and is inserted.
     */
    private int id;
    /**
     * Final, so the message kind is fixed by the constructor; it is written as quasafen_type on
     * insert.
     */
    protected final int type;
    /**
     * Written as needs_push on insert; media messages start at TYPE_WAITING and text messages at
     * 0.
     */
    int needsPush;

    public String getSoulmateJid() {
        return mSoulmateJid;
    }

    String mediaMimeType;
    long mediaSize;
    String mediaName;
    String resourcePath;
    public byte[] getThumbnailData() {
        return thumbnailData;
    }

    public void setThumbnailData(byte[] thumbnailData) {
        this.thumbnailData = thumbnailData;
    }

    /**
     * Written as raw_data on insert.
     */
    byte[] thumbnailData;
    String mediaHash;
    String mediaUrl;
    int mediaDuration;

    public String getResourcePath() {
        return resourcePath;
    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    public int getMediaDuration() {
        return mediaDuration;
    }

    public void setMediaDuration(int mediaDuration) {
        this.mediaDuration = mediaDuration;
    }

    public String getMediaHash() {
        return mediaHash;
    }

    public void setMediaHash(String mediaHash) {
        this.mediaHash = mediaHash;
    }

    public String getMediaName() {
        return mediaName;
    }

    public void setMediaName(String mediaName) {
        this.mediaName = mediaName;
    }

    public long getMediaSize() {
        return mediaSize;
    }

    public void setMediaSize(long mediaSize) {
        this.mediaSize = mediaSize;
    }

    public String getMediaMimeType() {
        return mediaMimeType;
    }

    public void setMediaMimeType(String mediaMimeType) {
        this.mediaMimeType = mediaMimeType;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public int getNeedsPush() {
        return needsPush;
    }

    public void setNeedsPush(int needsPush) {
        this.needsPush = needsPush;
    }

    public QuasafenMTFMessage(int id, String fromJId, long time, String body, int status, String remoteMsgId,
                            int messagePushType, String mediaMimeType, int type, long mediaSize,
                            String mediaName, int mediaDuration, String resourcePath, byte[] thumbnailData,
                            String mediaHash, String mediaUrl,  String soulmateJid) {
        this.id = id;
        this.fromJId = fromJId;
        this.messageData = body;
        this.timeSent = time;
        this.remoteMsgId = remoteMsgId;
        this.status = status;
        this.needsPush = messagePushType;
        this.mediaMimeType = mediaMimeType;
        this.type = type;
        this.mediaSize = mediaSize;
        this.mediaName = mediaName;
        this.resourcePath = resourcePath;
        this.mediaDuration = mediaDuration;
        this.thumbnailData = thumbnailData;
        this.mediaHash = mediaHash;
        this.mediaUrl = mediaUrl;
        this.mSoulmateJid = soulmateJid;
    }

    /**
     * Text message: the 0 after the null remote id becomes type, and the 8-argument constructor
     * adds needsPush 0 and empty media fields.
     */
    public QuasafenMTFMessage(String jid, String body, int status, String soulmateJid) {
        this(-1, jid, 0, body, status, null, 0, soulmateJid);
    }

    public QuasafenMTFMessage(String jid,  int mediaType, String mediaUrl, String mediaHash, int mediaDuration, String mimeType,
                            long size, int status, byte[] thumbnailData, String mediaName, String soulmateJid) {
        // Media message: body, resource path and remote id are null, and needsPush starts at
        // TYPE_WAITING.
        this(-1, jid, 0, null, status, null, QuasafenContract.MessagePushType.TYPE_WAITING,
                mimeType, mediaType, size, mediaName, mediaDuration, null,
                thumbnailData, mediaHash, mediaUrl, soulmateJid);
    }

    public int getStatus() {
        return status;
    }


    @Override
    public String getMessageData() {
        return this.messageData;
    }


    public QuasafenMTFMessage(int id, String fromJId, long time, String body, int status, String remoteMsgId,
                            int type, String soulmateJid) {
        // Media fields default to null or 0, and needsPush defaults to 0.
        this(id, fromJId, time, body, status, remoteMsgId, 0, null, type,
                0, null, 0, null,
                null, null, null, soulmateJid);
    }

    public String getContactJId() {
        return fromJId;
    }

    public void setTime(long time) {
        this.timeSent = time;
    }

    public int getType() {
        return this.type;
    }

    public long getTimeSent() {
        return timeSent;
    }

    public String getRemoteMsgId() {
        return remoteMsgId;
    }

    public void setRemoteMsgId(String id) {
        this.remoteMsgId = id;
    }

    public String getBody() {
        return messageData;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Changes to the body, media fields or time made after the insert are not written by this
     * method, because the update path carries only status.
     */
    public ContentProviderOperation buildMessageData() {
        final ContentProviderOperation.Builder builder;
        // Any id below 1 counts as a new row, so both -1 from the short constructors and 0 lead to
        // an insert.
        if (id < 1) {
            final Uri insertMessageUri =
                    QuasafenContract.addCallerIsSyncAdapterParameter(QuasafenContract.SoulmateMtfMessages.CONTENT_URI);
            builder = ContentProviderOperation.newInsert(insertMessageUri);
            builder.withValue("jid", fromJId)
                    .withValue("message_data", messageData)
                    .withValue("message_timestamp", timeSent)
                    .withValue("quasafen_type", type)
                    .withValue("soulmate_jid", this.mSoulmateJid)
                    .withValue("needs_push", this.needsPush)
                    .withValue("media_mime_type", mediaMimeType)
                    .withValue("media_size", mediaSize)
                    .withValue("media_name", mediaName)
                    .withValue("media_duration", mediaDuration)
                    .withValue("raw_data", thumbnailData)
                    .withValue("media_hash", mediaHash)
                    .withValue("media_url", mediaUrl);
        } else {
            final Uri thisMessageIdUri =
                    QuasafenContract.addCallerIsSyncAdapterParameter(QuasafenContract.SoulmateMtfMessages.buildMessageIdUri(id));
            builder = ContentProviderOperation.newUpdate(thisMessageIdUri);
        }
        // Set on both paths, so an insert also carries the initial status.
        builder.withValue("status", status);
        LogUtils.LOGD(TAG, builder.toString());
        return builder.build();
    }
}
