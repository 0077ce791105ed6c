package in.quasafen.ui.conversation;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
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

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import in.quasafen.R;
import in.quasafen.conversations.services.XmppConnectionService;
import in.quasafen.provider.QuasafenContract;
import in.quasafen.utils.PrefUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The conversation screen against the running Prosody and backend stand-in (build/services.sh start).
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Alice uses the app, Bob a plain XMPP client: text both ways, Bob's receipt and displayed marker
     * become Alice's delivery marks, and Alice's open screen marks Bob's message displayed.
     */
    @Test
    public void chatsBothWaysWithDeliveryMarks() throws Exception {
        prosodyctl("register", "convalice", "chat.example", "alicepw");
        prosodyctl("register", "convbob", "chat.example", "bobpw");
        PrefUtils.setPrefUserAccountData(app, "convalice@chat.example", "alicepw", "919000000101", 1);
        String bobJid = "convbob@chat.example";
        int bobId = insertContact(bobJid, 30);
        followDescendantNotifications(QuasafenContract.Messages.buildMessagesQueryJIdUri(bobJid));

        final XmppConnectionService service = hostXmppService();
        service.onStartCommand(new Intent("ui"), 0, 1);
        waitFor(() -> service.getAccount().getStatus() == 1);

        Peer bob = new Peer("convbob", "bobpw");
        ConversationActivity activity = Robolectric.buildActivity(ConversationActivity.class,
                conversationIntent(bobJid, bobId, 30, "Bob(bob)")).setup().get();

        ((EditText) activity.findViewById(R.id.activity_conversation_edit_text)).setText("hello bob");
        activity.findViewById(R.id.activity_conversation_send).performClick();
        String stanza = bob.await("hello bob");
        String id = attribute(stanza, "id");
        String aliceFullJid = attribute(stanza, "from");
        assertTrue(aliceFullJid.startsWith("convalice@chat.example/"));

        bob.send("<message to='" + aliceFullJid + "' id='r1'><received xmlns='urn:xmpp:receipts' id='" + id + "'/></message>");
        waitForStatus(id, 7);
        bob.send("<message to='" + aliceFullJid + "' id='d1'><displayed xmlns='urn:xmpp:chat-markers:0' id='" + id + "'/></message>");
        waitForStatus(id, 8);
        waitFor(() -> {
            ImageView mark = (ImageView) row(activity, "hello bob").findViewById(R.id.list_item_recent_message_delivery_status);
            return mark.getDrawable() != null && shadowOf(mark.getDrawable()).getCreatedFromResId() == R.drawable.read_grey;
        });

        bob.send("<message type='chat' to='" + aliceFullJid + "' id='bobmsg1'><body>hi alice</body>"
                + "<request xmlns='urn:xmpp:receipts'/><markable xmlns='urn:xmpp:chat-markers:0'/></message>");
        assertTrue(bob.await("<received").contains("bobmsg1"));
        assertTrue(bob.await("<displayed").contains("bobmsg1"));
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
        String suffix = String.format("%07d", System.currentTimeMillis() % 10000000L);
        String[] alice = verifiedUser("901" + suffix);
        String[] bob = verifiedUser("902" + suffix);
        PrefUtils.setPrefUserAccountData(app, alice[0], alice[1], "91901" + suffix, 1);
        backend("/user/addmtf", alice[0], bob[0]);
        backend("/user/acceptmtf", bob[0], alice[0]);
        final int bobId = insertContact(bob[0], 20);
        hostXmppService();

        ActivityController<ConversationActivity> controller = Robolectric.buildActivity(ConversationActivity.class,
                conversationIntent(bob[0], bobId, 20, "Bob(bob)")).setup();
        final ConversationActivity activity = controller.get();
        shadowOf(activity).clickMenuItem(R.id.action_contact_details);
        shadowOf(Looper.getMainLooper()).idle();

        CheckBox dualNotify = (CheckBox) activity.findViewById(R.id.checkbox_show);
        assertTrue(dualNotify.isChecked());
        dualNotify.performClick();
        waitFor(() -> contactState(bobId) == 23);

        activity.findViewById(R.id.contact_detail_info_main_info_action).performClick();
        waitFor(() -> contactState(bobId) == 30 && activity.isFinishing());
    }

    /** Robolectric binds no service by itself: the activity's mixin gets this one. */
    private XmppConnectionService hostXmppService() {
        XmppConnectionService service = Robolectric.setupService(XmppConnectionService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, XmppConnectionService.class), service.onBind(new Intent()));
        return service;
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
        waitFor(() -> {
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
        waitFor(() -> {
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

    /**
     * Android's ContentService also notifies observers of URIs below the one notified (the provider
     * notifies the top-level paths); Robolectric notifies only those above it. This plays that part.
     */
    private void followDescendantNotifications(final Uri uri) {
        app.getContentResolver().registerContentObserver(QuasafenContract.Messages.CONTENT_URI, false,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        app.getContentResolver().notifyChange(uri, null);
                    }
                });
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static String attribute(String stanza, String name) {
        Matcher m = Pattern.compile(name + "=['\"]([^'\"]*)['\"]").matcher(stanza);
        assertTrue(name + " in " + stanza, m.find());
        return m.group(1);
    }

    private static void prosodyctl(String... args) throws Exception {
        String[] command = new String[args.length + 3];
        command[0] = "prosodyctl";
        command[1] = "--config";
        command[2] = System.getProperty("quasafen.prosody.config", "/tmp/quasafen-services/prosody.cfg.lua");
        System.arraycopy(args, 0, command, 3, args.length);
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    /** Registers and verifies a number at the backend stand-in; returns its jid and XMPP password. */
    private static String[] verifiedUser(String number) throws Exception {
        String[] otpJid = fields(http("/user/register?app_version=1&device_id=test&number=" + number + "&gender=m"));
        String[] password = fields(http("/user/verify?app_version=1&device_id=test&jabber_id=" + otpJid[1] + "&otp=" + otpJid[0]));
        return new String[]{otpJid[1], password[0]};
    }

    private static void backend(String path, String jid, String contactJid) throws Exception {
        assertTrue(http(path + "?app_version=1&device_id=test&jabber_id=" + jid + "&contact_jabber_id=" + contactJid)
                .startsWith("success#|#"));
    }

    private static String[] fields(String answer) {
        assertTrue(answer, answer.startsWith("success#|#"));
        return answer.substring("success#|#".length()).split("#!#");
    }

    private static String http(String pathAndQuery) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("quasafen.service.url", "http://127.0.0.1:8086")
                + pathAndQuery).openConnection();
        try (java.util.Scanner in = new java.util.Scanner(c.getInputStream(), "UTF-8")) {
            return in.useDelimiter("\\A").hasNext() ? in.next() : "";
        }
    }

    /**
     * A plain XMPP client for the other user: PLAIN login, bind, presence; it sends raw stanzas and
     * waits for text to arrive, idling the app's main looper meanwhile.
     */
    private static class Peer {
        final Socket socket;
        final OutputStream out;
        final InputStream in;
        final StringBuilder received = new StringBuilder();

        Peer(String user, String password) throws Exception {
            socket = new Socket("127.0.0.1", 5222);
            socket.setSoTimeout(50);
            out = socket.getOutputStream();
            in = socket.getInputStream();
            String header = "<?xml version='1.0'?><stream:stream to='chat.example' xmlns='jabber:client'"
                    + " xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>";
            send(header);
            await("</stream:features>");
            send("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>"
                    + Base64.encodeToString(("\0" + user + "\0" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)
                    + "</auth>");
            await("<success");
            send(header);
            await("</stream:features>");
            send("<iq type='set' id='bind1'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>peer</resource></bind></iq>");
            await("</iq>");
            send("<presence/>");
        }

        void send(String xml) throws Exception {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        /** Returns the received text from the stanza containing text up to that stanza's end, and drops it. */
        String await(final String text) throws Exception {
            final byte[] buffer = new byte[8192];
            waitFor(() -> {
                try {
                    int n = in.read(buffer);
                    if (n > 0) {
                        received.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
                    }
                } catch (SocketTimeoutException e) {
                    // nothing yet
                }
                return received.indexOf(text) >= 0;
            });
            int at = received.indexOf(text);
            int start = Math.max(0, received.lastIndexOf("<message", at));
            int close = received.indexOf("</message>", at);
            int end = close >= 0 ? close + "</message>".length() : received.indexOf(">", at) + 1;
            String stanza = received.substring(start, end);
            received.delete(0, end);
            return stanza;
        }

        void close() throws Exception {
            send("</stream:stream>");
            socket.close();
        }
    }
}
