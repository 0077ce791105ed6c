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
import in.quasafen.ShadowSyncContentResolver;
import in.quasafen.TestSupport;
import in.quasafen.provider.QuasafenContract;
import in.quasafen.sync.contacts.SyncHelper;
import in.quasafen.utils.PrefUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sidebar's notifications, as a set-up user sees them after a sync against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSyncContentResolver.class)
public class SidebarNotificationsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Job 16: Bob's MTF request and Carol's soulmate request arrive with Dave's denial of my request;
     * confirming Bob and denying Carol changes the contacts here and the relations at the backend;
     * leaving marks the rest read, and clear empties the list.
     */
    @Test
    public void requestsConfirmedAndDeniedThenCleared() throws Exception {
        String[] me = TestSupport.setUpUser(TestSupport.freshNumber());
        String[] bob = TestSupport.verifiedUser(TestSupport.freshNumber(), "m");
        String[] carol = TestSupport.verifiedUser(TestSupport.freshNumber(), "f");
        String[] dave = TestSupport.verifiedUser(TestSupport.freshNumber(), "m");
        TestSupport.relation("/user/addmtf", bob[0], me[0]);
        TestSupport.relation("/user/addsoulmate", carol[0], me[0]);
        TestSupport.relation("/user/addmtf", me[0], dave[0]);
        TestSupport.relation("/user/denymtf", dave[0], me[0]);
        TestSupport.sync(SyncHelper.SYNC_REMOTE_CONTACTS);
        TestSupport.hostXmppService();
        TestSupport.followDescendantNotifications(QuasafenContract.Notifications.CONTENT_URI,
                QuasafenContract.addDistinctParameter(QuasafenContract.Notifications.buildNotificationsQueryUri(true)));

        ActivityController<SidebarActionsActivity> controller = Robolectric.buildActivity(SidebarActionsActivity.class,
                new Intent(app, SidebarActionsActivity.class).putExtra("fragment_type", 1)).setup();
        SidebarActionsActivity activity = controller.get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        TestSupport.waitFor(() -> titles(list).size() == 3);
        assertEquals("Notifications", activity.getSupportActionBar().getTitle());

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
    }

    /** Opens the dialog of the row with this title and presses one of its buttons. */
    static void answer(ListView list, String title, int button) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView text = (TextView) row.findViewById(R.id.list_item_notification_title);
            if (text != null && title.contentEquals(text.getText())) {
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

    private int readStatus() {
        try (Cursor c = app.getContentResolver().query(QuasafenContract.Notifications.buildNotificationsQueryUri(true),
                new String[]{"notification_read_status"}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getInt(0);
        }
    }
}
