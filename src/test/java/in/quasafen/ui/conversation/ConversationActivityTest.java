/*
 * Drives the conversation screen under Robolectric against live XMPP and backend services. Each
 * test creates accounts through TestSupport, seeds the app's contacts provider, hosts the
 * XmppConnectionService, then builds ConversationActivity or ChatsActivity and plays the other
 * side with a TestSupport.Peer that sends and awaits raw stanzas. Results arrive asynchronously,
 * so checks poll the content provider or rebuild list rows inside TestSupport.waitFor. PhoneBook
 * serves fixed phone-book rows for the friend-details test, and the private helpers open
 * conversations from a tab, open the details menu, insert contacts and read states or message
 * statuses back.
 */
package in.quasafen.ui.conversation;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import in.quasafen.R;
import in.quasafen.ShadowHostContentResolver;
import in.quasafen.TestSupport;
import in.quasafen.conversations.services.XmppConnectionService;
import in.quasafen.conversations.xmpp.stanzas.IqPacket;
import in.quasafen.provider.QuasafenContract;
import in.quasafen.sync.contacts.SyncHelper;
import in.quasafen.ui.chat.ChatsActivity;
import in.quasafen.ui.chat.MtfFragment;
import in.quasafen.ui.chat.RecentFragment;
import in.quasafen.utils.PrefUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The conversation screen against the running Prosody and backend stand-in (build/services.sh start).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHostContentResolver.class)
public class ConversationActivityTest {

    /**
     * The Robolectric application whose content resolver every insert and query in the instance
     * helpers goes through.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Alice uses the app, Bob a plain XMPP client: text both ways, Bob's receipt and displayed marker
     * become Alice's delivery marks, and Alice's open screen marks Bob's message displayed.
     */
    @Test
    public void chatsBothWaysWithDeliveryMarks() throws Exception {
        String aliceJid = TestSupport.prosodyUser("convalice", "alicepw");
        String bobJid = TestSupport.prosodyUser("convbob", "bobpw");
        // Stores the account before the service is hosted and started below.
        PrefUtils.setPrefUserAccountData(app, aliceJid, "alicepw", "919000000101", 1);
        // The returned provider row id is passed in the conversation intent next to the same state
        // 30 inserted here.
        int bobId = insertContact(bobJid, 30);

        final XmppConnectionService service = TestSupport.hostXmppService();
        service.onStartCommand(new Intent("ui"), 0, 1);
        // Waits for account status 1 before the screen is built, so the first send goes out on a
        // connected stream.
        TestSupport.waitFor(() -> service.getAccount().getStatus() == 1);

        TestSupport.Peer bob = new TestSupport.Peer(bobJid, "bobpw");
        // setup() takes the activity through create, start and resume, so its views and menu exist
        // before any click.
        ConversationActivity activity = Robolectric.buildActivity(ConversationActivity.class,
                TestSupport.conversationIntent(bobJid, bobId, 30, "Bob(bob)")).setup().get();

        ((EditText) activity.findViewById(R.id.activity_conversation_edit_text)).setText("hello bob");
        activity.findViewById(R.id.activity_conversation_send).performClick();
        // awaitMessage returns the whole stanza, which gives both the id the marks must echo and
        // the sender's full address.
        String stanza = bob.awaitMessage("hello bob");
        String id = attribute(stanza, "id");
        String aliceFullJid = attribute(stanza, "from");
        // Replies are addressed to this full JID with its resource, so the assertion checks a
        // resource is really there.
        assertTrue(aliceFullJid.startsWith(aliceJid + "/"));

        bob.send("<message to='" + aliceFullJid + "' id='r1'><received xmlns='urn:xmpp:receipts' id='" + id + "'/></message>");
        // Each mark is awaited before the next is sent, so status 7 is seen for the receipt alone
        // before the displayed marker moves it to 8.
        waitForStatus(id, 7);
        bob.send("<message to='" + aliceFullJid + "' id='d1'><displayed xmlns='urn:xmpp:chat-markers:0' id='" + id + "'/></message>");
        waitForStatus(id, 8);
        TestSupport.waitFor(() -> {
            // The row is rebuilt on every poll, so the drawable reflects the latest status rather
            // than a stale view.
            ImageView mark = (ImageView) row(activity, "hello bob").findViewById(R.id.list_item_recent_message_delivery_status);
            return mark.getDrawable() != null && shadowOf(mark.getDrawable()).getCreatedFromResId() == R.drawable.read_grey;
        });

        // The message both requests a receipt and is markable; with the screen open the app is
        // expected to answer with both, awaited in that order.
        bob.send("<message type='chat' to='" + aliceFullJid + "' id='bobmsg1'><body>hi alice</body>"
                + "<request xmlns='urn:xmpp:receipts'/><markable xmlns='urn:xmpp:chat-markers:0'/></message>");
        assertTrue(bob.awaitMessage("<received").contains("bobmsg1"));
        assertTrue(bob.awaitMessage("<displayed").contains("bobmsg1"));
        // Incoming rows carry no delivery-status view at all, hence null rather than an empty
        // image.
        assertNull(row(activity, "hi alice").findViewById(R.id.list_item_recent_message_delivery_status));
        bob.close();
    }

