/*
 * Callback handed each parsed incoming message stanza together with its account.
 */
package in.quasafen.conversations.xmpp;

import in.quasafen.conversations.entities.Account;
import in.quasafen.conversations.xmpp.stanzas.MessagePacket;

public interface OnMessagePacketReceived extends PacketReceived {
	void onMessagePacketReceived(Account account, MessagePacket packet);
}
