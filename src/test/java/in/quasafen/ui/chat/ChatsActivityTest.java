package in.quasafen.ui.chat;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import in.quasafen.R;
import in.quasafen.ShadowHostContentResolver;
import in.quasafen.TestSupport;
import in.quasafen.conversations.persistance.FileBackend;
import in.quasafen.conversations.services.XmppConnectionService;
import in.quasafen.conversations.xmpp.stanzas.IqPacket;
import in.quasafen.provider.QuasafenContract;
import in.quasafen.sync.contacts.SyncHelper;
import in.quasafen.ui.conversation.ConversationActivity;
import in.quasafen.ui.extras.SidebarActionsActivity;
import in.quasafen.utils.AccountUtils;
import in.quasafen.utils.PrefUtils;
import in.quasafen.utils.TimeUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen as a set-up user sees it, with contacts from a real sync against the backend
 * stand-in: me (female) and two registered men in my phone's contacts, Arun and Ravi.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHostContentResolver.class)
public class ChatsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private String[] me;
    private String[] arun;
    private String[] ravi;
    private String arunNumber;
    private String raviNumber;
    private XmppConnectionService service;

    @Before
    public void setUp() throws Exception {
        String myNumber = TestSupport.freshNumber();
        arunNumber = TestSupport.freshNumber();
        raviNumber = TestSupport.freshNumber();
        me = TestSupport.verifiedUser(myNumber, "f");
        arun = TestSupport.verifiedUser(arunNumber, "m");
        ravi = TestSupport.verifiedUser(raviNumber, "m");
        TestSupport.http("/user/setscreenname?app_version=1&device_id=test&jabber_id=" + arun[0] + "&screen_name=ak");
        TestSupport.http("/user/setscreenname?app_version=1&device_id=test&jabber_id=" + ravi[0] + "&screen_name=rr");
        TestSupport.setUpDevice(me[0], me[1], myNumber, 2);
        TestSupport.phoneContacts(
                new Object[]{11, "+" + arunNumber, 1, "arun", 2, null, 1},
                new Object[]{12, "0" + raviNumber.substring(2), 2, "Ravi", 2, null, 1});
        service = TestSupport.hostXmppService();
    }

    /** Job 9: conversations under their days, newest first; a long press deletes one. */
    @Test
    public void recentByDayAndLongPressDelete() throws Exception {
        TestSupport.sync(SyncHelper.SYNC_ALL);
        long now = System.currentTimeMillis();
        message(arun[0], "see you", now);
        message(ravi[0], "hi there", now - 86400000L);
        ChatsActivity activity = Robolectric.buildActivity(ChatsActivity.class).setup().get();
        RecentFragment recent = TestSupport.tab(activity, 0, RecentFragment.class);
        String today = TimeUtils.formatHumanFriendlyDateWeekHavingOffset(app, TimeUtils.returnDateOnlyTimeStamp(app, now));
        String yesterday = TimeUtils.formatHumanFriendlyDateWeekHavingOffset(app,
                TimeUtils.returnDateOnlyTimeStamp(app, now - 86400000L));
        assertRows(recent, today, "Arun(ak)", yesterday, "Ravi(rr)");

        ListView list = (ListView) recent.getView().findViewById(android.R.id.list);
        layout(list, 800);
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(3), 3, list.getItemIdAtPosition(3)));
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = listIn(shadowOf(app).getLatestPopupWindow().getContentView());
        assertEquals("Delete", ((MenuItem) menu.getItemAtPosition(0)).getTitle().toString());
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, menu.getItemIdAtPosition(0));
        assertRows(recent, today, "Arun(ak)");
        assertEquals(0, count(QuasafenContract.Messages.CONTENT_URI, "jid = ?", ravi[0]));
    }

    /** Job 10: Friends and MTF in letter sections; pulling the MTF list syncs and stops when done. */
    @Test
    public void friendsAndMtfInLetterSectionsWithPullToRefresh() throws Exception {
        TestSupport.relation("/user/addmtf", me[0], ravi[0]);
        TestSupport.relation("/user/acceptmtf", ravi[0], me[0]);
        TestSupport.sync(SyncHelper.SYNC_ALL);
        ChatsActivity activity = Robolectric.buildActivity(ChatsActivity.class).setup().get();

        assertRows(TestSupport.tab(activity, 1, FriendsFragment.class), "A", "Arun(ak)");
        MtfFragment mtf = TestSupport.tab(activity, 2, MtfFragment.class);
        assertRows(mtf, "R", "Ravi(rr)");
        // Ravi's row took the place of the placeholder, which every new row shares: still whole.
        ImageView fresh = (ImageView) LayoutInflater.from(activity).inflate(R.layout.list_item_friends_row, null)
                .findViewById(R.id.list_item_friends_image);
        assertFalse(((BitmapDrawable) fresh.getDrawable()).getBitmap().isRecycled());

        // Ravi leaves my MTFs at the backend; pulling the list asks for a remote-contacts sync.
        TestSupport.relation("/user/removemtf", ravi[0], me[0]);
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) mtf.getView().findViewById(R.id.fragment_friends_mtf_refresh_layout);
        refresh.setRefreshing(true);
        // The pull gesture ends in the layout's listener.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        Account account = AccountUtils.getActiveAccount(app);
        assertEquals(SyncHelper.SYNC_REMOTE_CONTACTS, ShadowContentResolver.getStatus(account, "in.quasafen.authority")
                .syncExtras.getInt("in.quasafen.EXTRA_SYNC_USER_DATA_ONLY"));
        TestSupport.sync(SyncHelper.SYNC_REMOTE_CONTACTS);
        TestSupport.waitFor(() -> !refresh.isRefreshing());
        assertRows(mtf);
        assertRows(TestSupport.tab(activity, 1, FriendsFragment.class), "A", "Arun(ak)", "R", "Ravi(rr)");
    }

    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((android.view.ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /** A message from the contact, as the XMPP service stores one it receives. */
    private void message(String jid, String text, long timestamp) {
        ContentValues values = new ContentValues();
        values.put("jid", jid);
        values.put("message_data", text);
        values.put("message_timestamp", timestamp);
        values.put("status", 0);
        values.put("quasafen_type", 0);
        values.put("message_remote_id", java.util.UUID.randomUUID().toString());
        app.getContentResolver().insert(QuasafenContract.Messages.CONTENT_URI, values);
    }

    private int count(android.net.Uri uri, String selection, String arg) {
        try (Cursor c = app.getContentResolver().query(uri, new String[]{"_id"}, selection, new String[]{arg}, null)) {
            return c.getCount();
        }
    }

    /** Job 11: an MTF request from a Friends row, a soulmate request from the drawer's heart. */
    @Test
    public void addMtfFromFriendsAndSoulmateFromDrawer() throws Exception {
        TestSupport.sync(SyncHelper.SYNC_ALL);
        ChatsActivity activity = Robolectric.buildActivity(ChatsActivity.class).setup().get();
        FriendsFragment friends = TestSupport.tab(activity, 1, FriendsFragment.class);
        assertRows(friends, "A", "Arun(ak)", "R", "Ravi(rr)");
        ListView list = (ListView) friends.getView().findViewById(android.R.id.list);
        list.getAdapter().getView(1, null, list).findViewById(R.id.list_item_friends_add_mtf_imageview).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        TestSupport.waitFor(() -> contactColumn(arun[0], "contact_state") == 21);
        assertEquals(22, TestSupport.backendRelation(arun[0], me[0]));
        TestSupport.waitFor(() -> !list.getAdapter().getView(1, null, list)
                .findViewById(R.id.list_item_friends_add_mtf_imageview).isEnabled());

        activity.findViewById(R.id.view_navigation_drawer_avatar_no_soulmate_add_heart).performClick();
        ListView picker = listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Arun, asked to be an MTF, is no longer offered.
        TestSupport.waitFor(() -> picker.getAdapter().getCount() == 1);
        picker.performItemClick(picker.getAdapter().getView(0, null, picker), 0, picker.getItemIdAtPosition(0));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        TestSupport.waitFor(() -> contactColumn(ravi[0], "contact_state") == 11);
        assertEquals(12, TestSupport.backendRelation(ravi[0], me[0]));
        TextView title = (TextView) activity.findViewById(R.id.view_navigation_drawer_avatar_no_soulmate_name_textview);
        TestSupport.waitFor(() -> activity.getString(R.string.no_soulmate_sent).contentEquals(title.getText()));
        // Only the drawer header follows the sent request: the home screen stays on the Friends tab.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment content = activity.getSupportFragmentManager().findFragmentByTag("single_pane");
        assertEquals(1, ((ViewPager) content.getView().findViewById(R.id.pager)).getCurrentItem());
    }

    /**
     * Job 12: with a soulmate the tab shows the header and the four cards, filled as their loaders
     * deliver and again when the tab is shown anew; "View all" opens each card's list. The banner
     * comes from the gallery and is restored. The drawer header shows the soulmate.
     */
    @Test
    @Config(qualifiers = "h1600dp") // the header and all four cards fit on the screen
    public void soulmateTabHeaderCardsAndCustomBanner() throws Exception {
        TestSupport.relation("/user/addsoulmate", me[0], ravi[0]);
        TestSupport.relation("/user/acceptsoulmate", ravi[0], me[0]);
        String[] priya = TestSupport.verifiedUser(TestSupport.freshNumber(), "f");
        TestSupport.http("/user/setscreenname?app_version=1&device_id=test&jabber_id=" + priya[0] + "&screen_name=pp");
        TestSupport.relation("/user/addmtf", priya[0], ravi[0]);
        TestSupport.http("/user/location?app_version=1&device_id=test&jabber_id=" + ravi[0]
                + "&latitude=12.97&longitude=77.59&timestamp=" + (System.currentTimeMillis() / 1000 - 300));
        TestSupport.sync(SyncHelper.SYNC_ALL);
        message(ravi[0], "miss you", System.currentTimeMillis());
        ContentValues mtfChat = new ContentValues(); // Ravi's chat with his MTF Arun, as the XMPP service stores it
        mtfChat.put("jid", arun[0]);
        mtfChat.put("soulmate_jid", ravi[0]);
        mtfChat.put("message_data", "see you at eight");
        mtfChat.put("message_timestamp", System.currentTimeMillis());
        mtfChat.put("quasafen_type", 0);
        app.getContentResolver().insert(QuasafenContract.SoulmateMtfMessages.CONTENT_URI, mtfChat);
        setContactColumn(ravi[0], "avatar", "ravi.jpg"); // his avatar's name, as the XMPP service stores it
        ChatsActivity activity = Robolectric.buildActivity(ChatsActivity.class).setup().get();
        SoulmateFragment soulmate = TestSupport.tab(activity, 3, SoulmateFragment.class);
        ListView list = (ListView) soulmate.getView().findViewById(android.R.id.list);
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
        View header = list.getAdapter().getView(0, null, list);
        TestSupport.waitFor(() -> "Ravi(rr)".contentEquals(((TextView) header.findViewById(R.id.header_soulmate_display_name)).getText()));
        assertEquals(app.getResources().getColor(R.color.offline_status_border), borderColor(header.findViewById(R.id.header_soulmate_circle_image)));
        assertEquals("Ravi(rr)", ((TextView) activity.findViewById(R.id.view_navigation_drawer_avatar_soulmate_name_textview)).getText().toString());
        assertEquals(app.getResources().getColor(R.color.offline_status_border),
                borderColor(activity.findViewById(R.id.view_navigation_drawer_avatar_soulmate_circularimageview)));
        // The sync the app asks for on start, now that Ravi is my soulmate, brings his
        // notifications: Priya's MTF request to him.
        TestSupport.sync(SyncHelper.SYNC_ALL);
        assertCardsShown(list);

        viewAll(activity, list, R.string.soulmate_card_mtf_chats_title, 3, "see you at eight");
        viewAll(activity, list, R.string.soulmate_card_notifications_title, 2, "pp sent rr an MTF request");

        TestSupport.tab(activity, 0, RecentFragment.class);
        ListView again = (ListView) TestSupport.tab(activity, 3, SoulmateFragment.class).getView().findViewById(android.R.id.list);
        assertCardsShown(again);

        View options = again.findViewById(R.id.header_soulmate_popup_button);
        options.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = listIn(shadowOf(app).getLatestPopupWindow().getContentView());
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, menu.getItemIdAtPosition(0));
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        String picked = "file://" + app.getCacheDir() + "/banner.jpg";
        try (FileOutputStream out = new FileOutputStream(app.getCacheDir() + "/banner.jpg")) {
            Bitmap.createBitmap(96, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse(picked)));
        assertEquals(picked, PrefUtils.getCustomSoulmateImageUri(app));
        ImageView banner = (ImageView) again.findViewById(R.id.header_soulmate_landscape_image);
        TestSupport.waitFor(() -> banner.getDrawable() instanceof BitmapDrawable);

        options.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu2 = listIn(shadowOf(app).getLatestPopupWindow().getContentView());
        menu2.performItemClick(menu2.getAdapter().getView(1, null, menu2), 1, menu2.getItemIdAtPosition(1));
        assertEquals(null, PrefUtils.getCustomSoulmateImageUri(app));
        // Ravi's picture loads in its place; meanwhile the freed banner is not on screen.
        assertTrue(!(banner.getDrawable() instanceof BitmapDrawable) || !((BitmapDrawable) banner.getDrawable()).getBitmap().isRecycled());
    }

    /**
     * The soulmate tab shows each card's rows, as the screen lays them out: my conversation, Ravi's
     * MTF chat with Arun (ak), Priya's request and the location's time.
     */
    private void assertCardsShown(ListView list) throws Exception {
        TestSupport.waitFor(() -> onScreen(list, "miss you", "see you at eight", "pp sent rr an MTF request", "minutes ago")
                && TestSupport.shows(list, "ak") && !hasText(list, app.getString(R.string.soulmate_card_location_loading)));
    }

    /** Presses "View all" on the card with this title: its screen (fragment_type) lists the row. */
    private void viewAll(ChatsActivity activity, ListView list, int title, int fragmentType, String row) throws Exception {
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            if (hasText(card, app.getString(title))) {
                card.findViewById(R.id.list_item_soulmate_card_action_drawable_left_text_view).performClick();
            }
        }
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(fragmentType, intent.getIntExtra("fragment_type", 0));
        Activity screen = Robolectric.buildActivity(SidebarActionsActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> hasText(screen.findViewById(android.R.id.list), row));
    }

    /** The list shows these texts as last laid out by the screen, without a layout of its own. */
    private static boolean onScreen(ListView list, String... texts) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        for (String text : texts) {
            if (!hasText(list, text)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Job 12: the card rows read the right columns: a notification shows its sender's avatar (Arun's
     * MTF request to Ravi), an MTF chat of Ravi's names a picture as one.
     */
    @Test
    public void soulmateCardsShowSenderAvatarAndMtfMessageKind() throws Exception {
        TestSupport.relation("/user/addsoulmate", me[0], ravi[0]);
        TestSupport.relation("/user/acceptsoulmate", ravi[0], me[0]);
        TestSupport.relation("/user/addmtf", arun[0], ravi[0]);
        TestSupport.sync(SyncHelper.SYNC_ALL);
        // Arun's avatar, as the XMPP service stores one it fetched.
        File avatar = new File(FileBackend.getAvatarPath(app, "arun.jpg"));
        avatar.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(avatar)) {
            Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ContentValues values = new ContentValues();
        values.put("avatar", "arun.jpg");
        app.getContentResolver().update(QuasafenContract.Contacts.buildJIdUri(arun[0]), values, null, null);
        // A picture in Ravi's chat with Arun, as the XMPP service stores his MTF chats.
        ContentValues picture = new ContentValues();
        picture.put("jid", arun[0]);
        picture.put("soulmate_jid", ravi[0]);
        picture.put("message_data", "beach.jpg");
        picture.put("message_timestamp", System.currentTimeMillis());
        picture.put("quasafen_type", QuasafenContract.MessageQuasafenType.TYPE_IMAGE);
        app.getContentResolver().insert(QuasafenContract.SoulmateMtfMessages.CONTENT_URI, picture);

        ChatsActivity activity = Robolectric.buildActivity(ChatsActivity.class).setup().get();
        SoulmateFragment soulmate = TestSupport.tab(activity, 3, SoulmateFragment.class);
        TestSupport.sync(SyncHelper.SYNC_ALL);
        ListView list = (ListView) soulmate.getView().findViewById(android.R.id.list);
        TestSupport.waitFor(() -> list.getAdapter() != null && scrolledTo(list, "Image"));
        TestSupport.waitFor(() -> scrolledTo(list, "ak sent rr an MTF request"));
        ImageView image = (ImageView) list.findViewById(R.id.list_item_notification_image);
        // Robolectric's bitmaps tell what they were drawn from.
        String drawnFrom = shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getDescription();
        assertTrue(drawnFrom, drawnFrom.contains(avatar.getPath()));
    }

    private static int borderColor(View circularImageView) {
        return ReflectionHelpers.<android.graphics.Paint>getField(circularImageView, "mBorderPaint").getColor();
    }

    private static void layout(View view, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, height);
    }

    /** Scrolls the list one row at a time, a row to a screen, until a row shows the text. */
    private static boolean scrolledTo(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            list.setSelection(i);
            layout(list, 200);
            if (hasText(list, text)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString().contains(text);
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            if (hasText(((android.view.ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Job 13: the drawer's header without a soulmate, and each item opening its screen. */
    @Test
    public void drawerHeaderAndItemsOpenTheirScreens() throws Exception {
        TestSupport.sync(SyncHelper.SYNC_ALL);
        ChatsActivity activity = Robolectric.buildActivity(ChatsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.no_soulmate), ((TextView) activity.findViewById(
                R.id.view_navigation_drawer_avatar_no_soulmate_name_textview)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.view_navigation_drawer_avatar_soulmate).getVisibility());

        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        assertEquals("Notifications", firstText(drawer.getAdapter().getView(0, null, drawer)));
        String[] opened = new String[5];
        for (int i = 0; i < 5; i++) {
            drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            opened[i] = intent.getComponent() != null
                    ? intent.getComponent().getClassName() + ":" + intent.getIntExtra("fragment_type", 0)
                    : intent.getAction() + ":" + intent.getDataString();
        }
        assertEquals(List.of("in.quasafen.ui.extras.SidebarActionsActivity:0", "in.quasafen.ui.extras.SidebarActionsActivity:4",
                Intent.ACTION_VIEW + ":http://app.example/tutorial", Intent.ACTION_VIEW + ":http://app.example/terms",
                "in.quasafen.ui.extras.SidebarActionsActivity:6"), List.of(opened));
    }

    /**
     * Job 14: the create-group menu makes the room on Prosody's MUC, joined, bookmarked and known to
     * the backend with me as its admin; the app is back in it after a restart.
     */
    @Test
    public void createGroupFromTheMenu() throws Exception {
        service.onStartCommand(new Intent("ui"), 0, 1);
        TestSupport.waitFor(() -> service.getAccount().getStatus() == 1);
        ChatsActivity activity = Robolectric.buildActivity(ChatsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clickMenuItem(R.id.action_create_group);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edit_text)).setText("Trip");
        dialog.findViewById(R.id.dialog_positive).performClick();

        String[] room = new String[1];
        TestSupport.waitFor(() -> {
            try (Cursor c = app.getContentResolver().query(QuasafenContract.Contacts.CONTENT_URI, new String[]{"jid", "is_online"},
                    "jid LIKE ?", new String[]{"%" + me[0].split("@")[0] + "@conference.chat.example"}, null)) {
                room[0] = c.moveToFirst() && c.getInt(1) == 0 ? c.getString(0) : null;
                return room[0] != null;
            }
        });
        IqPacket info = new IqPacket(IqPacket.TYPE_GET);
        info.setTo(room[0]);
        info.query("http://jabber.org/protocol/disco#info");
        assertEquals(IqPacket.TYPE_RESULT, TestSupport.roundTrip(service, info).getType());
        IqPacket bookmarks = new IqPacket(IqPacket.TYPE_GET);
        bookmarks.query("jabber:iq:private").addChild("storage", "storage:bookmarks");
        assertEquals(room[0], TestSupport.roundTrip(service, bookmarks).findChild("query").findChild("storage").findChild("conference").getAttribute("jid"));

        // The backend knows the room with me as its admin, and so do its details.
        PrefUtils.setPrefUserScreenName(app, "pp");
        TestSupport.waitFor(() -> ("success#|#Trip#!#" + me[0]).equals(
                TestSupport.http("/group/fetchgroup?app_version=1&device_id=test&group_jabber_id=" + room[0])));
        assertGroupDetails(room[0], "Myself(pp) Admin");

        // A member stays in the room while the app is closed and opened again; the app is back in it.
        String memberJid = TestSupport.prosodyUser("grpmember", "memberpw");
        TestSupport.Peer member = new TestSupport.Peer(memberJid, "memberpw");
        member.send("<presence to='" + room[0] + "/member'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
        member.await("status code='110'");
        service.onDestroy();
        ContentValues offline = new ContentValues();
        offline.put("is_online", 4);
        app.getContentResolver().update(QuasafenContract.Contacts.buildJIdUri(room[0]), offline, null, null);
        service = TestSupport.hostXmppService();
        service.onStartCommand(new Intent("ui"), 0, 1);
        TestSupport.waitFor(() -> contactColumn(room[0], "is_online") == 0);
        member.send("<message type='groupchat' to='" + room[0] + "' id='m1'><body>back again</body></message>");
        TestSupport.waitFor(() -> count(QuasafenContract.Messages.CONTENT_URI, "message_data = ?", "back again") == 1);
        member.close();
    }

    /** A group Arun made and is admin of at the backend, with me in it: once the app is in its room, its details list him as admin. */
    @Test
    public void backendGroupListsItsAdmin() throws Exception {
        String room = "hike" + me[0].split("@")[0] + "@conference.chat.example";
        TestSupport.http("/group/joingroup?app_version=1&device_id=test&group_jabber_id=" + room + "&admin_jabber_id="
                + arun[0] + "&member_jabber_id=" + me[0] + "&name=Hike");
        TestSupport.sync(SyncHelper.SYNC_ALL);
        PrefUtils.setPrefUserScreenName(app, "pp");
        service.onStartCommand(new Intent("ui"), 0, 1);
        TestSupport.waitFor(() -> contactColumn(room, "is_online") == 0);
        assertGroupDetails(room, "Myself(pp) Member", "Arun(ak) Admin");
    }

    /**
     * Once the group has a stored row for each participant, its conversation's DETAILS list them:
     * name and role.
     */
    private void assertGroupDetails(String room, String... expected) throws Exception {
        int id;
        String name;
        try (Cursor c = app.getContentResolver().query(QuasafenContract.Contacts.buildJIdUri(room),
                new String[]{"_id", "quasafen_name"}, null, null, null)) {
            c.moveToFirst();
            id = c.getInt(0);
            name = "(" + c.getString(1) + ")";
        }
        TestSupport.waitFor(() -> count(QuasafenContract.Groupchat.buildGroupContactIdUri(String.valueOf(id)),
                "is_admin != ?", "3") == expected.length);
        ConversationActivity conversation = Robolectric.buildActivity(ConversationActivity.class,
                TestSupport.conversationIntent(room, id, 40, name)).setup().get();
        shadowOf(conversation).clickMenuItem(R.id.action_contact_details);
        List<String> rows = new ArrayList<>();
        try {
            TestSupport.waitFor(() -> {
                rows.clear();
                detailRows(conversation.getWindow().getDecorView(), rows);
                return rows.equals(List.of(expected));
            });
        } finally {
            assertEquals(List.of(expected), rows);
        }
    }

    private static void detailRows(View view, List<String> rows) {
        if (view.getId() == R.id.contact_detail_info_main_info) {
            rows.add(((TextView) view).getText() + " "
                    + ((TextView) ((View) view.getParent()).findViewById(R.id.contact_detail_info_type)).getText());
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                detailRows(((android.view.ViewGroup) view).getChildAt(i), rows);
            }
        }
    }

    /** This int column of the contact's row; -1 with no row. */
    private int contactColumn(String jid, String column) {
        try (Cursor c = app.getContentResolver().query(QuasafenContract.Contacts.buildJIdUri(jid),
                new String[]{column}, null, null, null)) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    /** Waits for the tab's list to show these rows. */
    private static void assertRows(Fragment fragment, String... expected) throws Exception {
        try {
            TestSupport.waitFor(() -> rows(fragment).equals(List.of(expected)));
        } finally {
            assertEquals(List.of(expected), rows(fragment));
        }
    }

    /** The first text of each row of the tab's list: the letter or day of a section, the name of a contact. */
    private static List<String> rows(Fragment fragment) {
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            String text = firstText(adapter.getView(i, null, list));
            if (text != null) {
                texts.add(text);
            }
        }
        return texts;
    }

    private static final int[] NAME_IDS = {R.id.list_recent_item_display_name, R.id.list_item_friends_display_name};

    private static String firstText(View view) {
        for (int id : NAME_IDS) {
            if (view != null && view.findViewById(id) != null) {
                return ((TextView) view.findViewById(id)).getText().toString();
            }
        }
        return anyText(view);
    }

    private static String anyText(View view) {
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return text.length() > 0 && view.getVisibility() == View.VISIBLE ? text.toString() : null;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String text = anyText(group.getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    private void setContactColumn(String jid, String column, Object value) {
        ContentValues values = new ContentValues();
        values.put(column, String.valueOf(value));
        app.getContentResolver().update(QuasafenContract.Contacts.buildJIdUri(jid), values, null, null);
    }

    /**
     * Job 12: Ravi stops being my soulmate and becomes it again while I am on other screens (the
     * soulmate receiver clears the id, the Notifications screen stores it again); back home, the
     * soulmate tab has one header and the fab shows.
     */
    @Test
    public void soulmateEndedAndSetAgainWhileAway() throws Exception {
        TestSupport.relation("/user/addsoulmate", me[0], ravi[0]);
        TestSupport.relation("/user/acceptsoulmate", ravi[0], me[0]);
        TestSupport.sync(SyncHelper.SYNC_ALL);
        ActivityController<ChatsActivity> controller = Robolectric.buildActivity(ChatsActivity.class).setup();
        ChatsActivity activity = controller.get();
        ListView list = (ListView) TestSupport.tab(activity, 3, SoulmateFragment.class).getView().findViewById(android.R.id.list);
        TestSupport.waitFor(() -> list.getAdapter() != null);
        TestSupport.tab(activity, 2, MtfFragment.class);
        View content = activity.getSupportFragmentManager().findFragmentByTag("single_pane").getView();
        for (String[] state : new String[][]{{"30", null}, {"10", ravi[0]}}) {
            controller.pause();
            setContactColumn(ravi[0], "contact_state", state[0]);
            PrefUtils.setPrefUserSoulmateJabberId(app, state[1]);
            controller.resume();
            shadowOf(Looper.getMainLooper()).idle();
        }
        TestSupport.waitFor(() -> list.getAdapter() != null);
        assertEquals(1, list.getHeaderViewsCount());
        assertEquals(View.VISIBLE, content.findViewById(R.id.fragment_chats_content_framelayout_fab).getVisibility());
        assertEquals(View.VISIBLE, content.findViewById(R.id.fabbutton).getVisibility());
    }

    /** Job 10: a name my phone book has in lower case goes under its capital letter, in Friends and MTF. */
    @Test
    public void namesOfOneLetterInEitherCaseUnderOneSection() throws Exception {
        // Ravi is saved as " amit", with a leading blank: he is imported as "amit".
        TestSupport.phoneContacts(
                new Object[]{11, "+" + arunNumber, 1, "arun", 2, null, 1},
                new Object[]{12, "0" + raviNumber.substring(2), 2, " amit", 2, null, 1});
        TestSupport.sync(SyncHelper.SYNC_ALL);
        ChatsActivity activity = Robolectric.buildActivity(ChatsActivity.class).setup().get();
        assertRows(TestSupport.tab(activity, 1, FriendsFragment.class), "A", "amit(rr)", "Arun(ak)");
        for (String[] friend : new String[][]{arun, ravi}) {
            TestSupport.relation("/user/addmtf", me[0], friend[0]);
            TestSupport.relation("/user/acceptmtf", friend[0], me[0]);
        }
        TestSupport.sync(SyncHelper.SYNC_REMOTE_CONTACTS);
        assertRows(TestSupport.tab(activity, 2, MtfFragment.class), "A", "amit(rr)", "Arun(ak)");
    }
}
