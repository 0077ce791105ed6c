/*
 * Callback that reports a contact going online or offline.
 */
package in.quasafen.conversations.xmpp;

import in.quasafen.conversations.entities.QuasafenContact;

public interface OnContactStatusChanged {
	void onContactStatusChanged(QuasafenContact contact, boolean online);
}
