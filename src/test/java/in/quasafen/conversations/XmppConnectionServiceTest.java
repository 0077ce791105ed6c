package in.quasafen.conversations;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import in.quasafen.TestSupport;
import in.quasafen.conversations.entities.Account;
import in.quasafen.conversations.entities.Bookmark;
import in.quasafen.conversations.entities.Muc;
import in.quasafen.conversations.entities.QuasafenContact;
import in.quasafen.conversations.entities.QuasafenMessage;
import in.quasafen.conversations.generator.IqGenerator;
import in.quasafen.conversations.persistance.FileBackend;
import in.quasafen.conversations.services.XmppConnectionService;
import in.quasafen.conversations.xml.Element;
import in.quasafen.conversations.xmpp.pep.Avatar;
import in.quasafen.conversations.xmpp.stanzas.IqPacket;
import in.quasafen.provider.QuasafenContract;
import in.quasafen.utils.PrefUtils;

import static in.quasafen.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Two accounts, each through its own XmppConnectionService, against the running Prosody
 * (build/services.sh start). Both services share this process's provider, so every contact
 * and message row below is told apart by its jid.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class XmppConnectionServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ServiceController<XmppConnectionService>> controllers = new ArrayList<>();
    private String aJid;
    private String bJid;
    private XmppConnectionService a;
    private XmppConnectionService b;

    /**
     * Both connect, each sees the other come online (subscriptions granted by the parser), and a
     * message from A is stored as received for B and comes back to A as delivered (7).
     */
    @Test
    public void connectSeeEachOtherAndChatWithDeliveryMark() throws Exception {
        startPair("xc");
        String remoteId = UUID.randomUUID().toString();
        a.sendMessage(new QuasafenMessage(-1, bJid, System.currentTimeMillis(), "hello b", 1, remoteId, 0, null, 30));

        // B's row (jid A) shares the remote id, so the delivery mark reaches it too: only its
        // arrival is checked.
        waitFor(() -> column("message_data", aJid, remoteId) != null);
        assertEquals("hello b", column("message_data", aJid, remoteId));
        waitFor(() -> messageStatus(bJid, remoteId) == 7);
        // The screens read the status through Account.getAccount: the service's own instance.
        assertEquals(1, Account.getAccount(app).getStatus());
    }

    /**
     * A refused password leaves the account unauthorized (3) with a back-off before the next
     * attempt; logging out cancels both the ping and the check alarm.
     */
    @Test
    public void refusedPasswordBacksOffAndLogoutCancelsAlarms() throws Exception {
        String jid = TestSupport.prosodyUser("xr", "rightpw");
        XmppConnectionService service = start(jid, "wrongpw");
        waitFor(() -> service.getAccount().getStatus() == 3);
        assertTrue(service.getAccount().getXmppConnection().getTimeToNextAttempt() > 0);

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        waitFor(() -> shadowOf(alarms).getScheduledAlarms().size() == 2);
        controllers.remove(0).destroy();
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }

    /**
     * B's nickname and avatar reach A's contact row (the avatar image fetched anew), a bookmark
     * pushed by A is in A's private storage, and the room A creates is unlocked so that B can join.
     */
    @Test
    public void nicknameAvatarBookmarkAndGroupJoin() throws Exception {
        startPair("xp");

        b.sendIqPacket(b.getIqGenerator().publishNickname("Bee"), null);
        Avatar published = TestSupport.publishAvatar(b);
        assertTrue(new File(FileBackend.getAvatarPath(app, published.getFilename())).delete());

        a.sendIqPacket(IqGenerator.requestNickname(bJid), null);
        a.checkForAvatar(bJid);
        waitFor(() -> "Bee".equals(contactColumn(bJid, "quasafen_name")));
        waitFor(() -> published.getFilename().equals(contactColumn(bJid, "avatar")));
        assertTrue(new File(FileBackend.getAvatarPath(app, published.getFilename())).exists());

        String room = UUID.randomUUID().toString().replace("-", "") + a.getAccount().getUsername()
                + "@conference.chat.example";
        Bookmark bookmark = new Bookmark(room);
        bookmark.setAutojoin(true);
        a.getAccount().getBookmarks().add(bookmark);
        a.pushBookmarks();
        a.joinMuc(new Muc(room, "Group"));

        IqPacket get = new IqPacket(2);
        get.query("jabber:iq:private").addChild("storage", "storage:bookmarks");
        Element conference = TestSupport.roundTrip(a, get).findChild("query").findChild("storage").findChild("conference");
        assertEquals(room, conference.getAttribute("jid"));
        assertEquals("true", conference.getAttribute("autojoin"));
        // One more round trip on A's stream: the room configuration A sent on its own join
        // presence has been handled before B joins.
        IqPacket ping = new IqPacket(2);
        ping.setTo("chat.example");
        ping.addChild("ping", "urn:xmpp:ping");
        assertEquals(1, TestSupport.roundTrip(a, ping).getType());

        ContentValues offline = new ContentValues();
        offline.put("is_online", 4);
        app.getContentResolver().update(QuasafenContract.Contacts.buildJIdUri(room), offline, null, null);
        b.joinMuc(new Muc(room, ""));
        waitFor(() -> "0".equals(contactColumn(room, "is_online")));
    }

    @After
    public void stopServices() {
        for (ServiceController<XmppConnectionService> controller : controllers) {
            controller.destroy();
        }
    }

    /**
     * Two fresh Prosody accounts, each the other's stored contact, both online and each seeing
     * the other online.
     */
    private void startPair(String prefix) throws Exception {
        aJid = TestSupport.prosodyUser(prefix + "a", "apw");
        bJid = TestSupport.prosodyUser(prefix + "b", "bpw");
        insertContact(aJid);
        insertContact(bJid);
        a = start(aJid, "apw");
        b = start(bJid, "bpw");
        waitFor(() -> a.getAccount().getStatus() == 1 && b.getAccount().getStatus() == 1);
        waitFor(() -> "0".equals(contactColumn(aJid, "is_online")) && "0".equals(contactColumn(bJid, "is_online")));
    }

    private XmppConnectionService start(String jid, String password) {
        PrefUtils.setPrefUserAccountData(app, jid, password, "919000000000", 1);
        ServiceController<XmppConnectionService> controller =
                Robolectric.buildService(XmppConnectionService.class, new Intent("ui")).create().startCommand(0, 1);
        controllers.add(controller);
        return controller.get();
    }

    private void insertContact(String jid) {
        ContentValues values = new ContentValues();
        values.put("jid", jid);
        values.put("number", jid.split("@")[0]);
        values.put("is_quasafen_user", 1);
        values.put("contact_state", 30);
        values.put("contact_source_type", 1);
        values.put("is_online", 4);
        app.getContentResolver().insert(QuasafenContract.Contacts.CONTENT_URI, values);
    }

    private int messageStatus(String jid, String remoteId) {
        String status = column("status", jid, remoteId);
        return status == null ? -100 : Integer.parseInt(status);
    }

    private String column(String column, String jid, String remoteId) {
        try (Cursor c = app.getContentResolver().query(QuasafenContract.Messages.CONTENT_URI, new String[] { column },
                "jid = ? AND message_remote_id = ?", new String[] { jid, remoteId }, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private String contactColumn(String jid, String column) {
        try (Cursor c = app.getContentResolver().query(QuasafenContract.Contacts.CONTENT_URI, new String[] { column },
                "jid = ?", new String[] { jid }, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** A sender known only by number is the phone contact whose number holds the jid's. */
    @Test
    public void aSenderKnownOnlyByNumberIsThatPhoneContact() {
        ContentValues phone = new ContentValues();
        phone.put("number", "919876543210");
        phone.put("display_name", "Asha");
        phone.put("last_message_timestamp", 1700000000000L);
        app.getContentResolver().insert(QuasafenContract.Contacts.CONTENT_URI, phone);
        QuasafenContact contact = QuasafenContact.fromDatabase(app, "919876543210@chat.example", false);
        assertEquals("Asha(QuasafenUser)", contact.getDisplayNameConcatQuasafenName());
        assertEquals(1700000000000L, contact.getLastMessageTimestamp());
    }

    /** A text message stored by commitToDb keeps its text. */
    @Test
    public void aCommittedTextMessageKeepsItsText() {
        new QuasafenMessage(-1, "919876543210@chat.example", 1700000000000L, "hello", 5, "r1", 0, null, 0).commitToDb(app);
        assertEquals("hello", column("message_data", "919876543210@chat.example", "r1"));
    }
}
