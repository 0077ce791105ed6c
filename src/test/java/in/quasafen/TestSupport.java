package in.quasafen;

import android.accounts.Account;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import in.quasafen.conversations.services.XmppConnectionService;
import in.quasafen.conversations.xmpp.pep.Avatar;
import in.quasafen.conversations.xmpp.stanzas.IqPacket;
import in.quasafen.provider.QuasafenContract;
import in.quasafen.sync.contacts.SyncAdapter;
import in.quasafen.ui.chat.ChatsActivity;
import in.quasafen.ui.conversation.ConversationActivity;
import in.quasafen.ui.UiCallback;
import in.quasafen.utils.AccountUtils;
import in.quasafen.utils.PrefUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test helpers against the running Prosody and backend stand-in: fresh users, the host's
 * part (binding the XMPP service, running a sync) and waiting on the main looper.
 */
public final class TestSupport {

    private static final Random RANDOM = new Random();

    private TestSupport() {
    }

    /** A number no earlier run used: 91, then ten digits starting with 9. */
    public static String freshNumber() {
        return "919" + String.format("%09d", RANDOM.nextInt(1000000000));
    }

    /** Registers and verifies a number at the backend, which makes its Prosody account; returns jid and password. */
    public static String[] verifiedUser(String number, String gender) throws Exception {
        String[] otpJid = fields(http("/user/register?app_version=1&device_id=test&number=" + number + "&gender=" + gender));
        String[] password = fields(http("/user/verify?app_version=1&device_id=test&jabber_id=" + otpJid[1] + "&otp=" + otpJid[0]));
        return new String[]{otpJid[1], password[0]};
    }

    /**
     * This device as the sign-up flow leaves it for a verified user: account data and screen set-up
     * in the preferences, and the Android account added and active.
     */
    public static void setUpDevice(String jid, String password, String number, int gender) {
        Application app = RuntimeEnvironment.getApplication();
        PrefUtils.setPrefUserAccountData(app, jid, password, number, gender);
        PrefUtils.setPrefScreenSetup(app, true);
        AccountUtils.addQuasafenAccount(app, number);
        AccountUtils.setActiveAccount(app, number);
    }

    /** A verified user (male) set up on this device; returns jid and password. */
    public static String[] setUpUser(String number) throws Exception {
        String[] user = verifiedUser(number, "m");
        setUpDevice(user[0], user[1], number, 1);
        return user;
    }

    /** A Prosody account of its own (no backend user), made with prosodyctl: prefix and fresh digits; returns its jid. */
    public static String prosodyUser(String prefix, String password) throws Exception {
        String user = prefix + String.format("%08d", RANDOM.nextInt(100000000));
        String[] command = {"prosodyctl", "--config",
                System.getProperty("quasafen.prosody.config", "/tmp/quasafen-services/prosody.cfg.lua"),
                "register", user, "chat.example", password};
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
        return user + "@chat.example";
    }

    /**
     * The phone's contacts provider holds these phone rows: _id, number, raw contact id, name,
     * type, label, data version.
     */
    public static void phoneContacts(Object[]... rows) {
        FakeContactsProvider.rows = rows;
        Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /** Stands in for the phone's contacts provider: the rows given to {@link #phoneContacts}. */
    public static class FakeContactsProvider extends ContentProvider {
        static Object[][] rows = new Object[0][];

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** A relation call of a user (addmtf, acceptmtf, addsoulmate, ...) at the backend; asserts success. */
    public static void relation(String path, String jid, String contactJid) throws Exception {
        String answer = backendAnswer(path, jid, contactJid);
        assertTrue(path + ": " + answer, answer.startsWith("success#|#"));
    }

    /** The relation (contact_state) the backend holds for jid towards otherJid; 30 (friend) when none. */
    public static int backendRelation(String jid, String otherJid) throws Exception {
        String scan = http("/user/contactscan?app_version=1&device_id=test&jabber_id=" + jid
                + "&q=%7B%22contacts%22%3A%5B%5D%2C%22groups%22%3A%5B%5D%7D");
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\{[^{}]*\"jabber_id\":\"" + otherJid
                + "\"[^{}]*\"relation\":(\\d+)").matcher(scan);
        return m.find() ? Integer.parseInt(m.group(1)) : 30;
    }

    public static String backendAnswer(String path, String jid, String contactJid) throws Exception {
        return http(path + "?app_version=1&device_id=test&jabber_id=" + jid + "&contact_jabber_id=" + contactJid);
    }

    public static String http(String pathAndQuery) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("quasafen.service.url", "http://127.0.0.1:8086")
                + pathAndQuery).openConnection();
        try (java.util.Scanner in = new java.util.Scanner(c.getInputStream(), "UTF-8")) {
            return in.useDelimiter("\\A").hasNext() ? in.next() : "";
        }
    }

    private static String[] fields(String answer) {
        assertTrue(answer, answer.startsWith("success#|#"));
        return answer.substring("success#|#".length()).split("#!#");
    }

