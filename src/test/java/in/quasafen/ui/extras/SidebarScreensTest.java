/*
 * Tests the remaining sidebar screens of SidebarActionsActivity, chosen by the fragment_type
 * extra: 3 for the soulmate's MTF conversations, 5 for settings and 6 for about. The soulmate test
 * sets up two more users, a phone-book entry and the soulmate relation at the backend, then syncs
 * everything before hosting the XMPP service. The settings test writes through the screen's views
 * and reads the change straight back from the running XmppConnectionService. The row helper finds
 * a list row by the text it shows.
 */
package in.quasafen.ui.extras;

import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import in.quasafen.R;
import in.quasafen.ShadowHostContentResolver;
import in.quasafen.TestSupport;
import in.quasafen.conversations.services.XmppConnectionService;
import in.quasafen.sync.contacts.SyncHelper;
import in.quasafen.ui.conversation.ConversationActivity;
import in.quasafen.utils.PrefUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The other sidebar screens for a set-up user: my soulmate's MTF conversations, settings and about.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHostContentResolver.class)
public class SidebarScreensTest {

    /**
     * The Robolectric application used for intents and preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Job 17: Erin, my soulmate, chats with her MTF Gina, who is in my phone book too; the copy
     * Erin's app sends me over XMPP shows as Gina's conversation (fragment_type 3), which opens as a
     * soulmate's MTF chat.
     */
    @Test
    public void soulmatesMtfConversationArrivesAndOpens() throws Exception {
        String[] me = TestSupport.setUpUser(TestSupport.freshNumber());
        String[] erin = TestSupport.verifiedUser(TestSupport.freshNumber(), "f");
        // This user's number goes into the phone book, so the conversation can be tied to a known
        // contact.
        String ginaNumber = TestSupport.freshNumber();
        String[] gina = TestSupport.verifiedUser(ginaNumber, "f");
        TestSupport.phoneContacts(new Object[]{11, ginaNumber, 1, "Gina", 2, null, 1});
        // A request from the soulmate user, then my acceptance, then a full sync. The sync is what
        // stores the soulmate's jid in the preferences checked next.
        TestSupport.relation("/user/addsoulmate", erin[0], me[0]);
        TestSupport.relation("/user/acceptsoulmate", me[0], erin[0]);
        TestSupport.sync(SyncHelper.SYNC_ALL);
        assertEquals(erin[0], PrefUtils.getPrefUserSoulmateJabberId(app));
        XmppConnectionService service = TestSupport.hostXmppService();
        // The account must reach status 1 before the message below is sent, so it has a connection
        // to arrive on.
        service.onStartCommand(new Intent("ui"), 0, 1);
        TestSupport.waitFor(() -> service.getAccount().getStatus() == 1);

        // The screen is opened before the message is sent, so the list has to pick up the new row
        // while it is already showing.
        SidebarActionsActivity activity = Robolectric.buildActivity(SidebarActionsActivity.class,
                new Intent(app, SidebarActionsActivity.class).putExtra("fragment_type", 3)).setup().get();
        assertEquals("Soulmate's MTF Conversation", activity.getSupportActionBar().getTitle());

        // Logs in as the soulmate user directly and sends me a chat message. Its mtf element names
        // the third user as the partner and marks the message as outgoing.
        TestSupport.Peer erinsApp = new TestSupport.Peer(erin[0], erin[1]);
        erinsApp.send("<message type='chat' to='" + me[0] + "' id='copy1'><body>see you at six</body>"
                + "<mtf xmlns='urn:quasafen:mtf' with='" + gina[0] + "' direction='out'/></message>");
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Polls until some row shows the body text, then closes the peer connection.
        TestSupport.waitFor(() -> row(list, "see you at six") >= 0);
        erinsApp.close();

        int position = row(list, "see you at six");
        // Clicks the row through the ListView, so the screen's item click listener chooses which
        // activity to start.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), opened.getComponent().getClassName());
        // The chat opens with the third user's jid, not the soulmate's, and with the soulmate-MTF
        // flag set.
        assertEquals(gina[0], opened.getStringExtra("contactJid"));
        assertTrue(opened.getBooleanExtra("is_soulmate_mtf_chat", false));
    }

    /**
     * Job 19: About shows the app and its version; Settings changes what the XMPP service reads:
     * delivery receipts and the resource.
     */
    @Test
    public void aboutShowsVersionAndSettingsReachTheXmppService() throws Exception {
        // Hosted first, so the settings screen below changes the preferences of this same service
        // instance.
        XmppConnectionService service = TestSupport.hostXmppService();
        SidebarActionsActivity about = Robolectric.buildActivity(SidebarActionsActivity.class,
                new Intent(app, SidebarActionsActivity.class).putExtra("fragment_type", 6)).setup().get();
        assertEquals("About Us", about.getSupportActionBar().getTitle());
        assertEquals("Quasafen", ((TextView) about.findViewById(R.id.fragment_about_us_app_name)).getText().toString());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.fragment_about_us_version)).getText().toString());

        // Receipts start on, so switching them off is a change the service can be seen to pick up.
        assertTrue(service.indicateReceived());
        SidebarActionsActivity settings = Robolectric.buildActivity(SidebarActionsActivity.class,
                new Intent(app, SidebarActionsActivity.class).putExtra("fragment_type", 5)).setup().get();
        CheckBox receipts = (CheckBox) settings.findViewById(R.id.fragment_settings_indicate_received);
        assertTrue(receipts.isChecked());
        // One click toggles the checkbox off. The resource is typed straight into the field with
        // no save step, and the service reads both changes at once.
        receipts.performClick();
        ((EditText) settings.findViewById(R.id.fragment_settings_resource)).setText("tablet");
        assertFalse(service.indicateReceived());
        // "mobile" is only the default passed to getString; the assertion needs the stored
        // "tablet".
        assertEquals("tablet", service.getPreferences().getString("resource", "mobile"));
    }

    /** The list position of the row showing this text, or -1. */
    private static int row(ListView list, String text) {
        // Each row is rebuilt with getView, so rows not yet laid out are searched too. A null
        // adapter gives -1.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (TestSupport.shows(list.getAdapter().getView(i, null, list), text)) {
                return i;
            }
        }
        return -1;
    }
}
