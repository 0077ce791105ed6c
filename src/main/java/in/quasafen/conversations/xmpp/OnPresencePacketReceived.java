/*
 * Callback handed each parsed incoming presence stanza together with its account.
 */
package in.quasafen.conversations.xmpp;

import in.quasafen.conversations.entities.Account;
import in.quasafen.conversations.xmpp.stanzas.PresencePacket;

public interface OnPresencePacketReceived extends PacketReceived {
	void onPresencePacketReceived(Account account, PresencePacket packet);
}
