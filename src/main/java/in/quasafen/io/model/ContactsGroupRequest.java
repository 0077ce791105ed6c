/*
 * Holds an id and a jabber_id, both assigned by the constructor.
 */
package in.quasafen.io.model;

public class ContactsGroupRequest {

    int id;
    String jabber_id;

    public ContactsGroupRequest(int id, String jabber_id) {
        this.id = id;
        this.jabber_id =jabber_id;
    }
}
