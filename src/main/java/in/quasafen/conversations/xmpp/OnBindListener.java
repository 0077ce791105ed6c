/*
 * Called after resource bind and any required session succeed, just before the account goes
 * online.
 */
package in.quasafen.conversations.xmpp;

import in.quasafen.conversations.entities.Account;

public interface OnBindListener {
	void onBind(Account account);
}
