/*
 * Handles each incoming message stanza in a fixed order. Error stanzas mark the sent row as failed
 * and stop there. Receipts and displayed markers update sent rows but do not stop the flow, so a
 * stanza carrying a body as well is still stored. Stanzas with a body then take one of three
 * paths: soulmate MTF copies go to their own table, group echoes are dropped, and everything else
 * is written together with its contact in one batch. After that write, a receipt may be sent back
 * and, for an MTF sender, a copy goes to the soulmate.
 */
package in.quasafen.conversations.parser;

import android.content.ContentProviderOperation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import in.quasafen.conversations.entities.Account;
import in.quasafen.conversations.entities.QuasafenContact;
import in.quasafen.conversations.entities.QuasafenMTFMessage;
import in.quasafen.conversations.entities.QuasafenMessage;
import in.quasafen.conversations.generator.QuasafenMessageGenerator;
import in.quasafen.conversations.services.XmppConnectionService;
import in.quasafen.conversations.xml.Element;
import in.quasafen.conversations.xmpp.OnMessagePacketReceived;
import in.quasafen.conversations.xmpp.stanzas.MessagePacket;
import in.quasafen.provider.QuasafenContract;
import in.quasafen.utils.LogUtils;
import in.quasafen.utils.PrefUtils;

/**
 * Incoming messages: receipts and displayed markers update the sent rows through markMessage;
 * chat messages are stored (status 0) with their contact's unseen count and time, answered
 * with a receipt when asked, and copied to the soulmate when the sender is an MTF; copies of
 * the soulmate's MTF messages go to SoulmateMtfMessages; group messages of other members are
 * stored under the room.
 */
public class MessageParser implements OnMessagePacketReceived {

	private static final String TAG = LogUtils.makeLogTag(MessageParser.class);

	private final XmppConnectionService mXmppConnectionService;

	public MessageParser(XmppConnectionService service) {
		this.mXmppConnectionService = service;
	}

	@Override
	public void onMessagePacketReceived(Account account, MessagePacket packet) {
		// Stanzas with no from are dropped, since nothing could be matched or stored without a
		// sender.
		String from = packet.getFrom();
		if (from == null) {
			return;
		}
		// The split is at the first slash only: a@b/r/x gives bare a@b and resource r/x, and a@b
		// gives a null resource. In a room the resource is the sender's nick.
		String[] fromParts = from.split("/", 2);
		String bareJid = fromParts[0];
		String resource = fromParts.length > 1 ? fromParts[1] : null;

		if (packet.getType() == MessagePacket.TYPE_ERROR) {
			// The error carries the id of the stanza we sent, so that row is marked failed; an
			// error without an id has nothing to match.
			if (packet.getId() != null) {
				mXmppConnectionService.markMessage(account, bareJid, packet.getId(),
						QuasafenContract.MessageStatusType.STATUS_SEND_FAILED);
			}
			return;
		}

		// The receipt and the displayed marker are each checked on their own, so one stanza can
		// update two rows.
		Element received = packet.findChild("received", QuasafenMessageGenerator.NS_RECEIPTS);
		if (received != null && received.getAttribute("id") != null) {
			mXmppConnectionService.markMessage(account, bareJid, received.getAttribute("id"),
					QuasafenContract.MessageStatusType.STATUS_SEND_RECEIVED);
		}
		Element displayed = packet.findChild("displayed", QuasafenMessageGenerator.NS_CHAT_MARKERS);
		if (displayed != null && displayed.getAttribute("id") != null) {
			mXmppConnectionService.markMessage(account, bareJid, displayed.getAttribute("id"),
					QuasafenContract.MessageStatusType.STATUS_SEND_DISPLAYED);
		}

		String body = packet.getBody();
		// Stanzas with no body, such as pure receipts and markers, end here after the marking
		// above.
		if (body == null) {
			return;
		}
		long time = getTimestamp(packet);
		// A missing id becomes empty text, so the stored remote id and the contact's markable id
		// are never null.
		String remoteId = packet.getId() == null ? "" : packet.getId();

		Element mtf = packet.findChild("mtf", QuasafenMessageGenerator.NS_MTF);
		// Soulmate copies leave before the group and contact steps, so they never touch any
		// contact's unseen count or time.
		if (mtf != null) {
			storeMtfCopy(bareJid, mtf, body, time, remoteId);
			return;
		}

		// A room message with no nick (sent by the room itself) or with our username as nick is
		// skipped.
		if (packet.getType() == MessagePacket.TYPE_GROUPCHAT) {
			// The room echoes our own messages back under our nick.
			if (resource == null || resource.equals(account.getUsername())) {
				return;
			}
		}

		QuasafenMessage message = toMessage(packet, bareJid, resource, body, time, remoteId);
		// The second argument tells whether the sender is a room, i.e. whether this is a group
		// message.
		QuasafenContact contact = mXmppConnectionService.findOrCreateFriendsContact(bareJid,
				packet.getType() == MessagePacket.TYPE_GROUPCHAT);
		// The count, time and markable id are set before buildContactData, so the same batch
		// writes them with the message row.
		contact.incrementUnseenMessageCount();
		contact.setLastMessageTimestamp(time);
		contact.setLatestMarkableMessageId(remoteId);

		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(2);
		operations.add(message.buildMessageData());
		// If the contact row cannot be built, the error is logged and the message row is still
		// written on its own.
		try {
			operations.add(contact.buildContactData());
		} catch (Exception e) {
			LogUtils.LOGD(TAG, "contact not stored: " + e.getMessage());
		}
		mXmppConnectionService.applyBatchUpdate(operations);

		// A receipt goes only for one-to-one messages that asked for one, and only when both
		// service settings allow it.
		if (packet.getType() != MessagePacket.TYPE_GROUPCHAT
				&& packet.hasChild("request", QuasafenMessageGenerator.NS_RECEIPTS)
				&& mXmppConnectionService.indicateReceived() && mXmppConnectionService.confirmMessages()) {
			mXmppConnectionService.sendMessagePacket(mXmppConnectionService.getMessageGenerator().received(packet));
		}

		String soulmate = PrefUtils.getPrefUserSoulmateJabberId(mXmppConnectionService);
		// The copy carries just the body text and no media element. For a media message the body
		// is whatever the sender put there, which QuasafenMessageGenerator fills with the media
		// URL, so the soulmate gets only that text.
		if (contact.getContactState() == QuasafenContract.ContactStateType.MY_CONTACTS_MTF
				&& soulmate != null && soulmate.length() > 0) {
			MessagePacket copy = mXmppConnectionService.getMessageGenerator().generateMtfCopy(soulmate, bareJid, "in");
			copy.setBody(body);
			mXmppConnectionService.sendMessagePacket(copy);
		}
	}

