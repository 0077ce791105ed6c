/*
 * Presence stanza with nothing beyond the shared to, from and id accessors.
 */
package in.quasafen.conversations.xmpp.stanzas;

public class PresencePacket extends AbstractStanza {

	public PresencePacket() {
		super("presence");
	}
}
