package in.quasafen.sync.contacts;

import android.accounts.Account;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import com.android.volley.VolleyError;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import in.quasafen.provider.QuasafenContract;
import in.quasafen.provider.QuasafenProvider;
import in.quasafen.push.VolleyServiceSocket;
import in.quasafen.ui.extras.SoulmateBroadcastReceiver;
import in.quasafen.utils.AccountUtils;
import in.quasafen.utils.PrefUtils;

import static in.quasafen.TestSupport.freshNumber;
import static in.quasafen.TestSupport.http;
import static in.quasafen.TestSupport.phoneContacts;
import static in.quasafen.TestSupport.relation;
import static in.quasafen.TestSupport.setUpUser;
import static in.quasafen.TestSupport.sync;
import static in.quasafen.TestSupport.verifiedUser;
import static in.quasafen.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Syncs of a set-up user, run as the host runs the sync adapter, against the backend stand-in:
 * the phone's contacts are imported and matched by /user/contactscan, circles and groups made on
 * the backend are stored, notifications and the soulmate's location arrive.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncAdapterTest.PendingSyncs.class)
public class SyncAdapterTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(QuasafenProvider.class, "in.quasafen.authority");
    }

    /** Phone contacts of which two are registered users end up as friends with their jids. */
    @Test
    public void phoneContactsOfRegisteredUsersBecomeFriends() throws Exception {
        String asha = freshNumber(), ravi = freshNumber(), stranger = freshNumber();
        String ashaJid = verifiedUser(asha, "f")[0];
        String raviJid = verifiedUser(ravi, "m")[0];
        setUpUser(freshNumber());
        phoneContacts(new Object[] { 11, "+" + asha, 1, "Asha", 2, null, 1 },
                new Object[] { 12, "0" + ravi.substring(2), 2, "Ravi", 2, null, 1 },
                new Object[] { 13, stranger, 3, "Stranger", 2, null, 1 });

        sync(SyncHelper.SYNC_ALL);

        assertArrayEquals(new String[] { ashaJid, "1", "30", "2" }, contact(asha));
        assertArrayEquals(new String[] { raviJid, "1", "30", "1" }, contact(ravi));
        assertArrayEquals(new String[] { null, "2", null, null }, contact(stranger));
    }

    /**
     * An MTF and a soulmate made on the backend arrive with their states: the MTF from the phone
     * book is updated, the soulmate the phone does not know is added and stored as the soulmate.
     */
    @Test
    public void mtfAndSoulmateMadeOnTheBackendArriveWithTheirStates() throws Exception {
        String asha = freshNumber(), ravi = freshNumber();
        String ashaJid = verifiedUser(asha, "f")[0];
        String raviJid = verifiedUser(ravi, "f")[0];
        String myJid = setUpUser(freshNumber())[0];
        relation("/user/addmtf", ashaJid, myJid);
        relation("/user/acceptmtf", myJid, ashaJid);
        relation("/user/addsoulmate", raviJid, myJid);
        relation("/user/acceptsoulmate", myJid, raviJid);
        phoneContacts(new Object[] { 11, asha, 1, "Asha", 2, null, 1 });

        sync(SyncHelper.SYNC_ALL);

        assertArrayEquals(new String[] { ashaJid, "1", "20", "2" }, contact(asha));
        assertArrayEquals(new String[] { raviJid, "1", "10", "2" }, contact(ravi));
        String raviId = row(QuasafenContract.Contacts.CONTENT_URI, "jid = ?", raviJid, "_id")[0];
        assertArrayEquals(new String[] { raviJid, raviId },
                row(QuasafenContract.Soulmate.CONTENT_URI, "quasafen_soulmate.jid = ?", raviJid,
                        "quasafen_soulmate.jid", "soulmate_contact_base_id"));
        assertEquals(raviJid, PrefUtils.getPrefUserSoulmateJabberId(app));
    }

    /**
     * The soulmate removed on the backend: the scan's empty soulmate list clears the soulmate and
     * is broadcast to the receiver the manifest declares.
     */
    @Test
    public void aSoulmateRemovedOnTheBackendIsClearedAndBroadcast() throws Exception {
        String ravi = freshNumber();
        String raviJid = verifiedUser(ravi, "f")[0];
        String myJid = setUpUser(freshNumber())[0];
        relation("/user/addsoulmate", raviJid, myJid);
        relation("/user/acceptsoulmate", myJid, raviJid);
        phoneContacts();
        sync(SyncHelper.SYNC_REMOTE_CONTACTS);
        assertEquals(raviJid, PrefUtils.getPrefUserSoulmateJabberId(app));

        relation("/user/removesoulmate", raviJid, myJid);
        sync(SyncHelper.SYNC_REMOTE_CONTACTS);

        assertNull(row(QuasafenContract.Soulmate.CONTENT_URI, null, null, "quasafen_soulmate.jid"));
        assertNull(PrefUtils.getPrefUserSoulmateJabberId(app));
        assertEquals("30", contact(ravi)[2]);
        Intent broadcast = new Intent(SoulmateBroadcastReceiver.NOTIFICATION);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> broadcast.getAction().equals(i.getAction())));
        assertTrue(shadowOf(app).getReceiversForIntent(broadcast).stream()
                .anyMatch(r -> r instanceof SoulmateBroadcastReceiver));
    }

    /**
     * A group joined on the backend is stored with its chat row, as is one whose jid the backend
     * sends with a leading space; once left there, it goes.
     */
    @Test
    public void groupsOfTheBackendAreStoredAndLeftOnesRemoved() throws Exception {
        String me = freshNumber();
        String myJid = setUpUser(me)[0];
        String room = "trip" + me + "@conference.chat.example";
        phoneContacts();
        http("/group/joingroup?app_version=1&device_id=test&group_jabber_id=" + room + "&member_jabber_id=" + myJid
                + "&name=Trip");
        String beach = "beach" + me + "@conference.chat.example";
        http("/group/joingroup?app_version=1&device_id=test&group_jabber_id=%20" + beach + "&member_jabber_id=" + myJid);

        sync(SyncHelper.SYNC_REMOTE_CONTACTS);

        String groupId = row(QuasafenContract.Contacts.CONTENT_URI, "jid = ? AND contact_state = 40", room,
                "_id", "quasafen_name")[0];
        assertEquals("Trip", row(QuasafenContract.Contacts.CONTENT_URI, "jid = ?", room, "quasafen_name")[0]);
        assertEquals(room + "/" + me, row(QuasafenContract.Groupchat.buildGroupContactIdUri(groupId), null, null,
                "participant_full_jid")[0]);
        String beachId = row(QuasafenContract.Contacts.CONTENT_URI, "jid = ?", beach, "_id")[0];
        assertEquals(beach + "/" + me, row(QuasafenContract.Groupchat.buildGroupContactIdUri(beachId), null, null,
                "participant_full_jid")[0]);

        http("/group/leavegroup?app_version=1&device_id=test&group_jabber_id=" + room + "&member_jabber_id=" + myJid);
        sync(SyncHelper.SYNC_REMOTE_CONTACTS);

        assertNull(row(QuasafenContract.Contacts.CONTENT_URI, "jid = ?", room, "_id"));
    }

    /**
     * My notifications and my soulmate's shared ones arrive, each in its list, and so does the
     * soulmate's location (seconds stored as milliseconds).
     */
    @Test
    public void notificationsAndTheSoulmatesLocationArrive() throws Exception {
        String asha = freshNumber(), ravi = freshNumber(), dev = freshNumber();
        String ashaJid = verifiedUser(asha, "f")[0];
        String[] raviUser = verifiedUser(ravi, "f");
        String devJid = verifiedUser(dev, "m")[0];
        String myJid = setUpUser(freshNumber())[0];
        relation("/user/addsoulmate", raviUser[0], myJid);
        relation("/user/acceptsoulmate", myJid, raviUser[0]);
        relation("/user/addmtf", ashaJid, myJid);
        relation("/user/addmtf", devJid, raviUser[0]);
        http("/user/location?app_version=1&device_id=test&jabber_id=" + raviUser[0]
                + "&latitude=12.97&longitude=77.59&timestamp=1700000000");
        phoneContacts();

        sync(SyncHelper.SYNC_ALL);

        // Ravi's soulmate request is among mine too; the sync's set of notifications has no order.
        assertArrayEquals(new String[] { ashaJid, "22", "MTF request" },
                row(QuasafenContract.Notifications.buildNotificationsQueryUri(true), "quasafen_notifications.jid = ?",
                        ashaJid, "quasafen_notifications.jid", "notification_type", "notification_title"));
        assertArrayEquals(new String[] { devJid, "1", "MTF request" },
                row(QuasafenContract.Notifications.buildNotificationsQueryUri(false), null, null,
                        "quasafen_notifications.jid", "notification_type", "notification_title"));
        assertArrayEquals(new String[] { "12.97", "77.59", "1700000000000" },
                row(QuasafenContract.Soulmate.CONTENT_URI, "quasafen_soulmate.jid = ?", raviUser[0],
                        "quasafen_soulmate.latitude", "quasafen_soulmate.longitude", "location_timestamp"));
    }

    /**
     * The backend no longer knows the user (the account was deleted elsewhere): the contact scan's
     * failure reply is not parsed, and the sync resets every contact it had matched, as the code does
     * with any error reply.
     */
    @Test
    public void aFailureReplyResetsTheMatchedContacts() throws Exception {
        String asha = freshNumber();
        String ashaJid = verifiedUser(asha, "f")[0];
        String myJid = setUpUser(freshNumber())[0];
        phoneContacts(new Object[] { 11, asha, 1, "Asha", 2, null, 1 });
        sync(SyncHelper.SYNC_ALL);
        assertEquals(ashaJid, contact(asha)[0]);

        assertEquals("success#|#", http("/user/unregister?app_version=1&device_id=test&jabber_id=" + myJid));
        sync(SyncHelper.SYNC_ALL);

        assertArrayEquals(new String[] { null, "2", "30", null }, contact(asha));
    }

    /**
     * A same-thread request the backend answers with an error (a path it does not serve): each of
     * the five returns null at once, and its error reaches the listener once.
     */
    @Test
    public void aFailedSameThreadRequestIsReportedOnceAndAtOnce() throws Exception {
        List<VolleyError> errors = new CopyOnWriteArrayList<>();
        VolleyServiceSocket socket = new VolleyServiceSocket(app, in.quasafen.Config.SERVICE_URL + "/gone", null, errors::add, 1,
                "test");
        List<String> answers = new CopyOnWriteArrayList<>();
        long start = System.currentTimeMillis();
        Thread thread = new Thread(() -> answers.addAll(Arrays.asList(
                socket.loadContactsDataOnSameThread(new JsonObject(), 2),
                socket.addGroupOnSameThread("room@conference.chat.example", "a", "a", "Room", 2),
                socket.fetchGroupData("room@conference.chat.example", 2),
                socket.loadNotificationsDataOnSameThread(true, 0, 2),
                socket.fetchSoulmateLocationOnSameThread(2))));
        thread.start();
        waitFor(() -> !thread.isAlive());

        assertEquals(Arrays.asList(null, null, null, null, null), answers);
        assertEquals(5, errors.size());
        assertTrue(System.currentTimeMillis() - start < 2000);
    }

    /** jid, is_quasafen_user, contact_state and gender of the contact with this number. */
    private String[] contact(String number) {
        return row(QuasafenContract.Contacts.CONTENT_URI, "number = ?", number,
                "jid", "is_quasafen_user", "contact_state", "gender");
    }

    private String[] row(Uri uri, String selection, String arg, String... columns) {
        Cursor c = app.getContentResolver().query(uri, columns, selection, arg == null ? null : new String[] { arg },
                null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            String[] values = new String[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = c.getString(i);
            }
            return values;
        } finally {
            c.close();
        }
    }

    /** A sync asked for while another runs is still to run when that one ends. */
    @Test
    public void aSyncAskedForDuringAnotherStillRuns() throws Exception {
        setUpUser(freshNumber());
        phoneContacts();
        Account account = AccountUtils.getActiveAccount(app);
        SyncHelper.requestManualSync(account, SyncHelper.SYNC_REMOTE_CONTACTS);
        sync(SyncHelper.SYNC_REMOTE_CONTACTS);
        assertTrue(ContentResolver.isSyncPending(account, "in.quasafen.authority"));
    }

    /** The host's sync queue: a sync asked for and neither run nor cancelled is pending. */
    @Implements(ContentResolver.class)
    public static class PendingSyncs extends ShadowContentResolver {
        @Implementation
        protected static boolean isSyncPending(Account account, String authority) {
            return isSyncActive(account, authority);
        }
    }
}
