package in.quasafen.conversations.entities;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;

import in.quasafen.provider.QuasafenContract;

/**
 * One row of Groupchat: a participant of a group contact. The user's own row has participant
 * contact id -1. is_admin: 1 yes, 2 no, 3 inactive.
 */
public class GroupChat {
	private int id = -1;
	private final int groupContactsId;
	private final int participantContactId;
	private String participantFullJid;
	private int isAdmin = QuasafenContract.GroupChatAdminStatus.NO;
	private boolean existing = false;

	public GroupChat(int groupContactsId, int participantContactId) {
		this.groupContactsId = groupContactsId;
		this.participantContactId = participantContactId;
	}

	public static GroupChat fromDatabaseForThisJId(Context context, int groupContactsId, int participantContactId) {
		return fromDatabaseForThisJId(context, groupContactsId, String.valueOf(participantContactId));
	}

	/**
	 * The stored row of this participant in this group, or a new unsaved one.
	 */
	public static GroupChat fromDatabaseForThisJId(Context context, int groupContactsId, String participantContactId) {
		GroupChat groupChat = new GroupChat(groupContactsId, Integer.parseInt(participantContactId));
		Cursor cursor = context.getContentResolver().query(QuasafenContract.Groupchat.CONTENT_URI,
				new String[] { "_id", "participant_full_jid", "is_admin" },
				"group_contacts_id = ? AND participant_contact_id = ?",
				new String[] { String.valueOf(groupContactsId), participantContactId }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				groupChat.id = cursor.getInt(0);
				groupChat.participantFullJid = cursor.getString(1);
				groupChat.isAdmin = cursor.getInt(2);
				groupChat.existing = true;
			}
			cursor.close();
		}
		return groupChat;
	}

	public boolean isExisting() {
		return existing;
	}

	public void setIsAdmin(boolean admin) {
		this.isAdmin = admin ? QuasafenContract.GroupChatAdminStatus.YES : QuasafenContract.GroupChatAdminStatus.NO;
	}

	public void setParticipantFullJid(String participantFullJid) {
		this.participantFullJid = participantFullJid;
	}

	/**
	 * Insert for a new row; for a stored one, an update of its admin state (and the full jid
	 * when one was set).
	 */
	public ContentProviderOperation buildGroupChatData() {
		ContentProviderOperation.Builder builder;
		if (!existing) {
			builder = ContentProviderOperation.newInsert(
					QuasafenContract.addCallerIsSyncAdapterParameter(QuasafenContract.Groupchat.CONTENT_URI))
					.withValue("group_contacts_id", groupContactsId)
					.withValue("participant_contact_id", participantContactId);
		} else {
			builder = ContentProviderOperation.newUpdate(
					QuasafenContract.addCallerIsSyncAdapterParameter(QuasafenContract.Groupchat.buildGroupIdUri(id)));
		}
		if (participantFullJid != null) {
			builder.withValue("participant_full_jid", participantFullJid);
		}
		builder.withValue("is_admin", isAdmin);
		return builder.build();
	}
}
