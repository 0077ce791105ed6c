/*
 * Called when the connection moves the account to a different status.
 */
package in.quasafen.conversations.xmpp;

import in.quasafen.conversations.entities.Account;

public interface OnStatusChanged {
	void onStatusChanged(Account account);
}
