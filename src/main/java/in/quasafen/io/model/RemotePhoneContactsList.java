/*
 * Wraps a list of RemotePhoneContacts in a single public field.
 */
package in.quasafen.io.model;

import java.util.List;

public class RemotePhoneContactsList {

    public List<RemotePhoneContacts> remotePhoneContactsList;
}
