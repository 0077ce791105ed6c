/*
 * Callback given a sent message's id once a stream management ack covers it.
 */
package in.quasafen.conversations.xmpp;

import in.quasafen.conversations.entities.Account;

public interface OnMessageAcknowledged {
	void onMessageAcknowledged(Account account, String id);
}
