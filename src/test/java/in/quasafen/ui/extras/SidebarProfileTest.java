/*
 * Tests the sidebar's profile screen, opened as SidebarActionsActivity with fragment_type 4, using
 * ShadowSyncContentResolver. Each test sets up a fresh user through TestSupport and hosts the XMPP
 * service. It then drives the screen's views or menu and checks the results in three places: this
 * app's preferences and account data, the XMPP server through IQ round trips, and the backend
 * through plain HTTP queries.
 */
package in.quasafen.ui.extras;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import in.quasafen.R;
import in.quasafen.ShadowSyncContentResolver;
import in.quasafen.TestSupport;
import in.quasafen.conversations.entities.Account;
import in.quasafen.conversations.generator.IqGenerator;
import in.quasafen.conversations.services.XmppConnectionService;
import in.quasafen.sync.contacts.SyncHelper;
import in.quasafen.utils.PrefUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * My profile in the sidebar (fragment_type 4), for a set-up user online on Prosody and known to the
 * backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSyncContentResolver.class)
public class SidebarProfileTest {

    /**
     * The Robolectric application, which the preference, account and content checks read from.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Job 18: a new screen name with the photo removed: saved here and at the backend, the nickname
     * republished and the avatar withdrawn over XMPP, and the screen closes.
     */
    @Test
    public void editsScreenNameAndRemovesPhoto() throws Exception {
        // The raw number is kept because the backend lookups below query by number, not by jabber
        // id.
        String number = TestSupport.freshNumber();
        String[] me = TestSupport.setUpUser(number);
        XmppConnectionService service = TestSupport.hostXmppService();
        // Starts the service with a "ui" intent and waits for account status 1 before publishing.
        // The avatar has to exist first so that removing the photo has something to withdraw.
        service.onStartCommand(new Intent("ui"), 0, 1);
        TestSupport.waitFor(() -> service.getAccount().getStatus() == 1);
        TestSupport.publishAvatar(service);

        SidebarActionsActivity activity = Robolectric.buildActivity(SidebarActionsActivity.class,
                new Intent(app, SidebarActionsActivity.class).putExtra("fragment_type", 4)).setup().get();
        assertEquals("My Profile", activity.getSupportActionBar().getTitle());
        ((EditText) activity.findViewById(R.id.fragment_setup_profile_screen_name)).setText("Meera");
        // The image opens the photo choices; remove has to be pressed before done so the saved
        // profile carries no photo.
        activity.findViewById(R.id.fragment_setup_profile_image).performClick();
        activity.findViewById(R.id.fragment_setup_profile_load_remove).performClick();
        activity.findViewById(R.id.fragment_setup_profile_button_done).performClick();

        // Both conditions are polled together because the screen closes and the avatar is cleared
        // as separate effects.
        TestSupport.waitFor(() -> activity.isFinishing() && Account.getAccount(app).getAvatar() == null);
        assertEquals("Meera", PrefUtils.getPrefUserNickName(app));
        // Asks the server for the published nickname and looks for the new name inside its nick
        // element.
        assertTrue(TestSupport.roundTrip(service, IqGenerator.requestNickname(me[0])).toString().contains(">Meera</nick>"));
        // Reads the avatar metadata back; the id "stop" in the answer shows the avatar was
        // withdrawn.
        assertTrue(TestSupport.roundTrip(service, service.getIqGenerator().retrieveAvatarMetaData(null)).toString().contains("id=\"stop\""));
        // A second verified user scans a phone book holding only my number. Its screen_name shows
        // what other users now see. The q parameter is the URL-encoded JSON of contacts and
        // groups.
        String viewer = TestSupport.verifiedUser(TestSupport.freshNumber(), "f")[0];
        TestSupport.waitFor(() -> TestSupport.http("/user/contactscan?app_version=1&device_id=test&jabber_id="
                + viewer + "&q="
                + Uri.encode("{\"contacts\":[{\"id\":1,\"number\":\"" + number + "\"}],\"groups\":[]}"))
                .contains("\"screen_name\":\"Meera\""));
    }

    /**
     * Job 18: delete my account: the backend user is gone, and so are this app's preferences, its
     * Android account and its data.
     */
    @Test
    public void deletesAccount() throws Exception {
        String number = TestSupport.freshNumber();
        String[] me = TestSupport.setUpUser(number);
        String[] bob = TestSupport.verifiedUser(TestSupport.freshNumber(), "m");
        // A relation from a second user gives one contact row after the sync, so the count of 0
        // after deleting shows the data really went.
        TestSupport.relation("/user/addmtf", bob[0], me[0]);
        TestSupport.sync(SyncHelper.SYNC_REMOTE_CONTACTS);
        assertEquals(1, TestSupport.contactRows());
        TestSupport.hostXmppService();

        SidebarActionsActivity activity = Robolectric.buildActivity(SidebarActionsActivity.class,
                new Intent(app, SidebarActionsActivity.class).putExtra("fragment_type", 4)).setup().get();
        // Delete asks for confirmation first; only the dialog's positive button goes ahead.
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();

        TestSupport.waitFor(activity::isFinishing);
        assertNull(PrefUtils.getPrefUserJabberId(app));
        assertEquals(0, AccountManager.get(app).getAccountsByType("in.quasafen").length);
        assertEquals(0, TestSupport.contactRows());
        // Asking the backend to authenticate the deleted number gives an answer starting with
        // "error#|#".
        assertTrue(TestSupport.http("/user/auth?app_version=1&device_id=test&number=" + number).startsWith("error#|#"));
    }
}
