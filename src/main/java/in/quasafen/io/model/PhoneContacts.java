/*
 * Describes one phone contact entry and derives an import hash from only its raw contact id and
 * data version, so a changed name, number or label alone leaves the hash unchanged. The
 * constructor also capitalizes the display name's first letter.
 */
package in.quasafen.io.model;

import in.quasafen.utils.HashUtils;

public class PhoneContacts {

    public int phoneContactsId;

    public int rawContactsId;

    public String phoneNumber;

    public String displayName;

    public int phoneType;

    public String phoneLabel;

    public int phoneContactsDataVersion;

    /**
     * For rawContactsId 0 and version 3 this hashes "rawContactsId-1phoneContactsDataVersion3",
     * since a zero raw id is written as -1.
     */
    public String getImportHashcode() {
        StringBuilder sb = new StringBuilder();
        sb.append("rawContactsId").append(rawContactsId == 0?-1:rawContactsId)
                .append( "phoneContactsDataVersion").append(phoneContactsDataVersion);
        return HashUtils.computeWeakHash(sb.toString());
    }

    public PhoneContacts(int phoneContactsId,String phoneNumber, int rawContactsId,String displayName,int phoneType,String phoneLabel,int phoneContactsDataVersion) {
        this.phoneContactsId = phoneContactsId;
        this.rawContactsId = rawContactsId;
        this.phoneNumber = phoneNumber;
        // displayName must be non-null and non-empty, as charAt(0) throws otherwise; "alice"
        // becomes "Alice".
        char c = displayName.charAt(0);
        if(!Character.isUpperCase(c))
            this.displayName =  (Character.toUpperCase(c) + displayName.substring(1,displayName.length()));
        else
            this.displayName = displayName;
        this.phoneType = phoneType;
        this.phoneLabel = phoneLabel;
        this.phoneContactsDataVersion = phoneContactsDataVersion;
    }

}
