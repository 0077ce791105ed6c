/*
 * Feeds phone-book rows through TestSupport.phoneContacts into PhoneContactsDataHandler. It then
 * checks the contact rows the provider ends up with and how many operations each sync applies. The
 * first test runs three syncs in a row: a first import, an unchanged repeat, and one after a phone
 * has gone. The second test checks two numbers under one raw contact.
 */
package in.quasafen.sync.contacts;

import android.content.Context;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import in.quasafen.provider.QuasafenContract;
import in.quasafen.provider.QuasafenProvider;

import static in.quasafen.TestSupport.contactRows;
import static in.quasafen.TestSupport.phoneContacts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The phone-contacts import of a sync: new phones become contacts, an unchanged phone book costs
 * nothing, and a phone that is gone is soft-deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneContactsDataHandlerTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Registers the provider so the handler's writes and nameOf's queries reach the same
        // database.
        Robolectric.setupContentProvider(QuasafenProvider.class, "in.quasafen.authority");
    }

    @Test
    public void importsUpdatesNothingUnchangedAndSoftDeletesGonePhones() {
        // phone _id, number, raw contact id, name, type, label, data version
        Object[] asha = { 11, "+91 98765 43210", 1, "asha", 2, null, 1 };
        Object[] ravi = { 12, "09876501234", 2, "Ravi", 2, null, 1 };
        // A five-digit number: the first sync applies two operations and contactRows ends at 2, so
        // this number never becomes a contact.
        Object[] shortNumber = { 13, "12345", 3, "Shorty", 2, null, 1 };
        phoneContacts(asha, ravi, shortNumber);

        PhoneContactsDataHandler first = new PhoneContactsDataHandler(context);
        first.syncBaseContactsData("");
        assertEquals(2, first.getContentProviderOperationsDone());
        // Numbers come out as 91 plus ten digits: "+91 98765 43210" loses its spaces and sign, and
        // "09876501234" loses its leading 0. The name "asha" is stored capitalized.
        assertEquals("Asha", nameOf("919876543210"));
        assertEquals("Ravi", nameOf("919876501234"));

        PhoneContactsDataHandler unchanged = new PhoneContactsDataHandler(context);
        unchanged.syncBaseContactsData("");
        assertEquals(0, unchanged.getContentProviderOperationsDone());

        phoneContacts(asha);
        PhoneContactsDataHandler gone = new PhoneContactsDataHandler(context);
        gone.syncBaseContactsData("");
        // Ravi's removal takes one operation. His number no longer gives a name, yet contactRows
        // still reports 2, so his row is kept.
        assertEquals(1, gone.getContentProviderOperationsDone());
        assertNull(nameOf("919876501234"));
        assertEquals(2, contactRows());
    }

    private String nameOf(String number) {
        Cursor c = context.getContentResolver().query(QuasafenContract.Contacts.CONTENT_URI,
                new String[] { "display_name" }, "number = ?", new String[] { number }, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** Both numbers of one phone contact stay, and a second import finds nothing to change. */
    @Test
    public void bothNumbersOfOneContactStay() {
        // Both rows share raw contact id 1 but differ in phone id, type and data version.
        phoneContacts(new Object[] { 11, "9876543210", 1, "Asha", 2, null, 1 },
                new Object[] { 12, "9876501234", 1, "Asha", 3, null, 4 });
        new PhoneContactsDataHandler(context).syncBaseContactsData("");

        PhoneContactsDataHandler again = new PhoneContactsDataHandler(context);
        again.syncBaseContactsData("");
        // Zero means neither number looks changed to the second import.
        assertEquals(0, again.getContentProviderOperationsDone());
        assertEquals("Asha", nameOf("919876543210"));
        assertEquals("Asha", nameOf("919876501234"));
    }
}
