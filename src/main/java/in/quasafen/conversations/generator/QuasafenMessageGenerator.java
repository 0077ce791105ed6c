package in.quasafen.conversations.generator;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import in.quasafen.conversations.entities.QuasafenMessage;
import in.quasafen.conversations.services.XmppConnectionService;
import in.quasafen.conversations.xml.Element;
import in.quasafen.conversations.xmpp.stanzas.MessagePacket;
import in.quasafen.provider.QuasafenContract;
import in.quasafen.utils.PrefUtils;

/**
 * Chat messages: receipt request (XEP-0184) and markable (XEP-0333) on every one, a delay stamp
 * (XEP-0203) on re-sent ones, a media element for non-text types, and the MTF fan-out.
 */
public class QuasafenMessageGenerator {

	public static final String NS_RECEIPTS = "urn:xmpp:receipts";
	public static final String NS_CHAT_MARKERS = "urn:xmpp:chat-markers:0";
	public static final String NS_DELAY = "urn:xmpp:delay";
	public static final String NS_MEDIA = "urn:quasafen:media";
	public static final String NS_MTF = "urn:quasafen:mtf";

	private final XmppConnectionService mXmppConnectionService;

	public QuasafenMessageGenerator(XmppConnectionService service) {
		this.mXmppConnectionService = service;
	}

	private String nextId() {
		return new BigInteger(50, mXmppConnectionService.getRNG()).toString(32);
	}

	public MessagePacket generateChat(QuasafenMessage message) {
		return generateChat(message, false);
	}

	/**
	 * The message to its contact. Its remote id is the stanza id (made here if it has none), so
	 * receipts and markers find the stored row; addDelay stamps it with the original send time.
	 */
	public MessagePacket generateChat(QuasafenMessage message, boolean addDelay) {
		if (message.getRemoteMsgId() == null || message.getRemoteMsgId().length() == 0) {
			message.setRemoteMsgId(nextId());
		}
		MessagePacket packet = new MessagePacket();
		// a group's message goes to its room
		packet.setType(message.getContactType() == QuasafenContract.ContactStateType.MY_CONTACTS_GROUP
				? MessagePacket.TYPE_GROUPCHAT : MessagePacket.TYPE_CHAT);
		packet.setTo(message.getContactJId());
		packet.setId(message.getRemoteMsgId());
		addContent(packet, message);
		packet.addChild("request", NS_RECEIPTS);
		packet.addChild("markable", NS_CHAT_MARKERS);
		if (addDelay && message.getTimeSent() > 0) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			packet.addChild("delay", NS_DELAY).setAttribute("stamp", format.format(new Date(message.getTimeSent())));
		}
		return packet;
	}

	private void addContent(MessagePacket packet, QuasafenMessage message) {
		if (message.getType() == QuasafenContract.MessageQuasafenType.TYPE_TEXT) {
			packet.setBody(message.getBody());
		} else {
			packet.setBody(message.getMediaUrl() == null ? "" : message.getMediaUrl());
			Element media = packet.addChild("media", NS_MEDIA);
			media.setAttribute("type", String.valueOf(message.getType()));
			media.setAttribute("mime", message.getMediaMimeType());
			media.setAttribute("name", message.getMediaName());
			media.setAttribute("size", String.valueOf(message.getMediaSize()));
			media.setAttribute("duration", String.valueOf(message.getMediaDuration()));
			media.setAttribute("hash", message.getMediaHash());
		}
	}

	/**
	 * A message to an MTF: with a soulmate set, a "messageslist" holding the message itself and
	 * a copy for the soulmate; without one, just the message.
	 */
	public Element generateMtfChat(QuasafenMessage message) {
		MessagePacket packet = generateChat(message);
		String soulmate = PrefUtils.getPrefUserSoulmateJabberId(mXmppConnectionService);
		if (soulmate == null || soulmate.length() == 0) {
			return packet;
		}
		Element list = new Element("messageslist");
		list.addChild(packet);
		MessagePacket copy = generateMtfCopy(soulmate, message.getContactJId(), "out");
		addContent(copy, message);
		list.addChild(copy);
		return list;
	}

	/**
	 * A copy for the soulmate of one message between this account and its MTF partner;
	 * direction "out" for a message this account sent, "in" for one it received.
	 */
	public MessagePacket generateMtfCopy(String soulmate, String partner, String direction) {
		MessagePacket copy = new MessagePacket();
		copy.setType(MessagePacket.TYPE_CHAT);
		copy.setTo(soulmate);
		copy.setId(nextId());
		Element mtf = copy.addChild("mtf", NS_MTF);
		mtf.setAttribute("with", partner);
		mtf.setAttribute("direction", direction);
		return copy;
	}

	/**
	 * Delivery receipt for a received message.
	 */
	public MessagePacket received(MessagePacket original) {
		MessagePacket receipt = new MessagePacket();
		receipt.setTo(original.getFrom());
		receipt.setId(nextId());
		receipt.addChild("received", NS_RECEIPTS).setAttribute("id", original.getId());
		return receipt;
	}
}
