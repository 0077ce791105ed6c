/*
 * Holds a remote phone contact and derives an import hash from one labelled concatenation of all
 * seven fields, so the hash covers every field.
 */
package in.quasafen.io.model;

import in.quasafen.utils.HashUtils;

public class RemotePhoneContacts {

    public int id;

    public String gender;

    public String number;

    public String timestamp;

    public String screen_name;

    public String jabber_id;

    public int relation;

    public String getImportHashcode()
    {
        StringBuilder sb = new StringBuilder();
        // Each value follows its label; null strings and zero ints contribute nothing, so id 0 and
        // relation 0 leave "id" and "contact_state" with nothing after them.
        sb
          .append( "id").append( id == 0 ? "" : id )
          .append( "number").append( number == null ? "" : number)
          .append( "jabber_id").append( jabber_id == null ? "" : jabber_id)
          .append( "gender").append( gender == null ? "" : gender)
          .append( "screen_name").append( screen_name == null ? "" : screen_name)
          .append( "timestamp").append( timestamp == null ? "" : timestamp)
          .append( "contact_state").append( relation == 0 ? "" : relation);
        String hashcode = HashUtils.computeWeakHash( sb.toString());
        return hashcode;
    }

}
