/*
 * Builds presence stanzas for the service: the account's own available presence, a subscription
 * request to a contact, and approval of a request from a jid.
 */
package in.quasafen.conversations.generator;

import in.quasafen.conversations.entities.Account;
import in.quasafen.conversations.entities.QuasafenContact;
import in.quasafen.conversations.services.XmppConnectionService;
import in.quasafen.conversations.xmpp.stanzas.PresencePacket;

public class PresenceGenerator {

	private final XmppConnectionService mXmppConnectionService;

	public PresenceGenerator(XmppConnectionService service) {
		this.mXmppConnectionService = service;
	}

	/**
	 * The account's own available presence.
	 */
	public PresencePacket sendPresence(Account account) {
		PresencePacket packet = new PresencePacket();
		// There is no to and no type, so this is a plain available presence sent to the server;
		// the priority is the fixed value 24 whatever account is passed.
		packet.addChild("priority").setContent("24");
		return packet;
	}

	public PresencePacket requestPresenceUpdatesFrom(QuasafenContact contact) {
		PresencePacket packet = new PresencePacket();
		// subscribe asks the contact to share its presence; sendPresenceUpdatesTo below answers
		// with subscribed to let jid see ours.
		packet.setAttribute("type", "subscribe");
		packet.setTo(contact.getJid());
		return packet;
	}

	public PresencePacket sendPresenceUpdatesTo(String jid) {
		PresencePacket packet = new PresencePacket();
		packet.setAttribute("type", "subscribed");
		packet.setTo(jid);
		return packet;
	}
}
