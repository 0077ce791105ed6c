/*
 * Handles the IQs that reach the connection without a waiting callback, choosing by type. Result
 * IQs are checked only for a nickname item. Set and get IQs are matched in turn as roster push,
 * ping and disco#info; anything else gets an error reply. IQs of type error are left alone, so no
 * reply is ever sent to one. firstItem digs the first pubsub item out of a result, and the public
 * avatarData uses it for callers that hold an avatar data result.
 */
package in.quasafen.conversations.parser;

import android.content.ContentValues;

import in.quasafen.conversations.entities.Account;
import in.quasafen.conversations.generator.IqGenerator;
import in.quasafen.conversations.services.XmppConnectionService;
import in.quasafen.conversations.xml.Element;
import in.quasafen.conversations.xmpp.OnIqPacketReceived;
import in.quasafen.conversations.xmpp.stanzas.IqPacket;
import in.quasafen.provider.QuasafenContract;

/**
 * IQs that no callback waits for: nickname results (XEP-0172) go to the contact's
 * quasafen_name; roster pushes are stored and confirmed; pings and disco#info are answered;
 * any other get or set gets service-unavailable.
 */
public class IqParser implements OnIqPacketReceived {

	private final XmppConnectionService mXmppConnectionService;

	public IqParser(XmppConnectionService service) {
		this.mXmppConnectionService = service;
	}

	@Override
	public void onIqPacketReceived(Account account, IqPacket packet) {
		int type = packet.getType();
		// Any result without a nick item, or without a from, is dropped here.
		if (type == IqPacket.TYPE_RESULT) {
			String nick = nickname(packet);
			if (nick != null && packet.getFrom() != null) {
				ContentValues values = new ContentValues(1);
				values.put("quasafen_name", nick);
				// The resource is cut off from the from jid, so the contact row is matched by bare
				// jid; for example a@b/phone updates the row of a@b.
				mXmppConnectionService.getContentResolver().update(
						QuasafenContract.Contacts.buildJIdUri(packet.getFrom().split("/", 2)[0]), values, null, null);
			}
		} else if (type == IqPacket.TYPE_SET || type == IqPacket.TYPE_GET) {
			Element roster = packet.findChild("query", "jabber:iq:roster");
			if (type == IqPacket.TYPE_SET && roster != null) {
				// A push without ver leaves the stored roster version as it was.
				if (roster.getAttribute("ver") != null) {
					account.setRosterVersion(roster.getAttribute("ver"));
				}
				// Besides the version, nothing else in the push is read here; the empty result is
				// the confirmation the server waits for.
				mXmppConnectionService.sendIqPacket(packet.generateResponse(IqPacket.TYPE_RESULT), null);
			} else if (packet.hasChild("ping", "urn:xmpp:ping")) {
				mXmppConnectionService.sendIqPacket(packet.generateResponse(IqPacket.TYPE_RESULT), null);
			} else if (type == IqPacket.TYPE_GET && packet.hasChild("query", "http://jabber.org/protocol/disco#info")) {
				IqPacket response = packet.generateResponse(IqPacket.TYPE_RESULT);
				Element query = response.query("http://jabber.org/protocol/disco#info");
				// The identity and this feature list tell other entities what this client handles;
				// a feature added to the client would be listed in this array.
				query.addChild("identity").setAttribute("category", "client").setAttribute("type", "phone");
				String[] features = { "http://jabber.org/protocol/disco#info", "urn:xmpp:ping", "urn:xmpp:receipts",
						"urn:xmpp:chat-markers:0", "http://jabber.org/protocol/muc" };
				for (String feature : features) {
					query.addChild("feature").setAttribute("var", feature);
				}
				mXmppConnectionService.sendIqPacket(response, null);
			} else {
				// Anything that matched nothing above ends here, including a roster query sent as
				// a get.
				IqPacket response = packet.generateResponse(IqPacket.TYPE_ERROR);
				Element error = response.addChild("error");
				error.setAttribute("type", "cancel");
				error.addChild("service-unavailable", "urn:ietf:params:xml:ns:xmpp-stanzas");
				mXmppConnectionService.sendIqPacket(response, null);
			}
		}
	}

	/**
	 * Returns null if pubsub or items is missing, or if items names another node. A null node
	 * accepts any node; for example, items for the avatar data node give null when the nick node
	 * is asked for.
	 */
	private static Element firstItem(IqPacket packet, String node) {
		Element pubsub = packet.findChild("pubsub", IqGenerator.NS_PUBSUB);
		if (pubsub == null) {
			return null;
		}
		Element items = pubsub.findChild("items");
		if (items == null || (node != null && !node.equals(items.getAttribute("node")))) {
			return null;
		}
		return items.findChild("item");
	}

	private static String nickname(IqPacket packet) {
		Element item = firstItem(packet, IqGenerator.NODE_NICK);
		if (item == null) {
			return null;
		}
		Element nick = item.findChild("nick", IqGenerator.NODE_NICK);
		return nick == null ? null : nick.getContent();
	}

	/**
	 * The base64 image of an avatar data result, or null.
	 */
	public String avatarData(IqPacket packet) {
		// This is public so callers holding an avatar data result can read the image out of it.
		Element item = firstItem(packet, IqGenerator.NODE_AVATAR_DATA);
		if (item == null) {
			return null;
		}
		Element data = item.findChild("data", IqGenerator.NODE_AVATAR_DATA);
		return data == null ? null : data.getContent();
	}
}
