/*
 * Drives QuasafenProvider through the ContentResolver in one long scenario. It registers the
 * provider and inserts three contacts flagged as coming from the sync adapter. It then checks
 * updates by row id and by raw contact id, the friends and MTF list queries, a soulmate row read
 * back with its contact's number, the notification timestamp and list queries, and a group chat
 * participant row. A final delete of the base URI empties everything. A second test reopens
 * QuasafenDatabase after lowering its stored version and expects the version raised to 3.
 */
package in.quasafen.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static in.quasafen.provider.QuasafenContract.addCallerIsSyncAdapterParameter;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The provider's URIs as the sync and the lists it fills use them: contact rows by row id and by
 * raw contact id, the friends and MTF lists, the soulmate joined to its contact, notification
 * times and lists, group chat rows, and the wipe of the whole database.
 */
@RunWith(RobolectricTestRunner.class)
public class QuasafenProviderTest {

    /**
     * The resolver finds its provider at each call, so it reaches the provider that is registered
     * later in the test.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void theUrisOfTheSync() {
        // Registers the provider under its authority so the resolver's calls reach it; every check
        // below depends on this.
        Robolectric.setupContentProvider(QuasafenProvider.class, "in.quasafen.authority");
        Uri contacts = addCallerIsSyncAdapterParameter(QuasafenContract.Contacts.CONTENT_URI);
        // The three contacts get raw ids 7, 8 and 9 and states 30, 30 and 10; id() turns each
        // returned URI into the row's _id for the URIs built below.
        int friend = id(resolver.insert(contacts, contact("919800000001", 7, 30)));
        int mtf = id(resolver.insert(contacts, contact("919800000002", 8, 30)));
        int soulmate = id(resolver.insert(contacts, contact("919800000003", 9, 10)));

        ContentValues state = new ContentValues();
        state.put("contact_state", 20);
        // Moves the second contact from state 30 to 20, which leaves only the first contact with
        // 30. The two list queries below each expect exactly one row: the friends list gives the
        // first contact and the MTF list gives the second.
        assertEquals(1, resolver.update(QuasafenContract.Contacts.buildBaseColumnContactUri(mtf), state, null, null));
        ContentValues name = new ContentValues();
        name.put("display_name", "Asha");
        // Raw contact id 7 belongs to the first contact, so the new name is read back through that
        // contact's row id.
        assertEquals(1, resolver.update(QuasafenContract.Contacts.buildRawContactUri(7), name, null, null));
        assertEquals("Asha", one(QuasafenContract.Contacts.buildBaseColumnContactUri(friend), "display_name"));
        assertEquals(String.valueOf(friend),
                one(QuasafenContract.Messages.buildFriendsContactsQueryUri(), "_id"));
        assertEquals(String.valueOf(mtf), one(QuasafenContract.Messages.buildMtfContactsQueryUri(), "_id"));

        ContentValues soulmateRow = new ContentValues();
        soulmateRow.put("jid", "919800000003@chat.example");
        soulmateRow.put("soulmate_contact_base_id", soulmate);
        // soulmate_contact_base_id links this row to the third contact's _id, which is how the
        // soulmate query below can give that contact's number.
        resolver.insert(QuasafenContract.Soulmate.CONTENT_URI, soulmateRow);
        ContentValues location = new ContentValues();
        location.put("latitude", 12.5);
        // Row id 1 is the soulmate row just inserted, the first row in this table.
        assertEquals(1, resolver.update(QuasafenContract.Soulmate.buildBaseColumnSoulmateUri("1"), location, null, null));
        assertEquals("919800000003", one(QuasafenContract.Soulmate.CONTENT_URI, "number"));
        assertEquals("12.5", one(QuasafenContract.Soulmate.CONTENT_URI, "quasafen_soulmate.latitude"));

        Uri notifications = addCallerIsSyncAdapterParameter(QuasafenContract.Notifications.CONTENT_URI);
        // The three notifications have types 22, 1 and 24, with times in seconds.
        resolver.insert(notifications, notification(22, 1700000100L));
        resolver.insert(notifications, notification(1, 1700000200L));
        resolver.insert(notifications, notification(24, 1700000050L));
        // With true, the largest time is 1700000100, the type 22 row's, so the later type 1 row
        // (1700000200) is not counted; with false it is.
        assertEquals("1700000100", one(QuasafenContract.Notifications.buildNotificationsTimestampUri(true), "max_timestamp"));
        assertEquals("1700000200", one(QuasafenContract.Notifications.buildNotificationsTimestampUri(false), "max_timestamp"));
        // The list for false has a single row, the type 1 notification, and gives its time in
        // milliseconds: 1700000200 × 1000.
        assertEquals("1700000200000", one(QuasafenContract.Notifications.buildNotificationsQueryUri(false), "notification_timestamp"));

        ContentValues participant = new ContentValues();
        participant.put("group_contacts_id", 40);
        // Group contact id 40 and participant contact id -1; the group URI built from "40" must
        // give back this full jid.
        participant.put("participant_contact_id", -1);
        participant.put("participant_full_jid", "room@conference.chat.example/919800000009");
        resolver.insert(QuasafenContract.Groupchat.CONTENT_URI, participant);
        assertEquals("room@conference.chat.example/919800000009",
                one(QuasafenContract.Groupchat.buildGroupContactIdUri("40"), "participant_full_jid"));

        // The delete of the base URI reports 1 and leaves both the contacts table and the friends
        // list empty.
        assertEquals(1, resolver.delete(QuasafenContract.BASE_CONTENT_URI, null, null));
        assertArrayEquals(new int[] { 0, 0 }, new int[] { count(QuasafenContract.Contacts.CONTENT_URI),
                count(QuasafenContract.Messages.buildFriendsContactsQueryUri()) });
    }

    private static ContentValues contact(String number, int rawId, int state) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("raw_contact_id", rawId);
        values.put("jid", number + "@chat.example");
        values.put("is_quasafen_user", 1);
        values.put("contact_source_type", 1);
        values.put("contact_state", state);
        return values;
    }

    private static ContentValues notification(int type, long seconds) {
        ContentValues values = new ContentValues();
        values.put("jid", "919800000001@chat.example");
        values.put("notification_type", type);
        values.put("notification_timestamp", seconds);
        return values;
    }

    /** The contact's _id: the last segment of the URI an insert returns. */
    private static int id(Uri inserted) {
        // Throws NumberFormatException if the last segment is not a number.
        return Integer.parseInt(inserted.getLastPathSegment());
    }

