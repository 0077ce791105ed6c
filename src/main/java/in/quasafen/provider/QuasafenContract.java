package in.quasafen.provider;

import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.text.TextUtils;

import in.quasafen.utils.LogUtils;

public class QuasafenContract {
	/**
	 * One tag shared by every nested class's log output.
	 */
	private static final String TAG = LogUtils
			.makeLogTag(QuasafenContract.class);

	/**
	 * Must equal the authority the provider is registered under, or every URI built here resolves
	 * to no provider.
	 */
	public static final String CONTENT_AUTHORITY = "in.quasafen.authority";
	public static final Uri BASE_CONTENT_URI = Uri.parse("content://"
			+ CONTENT_AUTHORITY);
	/**
	 * Each entry must match the first path segment of one nested class's CONTENT_URI. "mtf" is the
	 * SoulmateMtfMessages table, even though "mtf" is also reused as a sub-path under contacts and
	 * messages.
	 */
	public static final String[] TOP_LEVEL_PATHS = { "contacts", "messages",
			"soulmate", "notifications", "groupchat", "mtf" };
	/**
	 * Several sub-path constants share a value ("jid", "id", "mtf", "soulmate", "query"). They are
	 * told apart only by the table segment in front of them, so changing one value changes only
	 * the URIs that use that constant.
	 */
	private static final String PATH_CONTACTS = "contacts";
	private static final String PATH_CONTACTS_JID = "jid";
	private static final String PATH_MESSAGES = "messages";
	private static final String PATH_MESSAGES_JID = "jid";
	private static final String PATH_SOULMATE = "soulmate";
	private static final String PATH_SOULMATE_BASECOLUMN_ID = "id";
	private static final String PATH_NOTIFICATIONS = "notifications";
	private static final String PATH_NOTIFICATIONS_TIMESTAMP = "timestamp";
	private static final String PATH_NOTIFICATIONS_UNREAD = "unread";
	private static final String PATH_NOTIFICATIONS_QUERY = "query";
	private static final String PATH_REMOTE_ID = "remoteid";
	private static final String PATH_CONTACTS_BASECOLUMN_ID = "id";
	private static final String PATH_MESSAGES_ID = "id";
	private static final String PATH_GROUPCHAT_ID = "id";
	private static final String PATH_CONTACTS_SOULMATE_QUERY = "soulmatequery";
	private static final String PATH_SOULMATE_ADD = "soulmate";
	private static final String PATH_RAW_CONTACTS_ID = "raw";
	private static final String PATH_GROUPCHAT = "groupchat";
	private static final String PATH_SOULMATE_QUERY = "query";
	private static final String PATH_GROUP_CONTACT_ID = "group_contact_id";
	private static final String PATH_GROUP_CONTACT_ID_CONTACT = "group_contact_id_contact";
	private static final String PATH_GROUP_CONTACT_CONTACT_ID = "contact_id";
	private static final String PATH_MESSAGES_STATUS = "status";
	private static final String PATH_MESSAGES_RECENT_CONTACTS = "recent";
	private static final String PATH_MESSAGES_FRIENDS_CONTACTS = "friends";
	private static final String PATH_MESSAGES_MTF_CONTACTS = "mtf";
	public static final String QUERY_PARAMETER_DISTINCT = "distinct";
	public static final String QUERY_PARAMETER_LIMIT = "limit";

	private static final String PATH_MTF_ADD = "mtf";
	private static final String PATH_MTF_MESSAGES = "mtf";
	private static final String PATH_MTF_MESSAGES_CONTACTS = "s_jid";

	public static final String MESSAGES_ONLY_TEXT = "only_text";