	private QuasafenMessage toMessage(MessagePacket packet, String bareJid, String resource, String body,
									  long time, String remoteId) {
		Element media = packet.findChild("media", QuasafenMessageGenerator.NS_MEDIA);
		if (media == null) {
			return new QuasafenMessage(-1, bareJid, time, body,
					QuasafenContract.MessageStatusType.STATUS_RECEIVED, remoteId, 0, null,
					QuasafenContract.MessageQuasafenType.TYPE_TEXT, 0, null, 0, resource, null, null, null, null, 0);
		}
		// For media, the text argument is null and the packet body moves to a later argument, next
		// to the hash. Missing or malformed numbers become 0 through the parse helpers.
		return new QuasafenMessage(-1, bareJid, time, null,
				QuasafenContract.MessageStatusType.STATUS_RECEIVED, remoteId, 0, media.getAttribute("mime"),
				parseInt(media.getAttribute("type")), parseLong(media.getAttribute("size")), media.getAttribute("name"),
				parseInt(media.getAttribute("duration")), resource, null, media.getAttribute("hash"), body, null, 0);
	}

	/**
	 * Only copies sent by this account's soulmate are kept.
	 */
	private void storeMtfCopy(String sender, Element mtf, String body, long time, String remoteId) {
		String soulmate = PrefUtils.getPrefUserSoulmateJabberId(mXmppConnectionService);
		String partner = mtf.getAttribute("with");
		// sender is a bare jid and is compared without regard to case. Copies from anyone else, or
		// without a with attribute, are dropped.
		if (soulmate == null || !soulmate.equalsIgnoreCase(sender) || partner == null) {
			return;
		}
		// out means the soulmate sent the message to the partner, so it is stored as sent; any
		// other value, or none, counts as received.
		int status = "out".equals(mtf.getAttribute("direction")) ? QuasafenContract.MessageStatusType.STATUS_SEND
				: QuasafenContract.MessageStatusType.STATUS_RECEIVED;
		// The row is stored under the partner's jid with the soulmate as sender. Media elements
		// are not read, so every copy is stored as text.
		QuasafenMTFMessage message = new QuasafenMTFMessage(-1, partner, time, body, status, remoteId,
				QuasafenContract.MessageQuasafenType.TYPE_TEXT, sender);
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(1);
		operations.add(message.buildMessageData());
		mXmppConnectionService.applyBatchUpdate(operations);
	}

	/**
	 * Missing or malformed numbers give 0 instead of throwing; for example, duration="abc" becomes
	 * 0.
	 */
	private static int parseInt(String value) {
		try {
			return value == null ? 0 : Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static long parseLong(String value) {
		try {
			return value == null ? 0 : Long.parseLong(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * The delay stamp (XEP-0203) of a message stored by the server, else now.
	 */
	private static long getTimestamp(MessagePacket packet) {
		Element delay = packet.findChild("delay", QuasafenMessageGenerator.NS_DELAY);
		if (delay != null && delay.getAttribute("stamp") != null) {
			// SimpleDateFormat's Z pattern needs a numeric offset rather than the letter Z; for
			// example, a stamp ending in .123Z becomes .123+0000 and takes the millisecond
			// pattern.
			String stamp = delay.getAttribute("stamp").replace("Z", "+0000");
			String pattern = stamp.contains(".") ? "yyyy-MM-dd'T'HH:mm:ss.SSSZ" : "yyyy-MM-dd'T'HH:mm:ssZ";
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				return format.parse(stamp).getTime();
			} catch (ParseException e) {
				// An unparseable stamp falls back to the receive time, so the message is still
				// stored rather than dropped.
				return System.currentTimeMillis();
			}
		}
		return System.currentTimeMillis();
	}
}
