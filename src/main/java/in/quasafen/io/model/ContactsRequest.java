/*
 * Holds an id and a phone number, both assigned by the constructor.
 */
package in.quasafen.io.model;

public class ContactsRequest {

    int id;
    String number;

    public ContactsRequest(int id, String number) {
        this.id = id;
        this.number =number;
    }
}