    /**
     * The details of an MTF: dual notify off at the backend turns the contact to 23, delete makes it a
     * friend (30) and closes the screen.
     */
    @Test
    public void mtfDetailsToggleDualNotifyAndDelete() throws Exception {
        // The backend keeps its users while it runs: fresh numbers each time.
        String aliceNumber = TestSupport.freshNumber();
        // Each verified user comes back as a pair: index 0 the JID, index 1 the password, as
        // passed to setPrefUserAccountData.
        String[] alice = TestSupport.verifiedUser(aliceNumber, "m");
        String[] bob = TestSupport.verifiedUser(TestSupport.freshNumber(), "m");
        PrefUtils.setPrefUserAccountData(app, alice[0], alice[1], aliceNumber, 1);
        // A request by Alice followed by Bob's acceptance sets up the MTF relation at the backend;
        // the local row is then inserted with state 20.
        TestSupport.relation("/user/addmtf", alice[0], bob[0]);
        TestSupport.relation("/user/acceptmtf", bob[0], alice[0]);
        final int bobId = insertContact(bob[0], 20);
        TestSupport.hostXmppService();

        ActivityController<ConversationActivity> controller = Robolectric.buildActivity(ConversationActivity.class,
                TestSupport.conversationIntent(bob[0], bobId, 20, "Bob(bob)")).setup();
        final ConversationActivity activity = controller.get();
        // Idling the main looper lets the details fragment transaction run before its views are
        // looked up.
        shadowOf(activity).clickMenuItem(R.id.action_contact_details);
        shadowOf(Looper.getMainLooper()).idle();

        CheckBox dualNotify = (CheckBox) activity.findViewById(R.id.checkbox_show);
        assertTrue(dualNotify.isChecked());
        // The toggle goes to the backend asynchronously, so the new state is polled from the
        // provider rather than read at once.
        dualNotify.performClick();
        TestSupport.waitFor(() -> contactState(bobId) == 23);

        activity.findViewById(R.id.contact_detail_info_main_info_action).performClick();
        // Both conditions are polled together, since the state change and the screen closing may
        // land in either order.
        TestSupport.waitFor(() -> contactState(bobId) == 30 && activity.isFinishing());
    }

    /**
     * Tarak, an MTF who is not in my phone book, opened from the MTF tab: his details show the
     * name the list gives, "(tarak)".
     */
    @Test
    public void detailsOfAnMtfNotInThePhoneBook() throws Exception {
        String[] me = TestSupport.setUpUser(TestSupport.freshNumber());
        String[] tarak = TestSupport.verifiedUser(TestSupport.freshNumber(), "m");
        // Setting the screen name at the backend is what lets the synced list show him by it.
        TestSupport.http("/user/setscreenname?app_version=1&device_id=test&jabber_id=" + tarak[0] + "&screen_name=tarak");
        TestSupport.relation("/user/addmtf", me[0], tarak[0]);
        TestSupport.relation("/user/acceptmtf", tarak[0], me[0]);
        TestSupport.phoneContacts();
        // The full sync pulls the MTF relation and phone contacts into the provider, which is what
        // the MTF tab lists.
        TestSupport.sync(SyncHelper.SYNC_ALL);
        TestSupport.hostXmppService();
        ChatsActivity chats = Robolectric.buildActivity(ChatsActivity.class).setup().get();

        // Tab 2 is expected to hold the MtfFragment; open waits for its first contact row and
        // clicks it.
        ConversationActivity activity = open(chats, TestSupport.tab(chats, 2, MtfFragment.class));
        assertDetailsShow(activity, "(tarak)");
    }