	public static Uri addCallerIsSyncAdapterParameter(Uri uri) {
		// appendQueryParameter adds a key even if it is already present. getQueryParameter then
		// returns the first value, so applying this twice is harmless for the check below.
		return uri.buildUpon()
				.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER,
						"true").build();
	}

	public static Uri addCallerIsSyncAdapterParameterWithDistinct(Uri uri) {
		return uri
				.buildUpon()
				.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER,
						"true")
				.appendQueryParameter(QUERY_PARAMETER_DISTINCT, "true").build();
	}

	public static Uri addDistinctParameter(Uri uri) {
		return uri.buildUpon()
				.appendQueryParameter(QUERY_PARAMETER_DISTINCT, "true").build();
	}

	public static Uri addLimitParameter(Uri uri, String limit) {
		// The limit is passed through as given, with no check that it is numeric.
		return uri.buildUpon()
				.appendQueryParameter(QUERY_PARAMETER_LIMIT, limit).build();
	}

	public static Uri addDistinctParameterWithLimit(Uri uri, String limit) {
		return uri.buildUpon()
				.appendQueryParameter(QUERY_PARAMETER_DISTINCT, "true")
				.appendQueryParameter(QUERY_PARAMETER_LIMIT, limit).build();
	}

	public static boolean hasCallerIsSyncAdapterParameter(Uri uri) {
		// TextUtils.equals accepts null, so a missing parameter returns false. Only the exact
		// lowercase "true" counts.
		return TextUtils.equals("true", uri
				.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER));
	}

	public static String getOverrideAccountName(Uri uri) {
		// Returns null when the URI carries no overrideAccount parameter.
		return uri.getQueryParameter(OVERRIDE_ACCOUNTNAME_PARAMETER);
	}

	public static final String OVERRIDE_ACCOUNTNAME_PARAMETER = "overrideAccount";

	interface SoulmateMtfMessagesColumns {

		/**
		 * XMPP resource type, such as from which client the message was
		 * received
		 */

		String RESOURCE = "resource";

		/**
		 * The time that the message was sent, in mills since epoch. Type: INTEGER
		 */
		String MESSAGE_TIMESTAMP = "message_timestamp";

		/**
		 * The JID of the contact that the message was sent to or received from. Type:
		 * TEXT
		 */
		String SOULMATE_JID = "soulmate_jid";

		/**
		 * An integer representing the message delivery success or failure. See
		 * {@link MessageStatusType}.
		 */

		String STATUS = "status";

		/**
		 * The text content of the message. Type: TEXT
		 */
		String MESSAGE_DATA = "message_data";

		/**
		 * The image thumbnail for image type messages. Type: TEXT
		 */

		String THUMB_IMAGE = "thumb_image";

		/**
		 * An integer representing the message type. See
		 * {@link MessageQuasafenType}.
		 */

		String QUASAFEN_TYPE = "quasafen_type";

		String RAW_DATA = "raw_data";

		/** For media type messages media url */
		String MEDIA_URL = "media_url";
		/** For media type messages media hash */
		String MEDIA_HASH = "media_hash";
		/** For media type messages media size */
		String MEDIA_SIZE = "media_size";
		/** For media type messages media name */
		String MEDIA_NAME = "media_name";
		/** For media type messages media mime type */
		String MEDIA_MIME_TYPE = "media_mime_type";
		/** For media type messages media duration */
		String MEDIA_DURATION = "media_duration";
		/**
		 * An integer representing whether a message needs pushing to the server. See
		 * {@link MessagePushType}.
		 */

		String NEEDS_PUSH = "needs_push";
	}

	/**
	 * The messages table has every column of SoulmateMtfMessagesColumns plus these two, so the two
	 * tables share column names.
	 */
	interface MessagesColumns extends SoulmateMtfMessagesColumns {

		String RECIPIENT_COUNT = "recipient_count";
		String MTF_SOULMATE_JID = "mtf_soulmate_jid";

	}

	interface SoulmateColumns {

		String SOULMATE_CREATED_TIMESTAMP = "soulmate_created_timestamp";
		String SOULMATE_REFERENCE_CONTACT_ID = "soulmate_contact_base_id";
		String SOULMATE_SERVER_CREATED_TIMESTAMP = "soulmate_server_created_timestamp";
		String LOCATION_TIMESTAMP = "location_timestamp";
		String LOCATION_LATITUDE = "latitude";
		String LOCATION_LONGITUDE = "longitude";
	}

	interface GroupChatColumns {
		String GROUP_CONTACT_ID = "group_contacts_id";
		String PARTICIPANT_CONTACT_ID = "participant_contact_id";
		String GROUP_PARTICIPANT_FULL_JID = "participant_full_jid";
		String IS_ADMIN = "is_admin";
	}

	interface ContactColumns {
		String CALLABILITY = "callability";
		String AVATAR = "avatar";
		String DISPLAY_NAME = "display_name";
		String IS_QUASAFEN_USER = "is_quasafen_user";
		String IS_ONLINE = "is_online";
		String QUASAFEN_NAME = "quasafen_name";
		String GENDER = "gender";
		String STATUS_MESSAGE = "status_message";
		String STATUS_TIMESTAMP = "status_timestamp";
		String NUMBER = "number";
		String PHOTO_URL = "photo_url";
		String JID = "jid";
		String CONTACT_STATE = "contact_state";
		String CONTACT_SOURCE_TYPE = "contact_source_type";
		String LAST_MESSAGE_TIMESTAMP = "last_message_timestamp";
		String UNSEEN_MSG_COUNT = "unseen_msg_count";
		String MESSAGE_REMOTE_ID = "message_remote_id";
		String USER_TYPE = "user_type";
		String PHOTO_TIMESTAMP = "photo_timestamp";
		String PHONE_TYPE = "phone_type";
		String PHONE_LABEL = "phone_label";
		String RAW_CONTACT_ID = "raw_contact_id";
		String PHONE_CONTACT_ID = "phone_contact_id";

		/**
		 * Holds the contact data version, used to check whether this contact's data
		 * has changed. If the contact data version has changed, the data needs to be
		 * loaded from the raw contacts table and updated in the contacts table.
		 */
		String PHONE_CONTACT_DATA_VERSION = "contact_data_version";
		String CONTACT_INTERNAL_IMPORT_HASHCODE = "contact_internal_import_hashcode";
		String CONTACT_EXTERNAL_IMPORT_HASHCODE = "contact_external_import_hashcode";

	}

	interface NotificationsColumns {
		String TYPE = "notification_type";
		String TITLE = "notification_title";
		String MESSAGE = "notification_message";
		String TIMESTAMP = "notification_timestamp";
		String READ_STATUS = "notification_read_status";
	}

	public static class Contacts implements ContactColumns, BaseColumns {
		/**
		 * The content:// style URI for this table.
		 */
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
				.appendPath(PATH_CONTACTS).build();

		/**
		 * The MIME type of {@link #CONTENT_URI} providing a directory of contacts.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.quasafen.contacts";

		/**
		 * A custom MIME type for {@link #CONTENT_URI} providing a directory of
		 * contacts.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.list_item_recent_middle/vnd.quasafen.contacts";
		/**
		 * Yields "name(quasafen_name)", using '#' for a null display name and 'QuasafenUser' for a
		 * null quasafen name. For example, null and "bob" give "#(bob)", and two nulls give
		 * "#(QuasafenUser)". An empty string is not null and is kept as is.
		 */
		public static final String CLAUSE_DISPLAY_NAME_CONCAT_QUASAFEN_NAME = "( (CASE WHEN "
				+ DISPLAY_NAME
				+ " IS NULL THEN '#' ELSE "
				+ DISPLAY_NAME
				+ " END)"
				+ "|| '(' || (CASE WHEN "
				+ QUASAFEN_NAME
				+ " IS NULL THEN 'QuasafenUser' ELSE "
				+ QUASAFEN_NAME + " END) || ')' )";

		/**
		 * Alias meant to label the column produced by CLAUSE_DISPLAY_NAME_CONCAT_QUASAFEN_NAME in a
		 * projection.
		 */
		public static final String DISPLAY_NAME_CONCAT_QUASAFEN_NAME = "display_name_concat_quasafen_name";

		public static final String DEFAULT_SORT = RAW_CONTACT_ID
				+ " ASC";

		/**
		 * Layout: contacts/soulmatequery.
		 */
		public static Uri buildContactSoulmateQueryUri() {
			return CONTENT_URI.buildUpon().appendPath(PATH_CONTACTS_SOULMATE_QUERY)
					.build();
		}

		/**
		 * Layout: contacts/raw/<id>. getRawContactsId reads the id back at index 2 as a string.
		 */
		public static Uri buildRawContactUri(int rawContactsId) {
			return CONTENT_URI.buildUpon().appendPath(PATH_RAW_CONTACTS_ID)
					.appendPath(Integer.toString(rawContactsId)).build();
		}

		/**
		 * Layout: contacts/id/<id>, read back by getBaseColumnId at index 2.
		 */
		public static Uri buildBaseColumnContactUri(int id) {
			return CONTENT_URI.buildUpon().appendPath(PATH_CONTACTS_BASECOLUMN_ID)
					.appendPath(Integer.toString(id)).build();
		}

		public static String getRawContactsId(Uri uri) {
			LogUtils.LOGD(TAG, "getRawContactsId:" + uri.getPathSegments().get(2));
			// The path segments are <table>/<sub-path>/<value>, so index 2 is the value, e.g.
			// contacts/raw/42 gives "42". A URI with fewer than three segments throws
			// IndexOutOfBoundsException. Nothing checks the sub-path, so any URI of the same
			// length is accepted.
			return uri.getPathSegments().get(2);
		}

		public static String getBaseColumnId(Uri uri) {
			LogUtils.LOGD(TAG, "getRawContactsId:" + uri.getPathSegments().get(2));
			return uri.getPathSegments().get(2);
		}

		public static Uri buildJIdUri(String jabberID) {
			return CONTENT_URI.buildUpon().appendPath(PATH_CONTACTS_JID)
					.appendPath(jabberID).build();
		}

		public static String getJId(Uri uri) {
			LogUtils.LOGD(TAG, "getJId:" + uri.getPathSegments().get(2));
			// appendPath in buildJIdUri encodes the JID, so a '/' in it stays inside one segment
			// and index 2 is the whole JID.
			return Uri.decode(uri.getPathSegments().get(2));
		}

		/**
		 * Layout: contacts/group_contact_id/<id>.
		 */
		public static Uri buildGroupContactIdUri(int columnId) {
			return CONTENT_URI.buildUpon().appendPath(PATH_GROUP_CONTACT_ID)
					.appendPath(Integer.toString(columnId)).build();
		}

		public static String getGroupContactsId(Uri uri) {
			LogUtils.LOGD(TAG,
					"getGroupContactsId:" + uri.getPathSegments().get(2));
			return uri.getPathSegments().get(2);
		}

		/**
		 * Layout: contacts/soulmate. The segment matches the soulmate table name, but the URI
		 * stays under contacts.
		 */
		public static Uri buildAddSoulmateDialogUri() {
			return CONTENT_URI.buildUpon().appendPath(PATH_SOULMATE_ADD).build();
		}

		/**
		 * Layout: contacts/mtf.
		 */
		public static Uri buildAddMtfDialogUri() {
			return CONTENT_URI.buildUpon().appendPath(PATH_MTF_ADD).build();
		}

	}

	/**
	 * The column interfaces implemented here must never declare the same field name. If they did,
	 * an unqualified use such as STATUS would be ambiguous and fail to compile. The same rule
	 * applies to every class below that implements several column interfaces.
	 */
	public static class Messages implements MessagesColumns, ContactColumns,
			BaseColumns {
		/**
		 * The content:// style URI for this table.
		 */
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
				.appendPath(PATH_MESSAGES).build();

		/**
		 * The MIME type of {@link #CONTENT_URI} providing a directory of messages.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.quasafen.contacts.messages";

		/**
		 * A custom MIME type for {@link #CONTENT_URI} providing a directory of messages.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.list_item_recent_middle/vnd.quasafen.contacts.messages";
		/**
		 * The default sort order for this table.
		 */

		public static final String SORT_DEFAULT = "_id DESC";
		/**
		 * The table prefix keeps _id unambiguous when the query joins another table that also has
		 * an _id column. The unprefixed SORT_DEFAULT fails on such a join.
		 */
		public static final String SORT_DEFAULT_ASC = "quasafen_messages"
				+ "._id ASC";
		public static final String SORT_BY_DISPLAY_NAME = DISPLAY_NAME
				+ " COLLATE NOCASE ASC";
		public static final String CLAUSE_MAX_TIMESTAMP = "MAX("
				+ MESSAGE_TIMESTAMP + ")";
		public static final String MAX_TIMESTAMP = "max_timestamp";
		/**
		 * substr(ts,0,11) keeps only the first 10 characters, because SQLite counts a start of 0
		 * as one place before the first character. A 13-digit millisecond value such as
		 * 1400000000123 becomes 1400000000 seconds. This holds only while millisecond timestamps
		 * have 13 digits. The result is formatted to the minute as ddmmyyyyHHMM, so messages in
		 * the same minute share one group key.
		 */
		public static final String CLAUSE_STRFTIMESTAMP = "STRFTIME('%d%m%Y%H%M'"
				+ ", datetime(substr(" + MESSAGE_TIMESTAMP + ",0,11), 'unixepoch') "
				+ ")";

		public static final String GROUP_STRFTIMESTAMP = "group_timestamp";

		/**
		 * The separator is a real newline character placed inside the SQL string literal, so the
		 * concatenated rows come back one per line.
		 */
		public static final String CLAUSE_MESSAGE_DATA_GROUP_CONCAT = "GROUP_CONCAT("
				+ MESSAGE_DATA
				+ ",'" + '\n' + "')";

		/**
		 * The group sort order for this table. Sorted by max message timestamp in descending order.
		 */
		public static final String SORT_BY_MAX_TIMESTAMP_AND_BY_ID_DESC = MAX_TIMESTAMP
				+ " DESC";

		public static final String QUERY_PARAMETER_CALLER_IS_DISPLAYED = "caller_is_displayed";
		public static final String QUERY_PARAMETER_CALLER_IS_GROUP_CHAT = "caller_is_group_chat";

		/**
		 * Layout: messages/recent.
		 */
		public static Uri buildRecentContactsQueryUri() {
			return CONTENT_URI.buildUpon().appendPath(PATH_MESSAGES_RECENT_CONTACTS)
					.build();
		}

		public static Uri buildFriendsContactsQueryUri() {
			return CONTENT_URI.buildUpon().appendPath(PATH_MESSAGES_FRIENDS_CONTACTS)
					.build();
		}

		public static Uri buildMtfContactsQueryUri() {
			return CONTENT_URI.buildUpon().appendPath(PATH_MESSAGES_MTF_CONTACTS)
					.build();
		}

		public static Uri buildMessagesQueryJIdUri(String contactJId) {
			LogUtils.LOGD(TAG, "setContactJId:" + contactJId);
			return CONTENT_URI.buildUpon().appendPath(PATH_MESSAGES_JID)
					.appendPath(contactJId).build();
		}

		public static boolean isOnlyTextMessagesParameter(Uri uri) {
			// Only the exact "true" enables the filter, and a missing parameter means false.
			return TextUtils.equals("true",
					uri.getQueryParameter(MESSAGES_ONLY_TEXT));
		}

		public static Uri addIsOnlyTextMessagesParameter(Uri uri) {
			return uri.buildUpon()
					.appendQueryParameter(MESSAGES_ONLY_TEXT, "true").build();
		}

		public static String getContactJId(Uri uri) {
			LogUtils.LOGD(TAG, "getContactJId:" + uri.getPathSegments().get(2));
			return Uri.decode(uri.getPathSegments().get(2));
		}

		public static Uri buildMessageIdUri(int id) {
			LogUtils.LOGD(TAG, "buildMessageIdUri:" + id);
			return CONTENT_URI.buildUpon().appendPath(PATH_MESSAGES_ID)
					.appendPath(String.valueOf(id)).build();
		}

		public static String getMessageColumnId(Uri uri) {
			LogUtils.LOGD(TAG, "getMessageColumnId:" + uri.getPathSegments().get(2));
			return uri.getPathSegments().get(2);
		}

		public static Uri buildMessagesQueryStatusWithJidUri(int status, String jId) {
			LogUtils.LOGD(TAG, "buildMessageIdUri:" + status);
			// Layout: messages/status/<status>/jid/<jid>. The status is at index 2 and the JID at
			// index 4.
			return CONTENT_URI.buildUpon().appendPath(PATH_MESSAGES_STATUS)
					.appendPath(String.valueOf(status)).appendPath(PATH_MESSAGES_JID)
					.appendPath(jId).build();
		}

		public static Uri buildMessagesQueryStatusUri(int status) {
			LogUtils.LOGD(TAG, "buildMessageIdUri:" + status);
			return CONTENT_URI.buildUpon().appendPath(PATH_MESSAGES_STATUS)
					.appendPath(String.valueOf(status)).build();
		}

		public static String getMessagesQueryStatus(Uri uri) {
			LogUtils.LOGD(TAG,
					"getMessagesQueryStatus:" + uri.getPathSegments().get(2));
			// Works for both status layouts, because the status value is at index 2 in each.
			return uri.getPathSegments().get(2);
		}

		public static String getMessagesQueryStatusJid(Uri uri) {
			LogUtils.LOGD(TAG,
					"getMessagesQueryStatusJid:" + uri.getPathSegments().get(4));
			// Reads index 4 of the layout messages/status/<status>/jid/<jid>. Throws
			// IndexOutOfBoundsException for a URI built by buildMessagesQueryStatusUri, which has
			// only three segments.
			return uri.getPathSegments().get(4);
		}

		public static Uri buildMessagesQueryRemoteIdUri(String remoteId) {
			LogUtils.LOGD(TAG, "buildMessagesQueryRemoteIdUri:" + remoteId);
			return CONTENT_URI.buildUpon().appendPath(PATH_REMOTE_ID)
					.appendPath(remoteId).build();
		}

		public static String getMessagesRemoteId(Uri uri) {
			LogUtils.LOGD(TAG, "getMessagesRemoteId:" + uri.getPathSegments().get(2));
			return uri.getPathSegments().get(2);
		}

		public static Uri addCallerIsMessageDisplayedParameter(Uri uri) {
			return uri.buildUpon()
					.appendQueryParameter(QUERY_PARAMETER_CALLER_IS_DISPLAYED, "true").build();
		}

		public static Uri addCallerIsGroupChatMessageParameter(Uri uri) {
			return uri.buildUpon()
					.appendQueryParameter(QUERY_PARAMETER_CALLER_IS_GROUP_CHAT, "true").build();
		}
	}

	public static class SoulmateMtfMessages implements SoulmateMtfMessagesColumns, ContactColumns,
			BaseColumns {

		/**
		 * The content:// style URI for this table.
		 */
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
				.appendPath(PATH_MTF_MESSAGES).build();

		/**
		 * The MIME type of {@link #CONTENT_URI} providing a directory of messages.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.quasafen.mtf.messages";

		/**
		 * A custom MIME type for {@link #CONTENT_URI} providing a directory of messages.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.list_item_recent_middle/vnd.quasafen.mtf.messages";
		/**
		 * The default sort order for this table.
		 */

		public static final String SORT_DEFAULT = "quasafen_mtf_messages._id DESC";
		public static final String SORT_DEFAULT_ASC = "quasafen_mtf_messages._id ASC";
		public static final String CLAUSE_MAX_TIMESTAMP = "MAX("
				+ MESSAGE_TIMESTAMP + ")";
		public static final String MAX_TIMESTAMP = "max_timestamp";
		/**
		 * Same rule as the messages clause: substr(ts,0,11) keeps the first 10 digits, turning a
		 * 13-digit millisecond value into seconds for 'unixepoch'. Grouping is per minute.
		 */
		public static final String CLAUSE_STRFTIMESTAMP = "STRFTIME('%d%m%Y%H%M'"
				+ ", datetime(substr(" + MESSAGE_TIMESTAMP + ",0,11), 'unixepoch') "
				+ ")";

		public static final String GROUP_STRFTIMESTAMP = "group_timestamp";

		/**
		 * The group sort order for this table. Sorted by max message timestamp in descending order.
		 */

		public static final String SORT_BY_MAX_TIMESTAMP_AND_BY_ID_DESC = MAX_TIMESTAMP
				+ " DESC";

		/**
		 * Layout: mtf/recent. The sub-path constant is shared with Messages.
		 */
		public static Uri buildRecentContactsQueryUri() {
			return CONTENT_URI.buildUpon().appendPath(PATH_MESSAGES_RECENT_CONTACTS)
					.build();
		}

		public static Uri buildMessageIdUri(int id) {
			LogUtils.LOGD(TAG, "buildMessageIdUri:" + id);
			return CONTENT_URI.buildUpon().appendPath(PATH_MESSAGES_ID)
					.appendPath(String.valueOf(id)).build();
		}

		public static String getMessageColumnId(Uri uri) {
			LogUtils.LOGD(TAG, "getMessageColumnId:" + uri.getPathSegments().get(2));
			return uri.getPathSegments().get(2);
		}

		public static String getContactJId(Uri uri) {
			LogUtils.LOGD(TAG, "getContactJId:" + uri.getPathSegments().get(2));
			return Uri.decode(uri.getPathSegments().get(2));
		}

		public static Uri buildMessagesQueryJIdUri(String contactJId) {
			LogUtils.LOGD(TAG, "setContactJId:" + contactJId);
			return CONTENT_URI.buildUpon().appendPath(PATH_MESSAGES_JID)
					.appendPath(contactJId).build();
		}

		public static Uri buildMTFMessagesQueryUri(String mSoulmateJid) {

			// Layout: mtf/s_jid/<jid>. getMTFMessagesQueryUri reads the JID back at index 2, still
			// in its decoded form.
			return CONTENT_URI.buildUpon()
					.appendPath(PATH_MTF_MESSAGES_CONTACTS)
					.appendPath(mSoulmateJid).build();
		}

		public static String getMTFMessagesQueryUri(Uri uri) {
			LogUtils.LOGD(TAG,
					"getMTFMessagesQueryUri:" + uri.getPathSegments().get(2));
			return uri.getPathSegments().get(2);
		}

	}

	public static class Soulmate implements SoulmateColumns, ContactColumns,
			BaseColumns {

		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
				.appendPath(PATH_SOULMATE).build();
		/**
		 * The MIME type of {@link #CONTENT_URI} providing a directory of soulmates.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.quasafen.soulmate";
		/**
		 * A custom MIME type for {@link #CONTENT_URI} providing a directory of soulmates.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.list_item_recent_middle/vnd.quasafen.soulmate";
		/**
		 * The default sort order for this table.
		 */

		public static final String SORT_DEFAULT = "_id DESC";
		/**
		 * Table-qualified for the same reason: a join with another BaseColumns table would make a
		 * bare _id ambiguous.
		 */
		public static final String SORT_BY_ID_DESC = "quasafen_soulmate._id DESC";

		public static Uri buildSoulmateQueryUri() {
			return CONTENT_URI.buildUpon().appendPath(PATH_SOULMATE_QUERY).build();
		}

		/**
		 * The id is a string here and is appended unchanged, so a null id throws. Layout:
		 * soulmate/id/<id>.
		 */
		public static Uri buildBaseColumnSoulmateUri(String id) {
			LogUtils.LOGD(TAG, "buildBaseColumnSoulmateUri:" + id);
			return CONTENT_URI.buildUpon().appendPath(PATH_SOULMATE_BASECOLUMN_ID)
					.appendPath(id).build();

		}

		public static String getBaseColumnSoulmate(Uri uri) {

			LogUtils.LOGD(TAG, "getBaseColumnSoulmate:" + uri.getPathSegments().get(2));
			return uri.getPathSegments().get(2);
		}

	}

	public static class Notifications implements NotificationsColumns,
			ContactColumns, BaseColumns {
		public static final Uri CONTENT_URI = BASE_CONTENT_URI
				.buildUpon().appendPath(PATH_NOTIFICATIONS).build();
		/**
		 * The MIME type of {@link #CONTENT_URI} providing a directory of notifications.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.quasafen.notifications";
		/**
		 * A custom MIME type for {@link #CONTENT_URI} providing a directory of notifications.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.list_item_recent_middle/vnd.quasafen.notifications";
		/**
		 * Same alias string as MAX_TIMESTAMP.
		 */
		public static final String COUNT_NOTIFICATIONS = "max_timestamp";
		/**
		 * Appends three zeros as text, so a seconds value of 1400000000 reads as "1400000000000",
		 * the same length as a millisecond value. The result is a string, not a number.
		 */
		public static final String CLAUSE_TIMESTAMP = TIMESTAMP + " || '000'";
		public static final String CLAUSE_COUNT_NOTIFICATIONS = "COUNT(*)";
		public static final String CLAUSE_MAX_TIMESTAMP = "MAX("
				+ TIMESTAMP + ")";
		public static final String MAX_TIMESTAMP = "max_timestamp";

		public static final String SORT_ID_DESC = "quasafen_notifications."
				+ _ID + " DESC ";

		public static final String SORT_TIMESTAMP_DESC = "quasafen_notifications."
				+ TIMESTAMP + " DESC ";

		public static Uri buildUnreadNotificationsQueryUri() {
			return CONTENT_URI.buildUpon().appendPath(PATH_NOTIFICATIONS_UNREAD)
					.build();
		}

		/**
		 * The boolean is written as the segment "true" or "false".
		 */
		public static Uri buildNotificationsTimestampUri(boolean isMyData) {
			LogUtils.LOGD(TAG, "buildNotificationsTimestampUri:" + isMyData);
			return CONTENT_URI.buildUpon().appendPath(PATH_NOTIFICATIONS_TIMESTAMP)
					.appendPath(String.valueOf(isMyData)).build();
		}

		public static boolean getNotificationsTimestampIsMyDataUri(Uri uri) {
			LogUtils.LOGD(TAG, "getMessagesRemoteId:" + uri.getPathSegments().get(2));
			// Boolean.valueOf is false for anything other than "true" (case-insensitive),
			// including a malformed segment. It never throws on the value, only on a path shorter
			// than three segments.
			return Boolean.valueOf(uri.getPathSegments().get(2));
		}

		public static Uri buildNotificationsQueryUri(boolean isMyData) {
			LogUtils.LOGD(TAG, "buildNotificationsTimestampUri:" + isMyData);
			return CONTENT_URI.buildUpon().appendPath(PATH_NOTIFICATIONS_QUERY)
					.appendPath(String.valueOf(isMyData)).build();
		}

		public static boolean getNotificationsQueryIsMyDataUri(Uri uri) {
			LogUtils.LOGD(TAG, "getMessagesRemoteId:" + uri.getPathSegments().get(2));
			return Boolean.valueOf(uri.getPathSegments().get(2));
		}

		public static Uri buildBaseColumnNotificationUri(int id) {
			// The literal "id" gives the layout notifications/id/<id>, which getBaseColumnId reads
			// at index 2.
			return CONTENT_URI.buildUpon().appendPath("id")
					.appendPath(Integer.toString(id)).build();
		}

		public static String getBaseColumnId(Uri uri) {
			LogUtils.LOGD(TAG, "getRawContactsId:" + uri.getPathSegments().get(2));
			return uri.getPathSegments().get(2);
		}

	}

	public static class Groupchat implements GroupChatColumns, BaseColumns,
			ContactColumns {

		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
				.appendPath(PATH_GROUPCHAT).build();

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.quasafen.groupchat";

		/**
		 * A custom MIME type for {@link #CONTENT_URI} providing a directory of group chats.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.list_item_recent_middle/vnd.quasafen.groupchat";
		public static final String SORT_DEFAULT = BaseColumns._ID + " ASC";

		/**
		 * Layout: groupchat/group_contact_id/<id>. The id is a string and is appended unchanged.
		 */
		public static Uri buildGroupContactIdUri(String groupContactId) {
			LogUtils.LOGD(TAG, "buildGroupContactIdUri:"
					+ groupContactId);
			return CONTENT_URI.buildUpon().appendPath(PATH_GROUP_CONTACT_ID)
					.appendPath(groupContactId).build();
		}

		public static String getGroupContactIdUri(Uri uri) {
			LogUtils.LOGD(TAG, "getMessagesRemoteId:" + uri.getPathSegments().get(2));
			return uri.getPathSegments().get(2);
		}

		/**
		 * Layout: groupchat/group_contact_id_contact/<id>.
		 */
		public static Uri buildGroupContactIdContactUri(String groupContactId) {
			LogUtils.LOGD(TAG, "buildGroupContactIdUri:"
					+ groupContactId);
			return CONTENT_URI.buildUpon().appendPath(PATH_GROUP_CONTACT_ID_CONTACT)
					.appendPath(groupContactId).build();
		}

		public static String getGroupContactIdContactUri(Uri uri) {
			LogUtils.LOGD(TAG, "getMessagesRemoteId:" + uri.getPathSegments().get(2));
			return uri.getPathSegments().get(2);
		}

		public static Uri buildGroupIdUri(int id) {
			return CONTENT_URI.buildUpon().appendPath(PATH_GROUPCHAT_ID)
					.appendPath(String.valueOf(id)).build();
		}

		public static String getGroupIdUri(Uri uri) {
			return uri.getPathSegments().get(2);
		}

		/**
		 * Layout: groupchat/contact_id/<id>.
		 */
		public static Uri buildGroupContactContactIdUri(String contactContactId) {
			LogUtils.LOGD(TAG, "buildGroupContactContactIdUri:"
					+ contactContactId);
			return CONTENT_URI.buildUpon().appendPath(PATH_GROUP_CONTACT_CONTACT_ID)
					.appendPath(contactContactId).build();
		}

		public static String getGroupContactContactsId(Uri uri) {
			LogUtils.LOGD(TAG,
					"getGroupContactContactsId:" + uri.getPathSegments().get(2));
			return uri.getPathSegments().get(2);
		}

	}

	/**
	 * Negative values are receive-side states, 0 is received but unseen, and 1 to 10 are send-side
	 * or group states. 100 stands apart from both ranges.
	 */
	public interface MessageStatusType {

		int STATUS_RECEIVING = -1;
		int STATUS_RECEIVED_OFFER = -2;
		int STATUS_RECEPTION_FAILED = -3;
		/*
		 * Not seen yet 0
		 */
		int STATUS_RECEIVED = 0;
		int STATUS_NO_LOG = 100;
		/*
		 * Being in the process to be sent 1
		 */
		int STATUS_UNSEND = 1;
		/*
		 * Sent but not delivered 2
		 */
		int STATUS_SEND = 2;
		/*
		 * Not send because of any errors 3
		 */
		int STATUS_SEND_FAILED = 3;
		/*
		 * Declined by the server 4
		 */
		int STATUS_SEND_REJECTED = 4;
		/*
		 * Not send because the soulmate is offline and waiting for transfer 5
		 */
		int STATUS_WAITING = 5;
		/*
		 * Not send because file transfer offered and not accepted yet 6
		 */
		int STATUS_OFFERED = 6;
		/*
		 * Messages is send and received the Ack 7
		 */
		int STATUS_SEND_RECEIVED = 7;
		/*
		 * Messages is send and received the Display Ack 8
		 */
		int STATUS_SEND_DISPLAYED = 8;
		int STATUS_GROUP_INFO = 9;
		int STATUS_GROUP_INFO_WAITING = 10;

	}

	/**
	 * The values 1 to 3 start at 1, so 0 is not a valid admin state.
	 */
	public interface GroupChatAdminStatus {
		int YES = 1;
		int NO = 2;
		int INACTIVE = 3;
	}

	/**
	 * The values start at 1, so 0 is not one of these push states.
	 */
	public interface MessagePushType {

		int TYPE_PROCESSING = 1;
		int TYPE_STOPPED = 2;
		int TYPE_DONE = 3;
		int TYPE_WAITING = 4;
		int TYPE_ERROR = 5;
	}

	/**
	 * TYPE_TEXT is 0, so a zero in quasafen_type reads as a text message.
	 */
	public interface MessageQuasafenType {

		/** Plain text message */
		int TYPE_TEXT = 0;
		/** Image message */
		int TYPE_IMAGE = 1;
		/** Audio message */
		int TYPE_AUDIO = 2;
		/** Video message */
		int TYPE_VIDEO = 3;
		/** Voice Chat message */
		int TYPE_VOICE_CHAT = 4;
		/** File message */
		int TYPE_FILE = 5;
	}

	/**
	 * The tens digit gives the group: 1x soulmate, 2x MTF, 30 friends, 40 group, 50 group
	 * participant. The units digit is the sub-state, with 0 meaning the settled relation.
	 */
	public interface ContactStateType {

		/** Contact is a Soulmate */
		int MY_CONTACTS_SOULMATE = 10;
		/** Contact is a Soulmate Request Sent */
		int MY_CONTACTS_SOULMATE_REQUEST_SENT = 11;
		/** Contact is a Soulmate Request Received */
		int MY_CONTACTS_SOULMATE_REQUEST_RECEIVED = 12;
		/** Contact is just a MTF */
		int MY_CONTACTS_MTF = 20;
		/** Contact is a MTF Request Sent */
		int MY_CONTACTS_MTF_REQUEST_SENT = 21;
		/** Contact is a MTF Request Received */
		int MY_CONTACTS_MTF_REQUEST_RECEIVED = 22;
		/** Contact is a MTF with notifications off */
		int MY_CONTACTS_MTF_NOTIFICATION_OFF = 23;
		/** Contact is just a Friends */
		int MY_CONTACTS_FRIENDS = 30;
		/** Contact is a Group */
		int MY_CONTACTS_GROUP = 40;
		/** Contact is just a Participants */
		int MY_CONTACTS_GROUP_PARTICIPANT = 50;
	}

	/**
	 * The values start at 1, so 0 is not a source type.
	 */
	public interface ContactSourceType {

		/** Contact is just a my contact */
		int MY_CONTACT = 1;
		/** Contact is just a soulmate and mtf contact */
		int SOULMATE_MTF_CONTACT = 2;

	}

	/**
	 * The values are 1 and 2, so 0 is neither YES nor NO.
	 */
	public interface ContactIsQuasafenUser {


		/** Contact is a Quasafen user */
		int YES = 1;
		/** Contact is not a Quasafen user */
		int NO = 2;

	}

	/**
	 * Ascending order runs from CHAT (-1) through ONLINE, AWAY, XA and DND to OFFLINE (4).
	 */
	public interface ContactOnlineStatus {
		int CHAT = -1;
		int ONLINE = 0;
		int AWAY = 1;
		int XA = 2;
		int DND = 3;
		int OFFLINE = 4;
	}

	/**
	 * 1x codes are soulmate events and 2x codes are MTF events. The second digit roughly marks
	 * add, deny or delete.
	 */
	public interface NotificationType {
		int TYPE_SOULMATE_INFO = 1;
		int TYPE_SOULMATE_ADD_REQUEST = 12;
		int TYPE_SOULMATE_DENY_REQUEST = 13;
		int TYPE_SOULMATE_DELETE = 14;
		int TYPE_MTF_ADD_REQUEST = 22;
		int TYPE_MTF_DENY_REQUEST = 24;
		int TYPE_MTF_DELETE = 25;
	}

	/**
	 * The values are 1 and 2, so 0 matches neither read nor unread.
	 */
	public interface NotificationReadStatus {
		int STATUS_READ = 1;
		int STATUS_UNREAD = 2;

	}

}
