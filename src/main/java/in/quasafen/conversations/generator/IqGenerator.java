/*
 * Builds the IQ stanzas for publishing and fetching the nickname and avatar through pubsub, and
 * for accepting a newly created room's configuration. Two private helpers make the envelope. One
 * is a set IQ with pubsub/publish, the other a get IQ with pubsub/items, and each names the node.
 * The public methods build the item that goes inside and set the addressee where needed.
 * requestNickname is static and needs no instance; the other builders belong to an instance made
 * with the service.
 */
package in.quasafen.conversations.generator;

import in.quasafen.conversations.services.XmppConnectionService;
import in.quasafen.conversations.xml.Element;
import in.quasafen.conversations.xmpp.pep.Avatar;
import in.quasafen.conversations.xmpp.stanzas.IqPacket;

/**
 * IQs for the PEP nickname (XEP-0172) and avatar (XEP-0084) nodes.
 */
public class IqGenerator {

	public static final String NS_PUBSUB = "http://jabber.org/protocol/pubsub";
	public static final String NODE_NICK = "http://jabber.org/protocol/nick";
	public static final String NODE_AVATAR_DATA = "urn:xmpp:avatar:data";
	public static final String NODE_AVATAR_METADATA = "urn:xmpp:avatar:metadata";

	private final XmppConnectionService mXmppConnectionService;

	public IqGenerator(XmppConnectionService service) {
		this.mXmppConnectionService = service;
	}

	/**
	 * The result is a set IQ with no to attribute, so per XMPP it is handled by the account's own
	 * bare jid, which holds its PEP nodes.
	 */
	private static IqPacket publish(String node, Element item) {
		IqPacket packet = new IqPacket(IqPacket.TYPE_SET);
		Element pubsub = packet.addChild("pubsub", NS_PUBSUB);
		Element publish = pubsub.addChild("publish");
		publish.setAttribute("node", node);
		publish.addChild(item);
		return packet;
	}

	/**
	 * A null item asks for every item of the node; an item carrying an id asks for just that one,
	 * as retrieveAvatar does.
	 */
	private static IqPacket retrieve(String node, Element item) {
		IqPacket packet = new IqPacket(IqPacket.TYPE_GET);
		Element pubsub = packet.addChild("pubsub", NS_PUBSUB);
		Element items = pubsub.addChild("items");
		items.setAttribute("node", node);
		if (item != null) {
			items.addChild(item);
		}
		return packet;
	}

	/**
	 * The nickname of jid; the answer goes to IqParser.
	 */
	public static IqPacket requestNickname(String jid) {
		IqPacket packet = retrieve(NODE_NICK, null);
		packet.setTo(jid);
		return packet;
	}

	public IqPacket publishNickname(String nickname) {
		Element item = new Element("item");
		item.addChild("nick", NODE_NICK).setContent(nickname);
		return publish(NODE_NICK, item);
	}

	public IqPacket publishAvatar(Avatar avatar) {
		Element item = new Element("item");
		// The item id is the avatar's SHA-1 sum. publishAvatarMetadata gives its item and info the
		// same id, so a reader of the metadata can fetch this data item by it.
		item.setAttribute("id", avatar.sha1sum);
		item.addChild("data", NODE_AVATAR_DATA).setContent(avatar.image);
		return publish(NODE_AVATAR_DATA, item);
	}

	public IqPacket publishAvatarMetadata(Avatar avatar) {
		Element item = new Element("item");
		item.setAttribute("id", avatar.sha1sum);
		Element info = item.addChild("metadata", NODE_AVATAR_METADATA).addChild("info");
		// bytes, height, width and type describe the image published by publishAvatar, and both
		// are read from the same Avatar object.
		info.setAttribute("bytes", String.valueOf(avatar.size));
		info.setAttribute("id", avatar.sha1sum);
		info.setAttribute("height", String.valueOf(avatar.height));
		info.setAttribute("width", String.valueOf(avatar.width));
		info.setAttribute("type", avatar.type);
		return publish(NODE_AVATAR_METADATA, item);
	}

	/**
	 * Empty metadata: the avatar is switched off.
	 */
	public IqPacket removeAvatar() {
		Element item = new Element("item");
		// The id is the fixed text stop, and the metadata element is left with no info child.
		item.setAttribute("id", "stop");
		item.addChild("metadata", NODE_AVATAR_METADATA);
		return publish(NODE_AVATAR_METADATA, item);
	}

	/**
	 * The latest avatar metadata of jid; null asks for the own account's.
	 */
	public IqPacket retrieveAvatarMetaData(String jid) {
		IqPacket packet = retrieve(NODE_AVATAR_METADATA, null);
		// max_items=1 limits the answer to the newest metadata item. This attribute is added after
		// retrieve has built the items element.
		packet.findChild("pubsub").findChild("items").setAttribute("max_items", "1");
		if (jid != null) {
			packet.setTo(jid);
		}
		return packet;
	}

	public IqPacket retrieveAvatar(Avatar avatar) {
		Element item = new Element("item");
		item.setAttribute("id", avatar.sha1sum);
		IqPacket packet = retrieve(NODE_AVATAR_DATA, item);
		// The request goes to the avatar's owner, because it names one item of that jid's data
		// node by its SHA-1 id.
		packet.setTo(avatar.owner);
		return packet;
	}

	/**
	 * Accepts the default configuration of a room this account just created (XEP-0045 10.1.2),
	 * which unlocks it for the other members.
	 */
	public IqPacket instantRoomConfiguration(String roomJid) {
		IqPacket packet = new IqPacket(IqPacket.TYPE_SET);
		packet.setTo(roomJid);
		// A submitted data form with no fields keeps every default of the room.
		Element x = packet.query("http://jabber.org/protocol/muc#owner").addChild("x", "jabber:x:data");
		x.setAttribute("type", "submit");
		return packet;
	}
}