    /**
     * A group made from the New group menu, which Dana joins from a plain XMPP client: opened from
     * the Recent tab its details show its name; two messages typed reach Dana and show once each,
     * sent; Dana's reply shows on the left.
     */
    @Test
    public void groupMessagesReachTheRoom() throws Exception {
        TestSupport.setUpUser(TestSupport.freshNumber());
        String danaJid = TestSupport.prosodyUser("grpdana", "danapw");
        XmppConnectionService service = TestSupport.hostXmppService();
        service.onStartCommand(new Intent("ui"), 0, 1);
        TestSupport.waitFor(() -> service.getAccount().getStatus() == 1);
        ChatsActivity chats = Robolectric.buildActivity(ChatsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(chats).clickMenuItem(R.id.action_create_group);
        // The menu item shows the name dialog; the latest dialog is the one just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edit_text)).setText("Trek Crew");
        dialog.findViewById(R.id.dialog_positive).performClick();
        // One-element array so the polling lambda can hand the room JID out.
        String[] room = new String[1];
        TestSupport.waitFor(() -> {
            try (Cursor c = app.getContentResolver().query(QuasafenContract.Contacts.CONTENT_URI, new String[]{"jid"},
                    "contact_state = 40", null, null)) {
                room[0] = c.moveToFirst() ? c.getString(0) : null;
                return room[0] != null;
            }
        });
        // Two round trips on the app's stream: by then the room is made and configured, so Dana
        // joins it rather than making one of her own.
        for (int i = 0; i < 2; i++) {
            IqPacket info = new IqPacket(IqPacket.TYPE_GET);
            info.setTo(room[0]);
            info.query("http://jabber.org/protocol/disco#info");
            TestSupport.roundTrip(service, info);
        }

        TestSupport.Peer dana = new TestSupport.Peer(danaJid, "danapw");
        // Joining sends presence to room/nick with the MUC x element; status code 110 in the reply
        // marks the self-presence that confirms the join.
        dana.send("<presence to='" + room[0] + "/dana'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
        dana.await("status code='110'");
        dana.send("<message type='groupchat' to='" + room[0] + "' id='dana1'><body>welcome all</body></message>");
        // Tab 0 holds the RecentFragment, where the group shows once Dana's message arrives.
        ConversationActivity activity = open(chats, TestSupport.tab(chats, 0, RecentFragment.class));
        assertDetailsShow(activity, "(Trek Crew)");
        // Leaves the details fragment so the conversation's edit text and send button are used
        // again.
        activity.getSupportFragmentManager().popBackStackImmediate();

        for (String text : new String[]{"first to all", "second to all"}) {
            ((EditText) activity.findViewById(R.id.activity_conversation_edit_text)).setText(text);
            activity.findViewById(R.id.activity_conversation_send).performClick();
            // Each text is awaited at Dana before the next is typed, keeping the two sends in
            // order.
            dana.awaitMessage(text);
        }
        dana.send("<message type='groupchat' to='" + room[0] + "' id='dana2'><body>see you there</body></message>");
        assertNull(row(activity, "see you there").findViewById(R.id.list_item_recent_message_delivery_status));
        // A room also sends each groupchat message back to its sender, so a count of exactly one
        // per text shows no second row was stored.
        for (String text : new String[]{"first to all", "second to all"}) {
            try (Cursor c = app.getContentResolver().query(QuasafenContract.Messages.CONTENT_URI,
                    new String[]{"status"}, "message_data = ?", new String[]{text}, null)) {
                assertEquals(1, c.getCount());
                c.moveToFirst();
                assertEquals(QuasafenContract.MessageStatusType.STATUS_SEND, c.getInt(0));
            }
        }
        dana.close();
    }

    /** Bob, a friend from my phone book: his details list the phone number and the email address of his entry. */
    @Test
    public void friendDetailsListPhoneBookNumberAndEmail() throws Exception {
        TestSupport.setUpUser(TestSupport.freshNumber());
        // The JID's local part matches the phone number in PhoneBook's phone row.
        int bobId = insertContact("919000000302@chat.example", 30);
        // Registers PhoneBook under the platform contacts authority, so the screen's phone-book
        // lookups reach its rows.
        Robolectric.setupContentProvider(PhoneBook.class, android.provider.ContactsContract.AUTHORITY);
        TestSupport.hostXmppService();

        ConversationActivity activity = Robolectric.buildActivity(ConversationActivity.class,
                TestSupport.conversationIntent("919000000302@chat.example", bobId, 30, "Bob(bob)")
                        .putExtra("phone_contact_id", 11)).setup().get();
        assertDetailsShow(activity, "Bob(bob)");
        assertTrue(TestSupport.shows(activity.getWindow().getDecorView(), "+91 90000 00302"));
        assertTrue(TestSupport.shows(activity.getWindow().getDecorView(), "bob@example.com"));
    }

    /** The phone book: contact 5 with phone row 11 and email row 12, a view of its data rows per kind, as the platform's. */
    public static class PhoneBook extends TestSupport.FakeContactsProvider {
        private android.database.sqlite.SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database that lasts as long as the provider.
            db = android.database.sqlite.SQLiteDatabase.create(null);
            // One table stands in for the platform's data rows, told apart by mimetype.
            db.execSQL("CREATE TABLE data (_id INTEGER, contact_id INTEGER, mimetype TEXT, data1 TEXT)");
            db.execSQL("INSERT INTO data VALUES (11, 5, 'vnd.android.cursor.item/phone_v2', '+91 90000 00302'),"
                    + " (12, 5, 'vnd.android.cursor.item/email_v2', 'bob@example.com')");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only a URI ending in "emails" selects email rows; any other URI gets the phone rows.
            String kind = uri.getLastPathSegment().equals("emails") ? "email_v2" : "phone_v2";
            // The subquery acts as a view of one kind, so the caller's projection, selection and
            // order apply only to it; for example, an emails URI with selection contact_id = 5
            // yields row 12.
            return db.query("(SELECT * FROM data WHERE mimetype = 'vnd.android.cursor.item/" + kind + "')",
                    projection, selection, args, null, null, order);
        }
    }

    /** Clicks the tab's one contact row: the conversation it starts, set up. */
    private static ConversationActivity open(ChatsActivity chats, Fragment tab) throws Exception {
        ListView list = (ListView) tab.getView().findViewById(android.R.id.list);
        // Holder for the lambda; it stays -1 only if the wait fails.
        int[] position = {-1};
        TestSupport.waitFor(() -> {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                // Only Cursor items count as contact rows; items of other types in the adapter are
                // passed over and the first Cursor item is taken.
                if (list.getAdapter().getItem(i) instanceof Cursor) {
                    position[0] = i;
                    return true;
                }
            }
            return false;
        });
        // A freshly built row view is passed, because the click handler receives a view as a real
        // list would supply.
        list.performItemClick(list.getAdapter().getView(position[0], null, list), position[0], 0);
        // The click only records the started intent under Robolectric, so the conversation is
        // built from it by hand.
        Intent intent = shadowOf(chats).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
    }

