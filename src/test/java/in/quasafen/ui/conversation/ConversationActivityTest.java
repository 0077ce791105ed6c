package in.quasafen.ui.conversation;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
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

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import in.quasafen.R;
import in.quasafen.ShadowHostContentResolver;
import in.quasafen.TestSupport;
import in.quasafen.conversations.services.XmppConnectionService;
import in.quasafen.provider.QuasafenContract;
import in.quasafen.utils.PrefUtils;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The conversation screen against the running Prosody and backend stand-in (build/services.sh start).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHostContentResolver.class)
public class ConversationActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Alice uses the app, Bob a plain XMPP client: text both ways, Bob's receipt and displayed marker
     * become Alice's delivery marks, and Alice's open screen marks Bob's message displayed.
     */
    @Test
    public void chatsBothWaysWithDeliveryMarks() throws Exception {
        String aliceJid = TestSupport.prosodyUser("convalice", "alicepw");
        String bobJid = TestSupport.prosodyUser("convbob", "bobpw");
        PrefUtils.setPrefUserAccountData(app, aliceJid, "alicepw", "919000000101", 1);
        int bobId = insertContact(bobJid, 30);

        final XmppConnectionService service = TestSupport.hostXmppService();
        service.onStartCommand(new Intent("ui"), 0, 1);
        TestSupport.waitFor(() -> service.getAccount().getStatus() == 1);

        TestSupport.Peer bob = new TestSupport.Peer(bobJid, "bobpw");
        ConversationActivity activity = Robolectric.buildActivity(ConversationActivity.class,
                conversationIntent(bobJid, bobId, 30, "Bob(bob)")).setup().get();

        ((EditText) activity.findViewById(R.id.activity_conversation_edit_text)).setText("hello bob");
        activity.findViewById(R.id.activity_conversation_send).performClick();
        String stanza = bob.awaitMessage("hello bob");
        String id = attribute(stanza, "id");
        String aliceFullJid = attribute(stanza, "from");
        assertTrue(aliceFullJid.startsWith(aliceJid + "/"));

        bob.send("<message to='" + aliceFullJid + "' id='r1'><received xmlns='urn:xmpp:receipts' id='" + id + "'/></message>");
        waitForStatus(id, 7);
        bob.send("<message to='" + aliceFullJid + "' id='d1'><displayed xmlns='urn:xmpp:chat-markers:0' id='" + id + "'/></message>");
        waitForStatus(id, 8);
        TestSupport.waitFor(() -> {
            ImageView mark = (ImageView) row(activity, "hello bob").findViewById(R.id.list_item_recent_message_delivery_status);
            return mark.getDrawable() != null && shadowOf(mark.getDrawable()).getCreatedFromResId() == R.drawable.read_grey;
        });

        bob.send("<message type='chat' to='" + aliceFullJid + "' id='bobmsg1'><body>hi alice</body>"
                + "<request xmlns='urn:xmpp:receipts'/><markable xmlns='urn:xmpp:chat-markers:0'/></message>");
        assertTrue(bob.awaitMessage("<received").contains("bobmsg1"));
        assertTrue(bob.awaitMessage("<displayed").contains("bobmsg1"));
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
        String[] alice = TestSupport.verifiedUser(aliceNumber, "m");
        String[] bob = TestSupport.verifiedUser(TestSupport.freshNumber(), "m");
        PrefUtils.setPrefUserAccountData(app, alice[0], alice[1], aliceNumber, 1);
        TestSupport.relation("/user/addmtf", alice[0], bob[0]);
        TestSupport.relation("/user/acceptmtf", bob[0], alice[0]);
        final int bobId = insertContact(bob[0], 20);
        TestSupport.hostXmppService();

        ActivityController<ConversationActivity> controller = Robolectric.buildActivity(ConversationActivity.class,
                conversationIntent(bob[0], bobId, 20, "Bob(bob)")).setup();
        final ConversationActivity activity = controller.get();
        shadowOf(activity).clickMenuItem(R.id.action_contact_details);
        shadowOf(Looper.getMainLooper()).idle();

        CheckBox dualNotify = (CheckBox) activity.findViewById(R.id.checkbox_show);
        assertTrue(dualNotify.isChecked());
        dualNotify.performClick();
        TestSupport.waitFor(() -> contactState(bobId) == 23);

        activity.findViewById(R.id.contact_detail_info_main_info_action).performClick();
        TestSupport.waitFor(() -> contactState(bobId) == 30 && activity.isFinishing());
    }

    private Intent conversationIntent(String jid, int id, int type, String name) {
        return new Intent(app, ConversationActivity.class)
                .putExtra("contactJid", jid)
                .putExtra("contactId", id)
                .putExtra("contactType", type)
                .putExtra("contactonlinestatus", 0)
                .putExtra("contactdisplayname", name);
    }

    private int insertContact(String jid, int state) {
        ContentValues values = new ContentValues();
        values.put("jid", jid);
        values.put("display_name", "Bob");
        values.put("quasafen_name", "bob");
        values.put("is_quasafen_user", 1);
        values.put("contact_source_type", 1);
        values.put("contact_state", state);
        Uri uri = app.getContentResolver().insert(QuasafenContract.Contacts.CONTENT_URI, values);
        return Integer.parseInt(uri.getLastPathSegment());
    }

    private int contactState(int id) {
        Cursor c = app.getContentResolver().query(QuasafenContract.Contacts.CONTENT_URI,
                new String[]{"contact_state"}, "_id = ?", new String[]{String.valueOf(id)}, null);
        c.moveToFirst();
        int state = c.getInt(0);
        c.close();
        return state;
    }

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
        final View[] found = new View[1];
        TestSupport.waitFor(() -> {
            ListView list = (ListView) activity.findViewById(R.id.activity_conversation_list);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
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
        Matcher m = Pattern.compile(name + "=['\"]([^'\"]*)['\"]").matcher(stanza);
        assertTrue(name + " in " + stanza, m.find());
        return m.group(1);
    }
}
