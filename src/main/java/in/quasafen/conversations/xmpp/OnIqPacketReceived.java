/*
 * Callback for an iq stanza, either a reply matched to a pending request by id or any unmatched
 * one.
 */
package in.quasafen.conversations.xmpp;

import in.quasafen.conversations.entities.Account;
import in.quasafen.conversations.xmpp.stanzas.IqPacket;

public interface OnIqPacketReceived extends PacketReceived {
	void onIqPacketReceived(Account account, IqPacket packet);
}