    private static void assertDetailsShow(ConversationActivity activity, String name) {
        // Shared by three tests; the looper idle lets the details fragment attach before its name
        // view is read.
        shadowOf(activity).clickMenuItem(R.id.action_contact_details);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(name, ((TextView) activity.findViewById(R.id.fragment_contact_display_name)).getText().toString());
    }

    /**
     * Every contact gets the same names and is marked as an app user from source type 1; only the
     * JID and state vary.
     */
    private int insertContact(String jid, int state) {
        ContentValues values = new ContentValues();
        values.put("jid", jid);
        values.put("display_name", "Bob");
        values.put("quasafen_name", "bob");
        values.put("is_quasafen_user", 1);
        values.put("contact_source_type", 1);
        values.put("contact_state", state);
        Uri uri = app.getContentResolver().insert(QuasafenContract.Contacts.CONTENT_URI, values);
        // The provider returns the new row's URI, whose last segment is the numeric id.
        return Integer.parseInt(uri.getLastPathSegment());
    }

    private int contactState(int id) {
        Cursor c = app.getContentResolver().query(QuasafenContract.Contacts.CONTENT_URI,
                new String[]{"contact_state"}, "_id = ?", new String[]{String.valueOf(id)}, null);
        // Assumes the row exists; moveToFirst's result is not checked.
        c.moveToFirst();
        int state = c.getInt(0);
        c.close();
        return state;
    }

    /**
     * No row yet counts as not done, so the wait also covers the message not having been stored.
     */
    private void waitForStatus(final String remoteId, final int status) throws Exception {
        TestSupport.waitFor(() -> {
            Cursor c = app.getContentResolver().query(QuasafenContract.Messages.CONTENT_URI,
                    new String[]{"status"}, "message_remote_id = ?", new String[]{remoteId}, null);
            boolean done = c.moveToFirst() && c.getInt(0) == status;
            c.close();
            return done;
        });
    }

    /** The list row showing this text, once the loader has delivered it. */
    private View row(final ConversationActivity activity, final String text) throws Exception {
        // One-element holder so the polling lambda can return the matching view.
        final View[] found = new View[1];
        TestSupport.waitFor(() -> {
            ListView list = (ListView) activity.findViewById(R.id.activity_conversation_list);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Views are built fresh each poll, so rows delivered later by the loader are seen.
                View v = list.getAdapter().getView(i, null, list);
                if (text.equals(((TextView) v.findViewById(R.id.list_item_chat_message_data)).getText().toString())) {
                    found[0] = v;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static String attribute(String stanza, String name) {
        // Takes the first occurrence, quoted with ' or "; for from in <message from='a/r' id='x'>
        // it returns a/r.
        Matcher m = Pattern.compile(name + "=['\"]([^'\"]*)['\"]").matcher(stanza);
        // A missing attribute fails with the whole stanza in the message.
        assertTrue(name + " in " + stanza, m.find());
        return m.group(1);
    }
}