    /** The column of the only row the URI gives. */
    private String one(Uri uri, String column) {
        Cursor c = resolver.query(uri, new String[] { column }, null, null, null);
        try {
            // The URI is the failure message, so a failing check names the URI whose row count was
            // not 1.
            assertEquals(uri.toString(), 1, c.getCount());
            c.moveToFirst();
            return c.getString(0);
        } finally {
            c.close();
        }
    }

    private int count(Uri uri) {
        // The table-qualified _id serves both URIs counted here: the plain contacts URI and the
        // friends list query.
        Cursor c = resolver.query(uri, new String[] { "quasafen_contacts._id" }, null, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /** A database of the older version, tables and all, is made anew when the app opens it. */
    @Test
    public void anOlderDatabaseIsUpgraded() {
        QuasafenDatabase old = new QuasafenDatabase(RuntimeEnvironment.getApplication());
        old.getWritableDatabase().setVersion(2);
        // Stores version 2 and closes, so the next helper opens a file whose version is below its
        // own, and SQLiteOpenHelper runs its upgrade.
        old.close();
        QuasafenDatabase upgraded = new QuasafenDatabase(RuntimeEnvironment.getApplication());
        // getWritableDatabase opens the file and triggers the upgrade; 3 is the version this
        // helper expects.
        assertEquals(3, upgraded.getWritableDatabase().getVersion());
        upgraded.close();
    }
}
