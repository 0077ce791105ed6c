package in.quasafen.ui.extras;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListAdapter;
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

import java.util.ArrayList;
import java.util.List;

import in.quasafen.R;
import in.quasafen.ShadowHostContentResolver;
import in.quasafen.TestSupport;
import in.quasafen.provider.QuasafenContract;
import in.quasafen.sync.contacts.SyncHelper;
import in.quasafen.utils.PrefUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sidebar's notifications, as a set-up user sees them after a sync against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHostContentResolver.class)
public class SidebarNotificationsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Job 16: Bob's MTF request and Carol's soulmate request arrive with Dave's denial of my request;
     * confirming Bob and denying Carol changes the contacts here and the relations at the backend;
     * leaving marks the rest read, and clear empties the list. None of them comes back with the
     * next sync; a request made after that arrives.
     */
    @Test
    public void requestsConfirmedAndDeniedThenCleared() throws Exception {
        String[] me = TestSupport.setUpUser(TestSupport.freshNumber());
        String[] bob = requestFrom("m", "/user/addmtf", me);
        String[] carol = requestFrom("f", "/user/addsoulmate", me);
        String[] dave = TestSupport.verifiedUser(TestSupport.freshNumber(), "m");
        TestSupport.relation("/user/addmtf", me[0], dave[0]);
        TestSupport.relation("/user/denymtf", dave[0], me[0]);
        ActivityController<SidebarActionsActivity> controller = notificationsAfterSync(3);
        SidebarActionsActivity activity = controller.get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        assertEquals("Notifications", activity.getSupportActionBar().getTitle());
        // The rows' pictures took the place of the placeholder, which every new row shares: still whole.
        View fresh = android.view.LayoutInflater.from(activity).inflate(R.layout.list_item_notification, null);
        assertFalse(((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) fresh.findViewById(
                R.id.list_item_notification_image)).getDrawable()).getBitmap().isRecycled());

        answer(list, "MTF request", R.id.dialog_positive);
        TestSupport.waitFor(() -> contactState(bob[0]) == 20 && !titles(list).contains("MTF request"));
        assertEquals(20, TestSupport.backendRelation(bob[0], me[0]));

        answer(list, "Soulmate request", R.id.dialog_negative);
        TestSupport.waitFor(() -> contactState(carol[0]) == 30 && !titles(list).contains("Soulmate request"));
        assertEquals(30, TestSupport.backendRelation(carol[0], me[0]));
        assertTrue(PrefUtils.getPrefUserSoulmateJabberId(app) == null);
        assertEquals(List.of("MTF request denied"), titles(list));

        controller.pause().stop().destroy();
        assertEquals(1, readStatus());

        activity = Robolectric.buildActivity(SidebarActionsActivity.class,
                new Intent(app, SidebarActionsActivity.class)).setup().get();
        ListView again = (ListView) activity.findViewById(android.R.id.list);
        TestSupport.waitFor(() -> titles(again).size() == 1);
        shadowOf(activity).clickMenuItem(R.id.action_clear);
        TestSupport.waitFor(() -> titles(again).isEmpty());

        // The next sync brings none of them back, only a request made after.
        TestSupport.sync(SyncHelper.SYNC_REMOTE_CONTACTS);
        assertEquals(0, notificationRows());
        requestFrom("m", "/user/addmtf", me);
        TestSupport.sync(SyncHelper.SYNC_REMOTE_CONTACTS);
        TestSupport.waitFor(() -> titles(again).equals(List.of("MTF request")));
        assertEquals(1, notificationRows());
    }

    /**
     * Confirming Erin's soulmate request makes her my soulmate and drops Frank's request, here and
     * at the backend; denying Bob's MTF request makes him a friend again. Then Erin's MTF request
     * from Gina shows under my soulmate's notifications (fragment_type 2) after a sync.
     */
    @Test
    public void soulmateConfirmedDropsOtherRequestsAndBringsHerNotifications() throws Exception {
        String[] me = TestSupport.setUpUser(TestSupport.freshNumber());
        String[] bob = requestFrom("m", "/user/addmtf", me);
        String[] erin = requestFrom("f", "/user/addsoulmate", me);
        String[] frank = requestFrom("m", "/user/addsoulmate", me);
        String[] gina = TestSupport.verifiedUser(TestSupport.freshNumber(), "f");
        SidebarActionsActivity activity = notificationsAfterSync(3).get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);

        answer(list, "MTF request", R.id.dialog_negative);
        TestSupport.waitFor(() -> contactState(bob[0]) == 30 && titles(list).size() == 2);
        assertEquals(30, TestSupport.backendRelation(bob[0], me[0]));

        answer(list, erin[0].split("@")[0] + " sent you a soulmate request", R.id.dialog_positive);
        TestSupport.waitFor(() -> contactState(erin[0]) == 10 && titles(list).isEmpty());
        assertEquals(erin[0], PrefUtils.getPrefUserSoulmateJabberId(app));
        assertEquals(10, TestSupport.backendRelation(erin[0], me[0]));
        assertEquals(30, TestSupport.backendRelation(frank[0], me[0]));

        TestSupport.relation("/user/addmtf", gina[0], erin[0]);
        TestSupport.sync(SyncHelper.SYNC_REMOTE_CONTACTS);
        activity = Robolectric.buildActivity(SidebarActionsActivity.class,
                new Intent(app, SidebarActionsActivity.class).putExtra("fragment_type", 2)).setup().get();
        ListView soulmates = (ListView) activity.findViewById(android.R.id.list);
        TestSupport.waitFor(() -> titles(soulmates).size() == 1);
        assertEquals(List.of("MTF request"), titles(soulmates));
    }

    /**
     * Bob's MTF request and Erin's soulmate request confirmed, and the screen left before the
     * answers come: they still make Bob my MTF and Erin my soulmate here.
     */
    @Test
    public void requestsConfirmedThenScreenLeftAtOnce() throws Exception {
        String[] me = TestSupport.setUpUser(TestSupport.freshNumber());
        String[] bob = requestFrom("m", "/user/addmtf", me);
        String[] erin = requestFrom("f", "/user/addsoulmate", me);
        ActivityController<SidebarActionsActivity> controller = notificationsAfterSync(2);
        ListView list = (ListView) controller.get().findViewById(android.R.id.list);
        answer(list, "MTF request", R.id.dialog_positive);
        answer(list, "Soulmate request", R.id.dialog_positive);
        controller.pause().stop().destroy();

        TestSupport.waitFor(() -> contactState(bob[0]) == 20 && contactState(erin[0]) == 10);
        assertEquals(erin[0], PrefUtils.getPrefUserSoulmateJabberId(app));
        assertEquals(0, notificationRows());
    }

    /** A new user of this gender who sent me this request (addmtf, addsoulmate) at the backend. */
    private static String[] requestFrom(String gender, String request, String[] me) throws Exception {
        String[] user = TestSupport.verifiedUser(TestSupport.freshNumber(), gender);
        TestSupport.relation(request, user[0], me[0]);
        return user;
    }

    /**
     * The host syncs the remote contacts and runs the XMPP service; the notifications screen
     * (fragment_type 1), once it lists this many rows.
     */
    private ActivityController<SidebarActionsActivity> notificationsAfterSync(int rows) throws Exception {
        TestSupport.sync(SyncHelper.SYNC_REMOTE_CONTACTS);
        TestSupport.hostXmppService();
        ActivityController<SidebarActionsActivity> controller = Robolectric.buildActivity(SidebarActionsActivity.class,
                new Intent(app, SidebarActionsActivity.class).putExtra("fragment_type", 1)).setup();
        ListView list = (ListView) controller.get().findViewById(android.R.id.list);
        TestSupport.waitFor(() -> titles(list).size() == rows);
        return controller;
    }

    /** Opens the dialog of the row with this title or message and presses one of its buttons. */
    static void answer(ListView list, String title, int button) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView text = (TextView) row.findViewById(R.id.list_item_notification_title);
            TextView message = (TextView) row.findViewById(R.id.list_item_recent_message_text_view);
            if (text != null && (title.contentEquals(text.getText()) || title.contentEquals(message.getText()))) {
                row.findViewById(R.id.list_item_notification_action_button).performClick();
                Dialog dialog = ShadowDialog.getLatestDialog();
                dialog.findViewById(button).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + title + " in " + titles(list));
    }

    /** The titles of the list's notification rows. */
    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            TextView text = (TextView) adapter.getView(i, null, list).findViewById(R.id.list_item_notification_title);
            if (text != null) {
                titles.add(text.getText().toString());
            }
        }
        return titles;
    }

    private int contactState(String jid) {
        try (Cursor c = app.getContentResolver().query(QuasafenContract.Contacts.CONTENT_URI,
                new String[]{"contact_state"}, "jid = ?", new String[]{jid}, null)) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    private int notificationRows() {
        try (Cursor c = app.getContentResolver().query(QuasafenContract.Notifications.buildNotificationsQueryUri(true),
                new String[]{"_id"}, null, null, null)) {
            return c.getCount();
        }
    }

    private int readStatus() {
        try (Cursor c = app.getContentResolver().query(QuasafenContract.Notifications.buildNotificationsQueryUri(true),
                new String[]{"notification_read_status"}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getInt(0);
        }
    }
}