    /** Robolectric binds no service by itself: the activities' mixin gets this one. */
    public static XmppConnectionService hostXmppService() {
        Application app = RuntimeEnvironment.getApplication();
        XmppConnectionService service = Robolectric.setupService(XmppConnectionService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, XmppConnectionService.class), service.onBind(new Intent()));
        return service;
    }

    /** Opens a conversation as a contact row does: jid, row id, contact type and display name. */
    public static Intent conversationIntent(String jid, int id, int type, String name) {
        return new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class)
                .putExtra("contactJid", jid)
                .putExtra("contactId", id)
                .putExtra("contactType", type)
                .putExtra("contactonlinestatus", 0)
                .putExtra("contactdisplayname", name);
    }

    /** Sends the iq on the service's stream and returns the answer once it came. */
    public static IqPacket roundTrip(XmppConnectionService service, IqPacket packet) throws Exception {
        final AtomicReference<IqPacket> result = new AtomicReference<>();
        service.sendIqPacket(packet, (account, response) -> result.set(response));
        waitFor(() -> result.get() != null);
        return result.get();
    }

    /** Publishes a picture (300x200, blue) as the service's account's avatar, as the profile screen does; returns it once done. */
    public static Avatar publishAvatar(XmppConnectionService service) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        final AtomicReference<Avatar> published = new AtomicReference<>();
        service.publishAvatar(service.getAccount(), Uri.fromFile(file), 192, 192, new UiCallback<Avatar>() {
            @Override
            public void userInputRequried(PendingIntent pi, Avatar avatar) {
            }

            @Override
            public void success(Avatar avatar) {
                published.set(avatar);
            }

            @Override
            public void error(int errorCode, Avatar avatar) {
            }
        });
        waitFor(() -> published.get() != null);
        return published.get();
    }

    /**
     * Plays the sync host: the app's SyncAdapter runs on its own thread (its requests block there),
     * while this thread keeps the main looper going; returns once it is done.
     */
    public static void sync(int userDataOnly) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final Account account = AccountUtils.getActiveAccount(app);
        final Bundle extras = new Bundle();
        extras.putInt(SyncAdapter.EXTRA_SYNC_USER_DATA_ONLY, userDataOnly);
        Thread thread = new Thread(() -> new SyncAdapter(app, true)
                .onPerformSync(account, extras, "in.quasafen.authority", null, new SyncResult()));
        thread.start();
        waitFor(() -> !thread.isAlive());
    }

    /** Shows the home screen's tab and returns its fragment once its view is there. */
    public static <T extends Fragment> T tab(ChatsActivity activity, int position, Class<T> type) throws Exception {
        Fragment content = activity.getSupportFragmentManager().findFragmentByTag("single_pane");
        ((ViewPager) content.getView().findViewById(R.id.pager)).setCurrentItem(position);
        shadowOf(Looper.getMainLooper()).idle();
        final List<T> found = new ArrayList<>();
        waitFor(() -> {
            for (Fragment f : content.getChildFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null) {
                    found.add(type.cast(f));
                    return true;
                }
            }
            return false;
        });
        return found.get(0);
    }

    /** How many rows the app's contacts table holds. */
    public static int contactRows() {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                QuasafenContract.Contacts.CONTENT_URI, new String[]{"_id"}, null, null, null)) {
            return c.getCount();
        }
    }

    /** Whether a TextView in this view's tree shows exactly this text. */
    public static boolean shows(View view, String text) {
        if (view instanceof TextView) {
            return text.contentEquals(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * A plain XMPP client for another user: PLAIN login, bind, presence; it sends raw stanzas and
     * waits for text to arrive, idling the app's main looper meanwhile.
     */
    public static class Peer {
        final Socket socket;
        final OutputStream out;
        final InputStream in;
        final StringBuilder received = new StringBuilder();

        public Peer(String jid, String password) throws Exception {
            socket = new Socket("127.0.0.1", 5222);
            socket.setSoTimeout(50);
            out = socket.getOutputStream();
            in = socket.getInputStream();
            String header = "<?xml version='1.0'?><stream:stream to='chat.example' xmlns='jabber:client'"
                    + " xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>";
            send(header);
            await("</stream:features>");
            send("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>"
                    + Base64.encodeToString(("\0" + jid.split("@")[0] + "\0" + password).getBytes(StandardCharsets.UTF_8),
                    Base64.NO_WRAP) + "</auth>");
            await("<success");
            send(header);
            await("</stream:features>");
            send("<iq type='set' id='bind1'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>peer</resource></bind></iq>");
            await("</iq>");
            send("<presence/>");
        }

        public void send(String xml) throws Exception {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        /** Everything received up to and including text; it is dropped from what later calls see. */
        public String await(final String text) throws Exception {
            receive(text);
            int end = received.indexOf(text) + text.length();
            String upTo = received.substring(0, end);
            received.delete(0, end);
            return upTo;
        }

        /**
         * The message stanza holding text, once it came (or, outside a message, the text up to its tag's end);
         * it and everything before it are dropped from what later calls see.
         */
        public String awaitMessage(final String text) throws Exception {
            receive(text);
            int at = received.indexOf(text);
            int start = Math.max(0, received.lastIndexOf("<message", at));
            int close = received.indexOf("</message>", at);
            int end = close >= 0 ? close + "</message>".length() : received.indexOf(">", at) + 1;
            String stanza = received.substring(start, end);
            received.delete(0, end);
            return stanza;
        }

        private void receive(final String text) throws Exception {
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
        }

        public void close() throws Exception {
            send("</stream:stream>");
            socket.close();
        }
    }
}
