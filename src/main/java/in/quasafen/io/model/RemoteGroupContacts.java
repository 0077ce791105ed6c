/*
 * Holds a remote group contact and reduces its fields to an import hash built from one labelled
 * concatenation of all five fields.
 */
package in.quasafen.io.model;

import in.quasafen.utils.HashUtils;

public class RemoteGroupContacts {

    public int id;

    public String name;

    public String timestamp;

    public String jabber_id;

    public int relation;

    public String getImportHashcode()
    {
        StringBuilder sb = new StringBuilder();
        // Null strings and zero ints add nothing after their label, so id 0 yields just "id" and
        // relation 0 just "contact_state".
        sb
            .append( "id").append( id == 0 ? "" : id )
            .append( "number").append( name == null ? "" : name)
            .append( "jabber_id").append( jabber_id == null ? "" : jabber_id)
            .append( "timestamp").append( timestamp == null ? "" : timestamp)
            .append( "contact_state").append( relation == 0 ? "" : relation);
        String hashcode = HashUtils.computeWeakHash( sb.toString());
        return hashcode;
    }

}
