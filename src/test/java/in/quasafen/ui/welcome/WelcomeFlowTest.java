/*
 * Walks WelcomeActivity from launch through number, code, terms and profile into ChatsActivity,
 * with real backend and XMPP calls. The Host inner class does the system's work. Each waitFor poll
 * runs the services the app started, starts one requested sync on its own thread, idles the main
 * looper for 100 ms, then checks the condition, for up to 30 s. launchFromLauncher has to come
 * first in every test because it sets welcomeController. The page helpers then run in pager order:
 * enterNumber, enterCode, acceptTerms, finishProfile. The camera tests register MediaScanner, and
 * the @After method waits for the sync thread and empties the Crouton queue.
 */
package in.quasafen.ui.welcome;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SyncResult;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import in.quasafen.R;
import in.quasafen.ShadowSyncContentResolver;
import in.quasafen.TestSupport;
import in.quasafen.conversations.entities.Account;
import in.quasafen.conversations.generator.IqGenerator;
import in.quasafen.conversations.services.XmppConnectionService;
import in.quasafen.sync.contacts.SyncAdapter;
import in.quasafen.ui.chat.ChatsActivity;
import in.quasafen.ui.extras.PreviewImageActivity;
import in.quasafen.utils.AccountUtils;
import in.quasafen.utils.PrefUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Launch and sign-up as a new user does it, from the launcher into ChatsActivity, against the running
 * backend stand-in and Prosody. The test plays the host: it runs the services the app starts, binds
 * XmppConnectionService, runs the requested syncs and answers the camera and gallery.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowSyncContentResolver.class)
public class WelcomeFlowTest {

    /**
     * The Robolectric application: preferences, broadcasts and started services are all read
     * through its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new Host per test instance. Its constructor registers the binder, so the app can bind
     * XmppConnectionService from the first screen on.
     */
    private final Host host = new Host();
    /**
     * Set by launchFromLauncher; the camera tests pause, restart and recreate the screen through
     * it.
     */
    private ActivityController<WelcomeActivity> welcomeController;

    /** Register (female) a new number: code, terms, screen name and camera photo through the preview, into ChatsActivity. */
    @Test
    public void registersNewNumberIntoChats() throws Exception {
        String number = TestSupport.freshNumber(); // 91 and ten digits
        // The camera intent asks the "media" authority about the output file, so this provider has
        // to exist before the camera is chosen.
        Robolectric.setupContentProvider(MediaScanner.class, "media");
        WelcomeActivity welcome = launchFromLauncher();
        click(welcome, R.id.fragment_register_login_linear_layout_gender_female);
        // substring(2) removes the two-digit prefix, leaving the ten digits the number field
        // takes.
        enterNumber(welcome, number.substring(2));
        // host.code() polls until the registration service broadcasts the verification code, then
        // returns it.
        enterCode(welcome, host.code());
        acceptTerms(welcome);

        type(welcome, R.id.fragment_setup_profile_screen_name, "Asha");
        click(welcome, R.id.fragment_setup_profile_image);
        click(welcome, R.id.fragment_setup_profile_load_camera);
        ShadowActivity.IntentForResult camera = shadowOf(welcome).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        welcomeController.pause().stop(); // the camera app covers the screen
        // Writes the photo to the EXTRA_OUTPUT file while the screen is paused, as the camera app
        // would.
        writePicture((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // Restart, then the result, then resume: the order an activity goes through when the
        // camera returns.
        welcomeController.restart();
        shadowOf(welcome).receiveResult(camera.intent, Activity.RESULT_OK, null);
        welcomeController.resume();
        // The preview button becomes enabled once the camera picture has been loaded.
        host.waitFor(() -> welcome.findViewById(R.id.fragment_setup_profile_load_preview).isEnabled());
        click(welcome, R.id.fragment_setup_profile_load_preview);
        ShadowActivity.IntentForResult preview = shadowOf(welcome).getNextStartedActivityForResult();
        android.widget.ImageView image = (android.widget.ImageView) welcome.findViewById(R.id.fragment_setup_profile_image);
        // The current drawable is saved before the preview result arrives; a different drawable
        // later shows the cropped picture was applied.
        android.graphics.drawable.Drawable fromCamera = image.getDrawable();
        shadowOf(welcome).receiveResult(preview.intent, Activity.RESULT_OK, usePreview(preview.intent));
        host.waitFor(() -> image.getDrawable() != fromCamera);
        ChatsActivity chats = finishProfile(welcome);

        // The jabber id and the Android account name are both the full number with its prefix.
        // Gender 2 follows from the female choice.
        assertEquals(number, PrefUtils.getPrefUserJabberId(app));
        assertEquals(2, PrefUtils.getPrefUserGender(app));
        assertEquals(number, AccountManager.get(app).getAccountsByType("in.quasafen")[0].name);
        assertEquals(1, host.xmpp().getAccount().getStatus());
        assertFalse(chats.isFinishing());
        final String[] nick = new String[1];
        host.xmpp().sendIqPacket(IqGenerator.requestNickname(number + "@chat.example"), (account, packet) -> nick[0] = packet.toString());
        host.waitFor(() -> nick[0] != null);
        assertTrue(nick[0], nick[0].contains(">Asha</nick>"));
        // The stored avatar id names an image the backend serves at /user/profileimage with HTTP
        // 200.
        String avatar = Account.getAccount(app).getAvatar();
        assertNotNull(avatar);
        assertEquals(200, httpCode("/user/profileimage/" + avatar));
    }

    /**
     * Log in with a number registered before (as a man) that has an avatar: the server's gender is
     * kept, the profile page shows the avatar; a new photo from the gallery replaces it.
     */
    @Test
    public void logsInWithRegisteredNumber() throws Exception {
        String number = TestSupport.freshNumber();
        // Registered as a man with an avatar already on the server, so login has both the gender
        // and the avatar to bring back.
        String[] user = TestSupport.verifiedUser(number, "m");
        String oldAvatar = publishAvatar(user[0], user[1]);
        WelcomeActivity welcome = launchFromLauncher();
        // Login skips the gender choice, so the gender must come from the server.
        click(welcome, R.id.fragment_register_login_linear_layout_login);
        enterNumber(welcome, number.substring(2));
        enterCode(welcome, host.code());
        acceptTerms(welcome);
        host.waitFor(() -> welcome.findViewById(R.id.fragment_setup_profile_load_preview).isEnabled());
        // The profile page loads the old avatar: the account's avatar is the SHA-1 that
        // publishAvatar returned.
        assertEquals(oldAvatar, Account.getAccount(app).getAvatar());

        type(welcome, R.id.fragment_setup_profile_screen_name, "Ravi");
        click(welcome, R.id.fragment_setup_profile_image);
        click(welcome, R.id.fragment_setup_profile_load_gallery);
        ShadowActivity.IntentForResult gallery = shadowOf(welcome).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        // The gallery answer is a file uri in the cache directory, passed as the data of the
        // result intent.
        File picture = new File(app.getCacheDir(), "gallery.jpg");
        writePicture(Uri.fromFile(picture));
        android.widget.ImageView image = (android.widget.ImageView) welcome.findViewById(R.id.fragment_setup_profile_image);
        // Saved so the poll below can tell when the gallery picture has replaced the shown image.
        android.graphics.drawable.Drawable previous = image.getDrawable();
        shadowOf(welcome).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        host.waitFor(() -> image.getDrawable() != previous);
        assertFalse(finishProfile(welcome).isFinishing());

        assertEquals(number, PrefUtils.getPrefUserJabberId(app));
        // Gender 1 is the one registered on the server, which login keeps.
        assertEquals(1, PrefUtils.getPrefUserGender(app));
        assertEquals(1, host.xmpp().getAccount().getStatus());
        // The new photo yields a different avatar id from the old one.
        assertFalse(oldAvatar.equals(Account.getAccount(app).getAvatar()));
    }

    /** What the app did on another phone: a picture published as the user's avatar and uploaded. */
    private String publishAvatar(String jid, String password) throws Exception {
        // The same 400 by 300 gradient as the camera photo, saved as JPEG.
        File file = new File(app.getCacheDir(), "old.jpg");
        writePicture(Uri.fromFile(file));
        byte[] jpeg = java.nio.file.Files.readAllBytes(file.toPath());
        StringBuilder sha1 = new StringBuilder();
        // The SHA-1 of the JPEG bytes, as lowercase hex with two digits per byte; for example byte
        // 0x0a becomes "0a". It serves as the pubsub item id and as the upload's file name.
        for (byte b : java.security.MessageDigest.getInstance("SHA-1").digest(jpeg)) {
            sha1.append(String.format("%02x", b));
        }
        // Logs in as the user directly, the way another phone would.
        TestSupport.Peer peer = new TestSupport.Peer(jid, password);
        // The hash is joined in before formatting. Hex holds no %, so format only fills the id,
        // node and payload.
        String pubsub = "<iq type='set' id='%s'><pubsub xmlns='http://jabber.org/protocol/pubsub'><publish node='%s'>"
                + "<item id='" + sha1 + "'>%s</item></publish></pubsub></iq>";
        // The image data is published first, and its reply is awaited before the metadata that
        // points to it is sent.
        peer.send(String.format(pubsub, "data1", "urn:xmpp:avatar:data", "<data xmlns='urn:xmpp:avatar:data'>"
                + android.util.Base64.encodeToString(jpeg, android.util.Base64.NO_WRAP) + "</data>"));
        peer.await("id='data1'");
        // The metadata gives the byte count and the 400 by 300 size writePicture produces.
        peer.send(String.format(pubsub, "meta1", "urn:xmpp:avatar:metadata", "<metadata xmlns='urn:xmpp:avatar:metadata'><info id='"
                + sha1 + "' bytes='" + jpeg.length + "' type='image/jpeg' width='400' height='300'/></metadata>"));
        peer.await("id='meta1'");
        peer.close();

        // The upload base comes from the quasafen.upload.url system property, falling back to the
        // value in the code.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(System.getProperty("quasafen.upload.url",
                "http://127.0.0.1:8086") + "/user/uploadprofileimage").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0");
        // A single multipart part named gugloofile, with the hash as its file name and the raw
        // JPEG between the boundaries.
        try (java.io.OutputStream out = c.getOutputStream()) {
            out.write(("--b0\r\nContent-Disposition: form-data; name=\"gugloofile\"; filename=\"" + sha1
                    + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
            out.write(jpeg);
            out.write("\r\n--b0--\r\n".getBytes("UTF-8"));
        }
        // The upload must succeed, or the login test would have no avatar to find.
        assertEquals(200, c.getResponseCode());
        return sha1.toString();
    }

    /** A wrong code is refused on the code page; after the 60 s countdown a resend brings a new code, which passes. */
    @Test
    public void wrongCodeRefusedAndResendBringsNewCode() throws Exception {
        WelcomeActivity welcome = launchFromLauncher();
        click(welcome, R.id.fragment_register_login_linear_layout_gender_male);
        enterNumber(welcome, TestSupport.freshNumber().substring(2));
        String code = host.code();
        // Picks a code that surely differs from the real one: 111111 when the real code is 000000,
        // otherwise 000000.
        enterCode(welcome, code.equals("000000") ? "111111" : "000000");
        assertTrue(shows(welcome, welcome.getString(R.string.crouton_custom_code_resend)));
        // The pager stays on page 2, the code page.
        assertEquals(2, pager(welcome).getCurrentItem());

        View resend = welcome.findViewById(R.id.fragment_sms_code_verify_button_resend_code);
        // Resend is disabled while the countdown runs. Idling 61 s of looper time takes it just
        // past the 60 s.
        assertFalse(resend.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        click(welcome, R.id.fragment_sms_code_verify_button_resend_code);
        // code() cleared the broadcasts earlier, so this waits for the resend's own code.
        String newCode = host.code();
        assertFalse(newCode.equals(code));
        enterCode(welcome, newCode);
        // A correct code moves the pager on to page 3.
        host.waitFor(() -> pager(welcome).getCurrentItem() == 3);
    }

    /** Log in with a number the server does not know: its message is shown and the first page is back. */
    @Test
    public void unregisteredNumberRefusedOnLogin() throws Exception {
        WelcomeActivity welcome = launchFromLauncher();
        click(welcome, R.id.fragment_register_login_linear_layout_login);
        // A fresh number is unknown to the server, so login is refused.
        enterNumber(welcome, TestSupport.freshNumber().substring(2));
        host.waitFor(() -> shows(welcome, "Number not registered.\nPlease select your gender to continue.."));
        assertEquals(0, pager(welcome).getCurrentItem());
        // No jabber id is stored for the refused number.
        assertTrue(android.text.TextUtils.isEmpty(PrefUtils.getPrefUserJabberId(app)));
    }

    /**
     * The app version check answers "up to date" (1000); the GCM, app version and network receivers
     * are each registered once, and again once after a pause (the camera, say); then losing the
     * network shows the crouton and its return hides it.
     */
    @Test
    public void checksAppVersionAndWatchesNetwork() throws Exception {
        WelcomeActivity welcome = launchFromLauncher();
        // One receiver each for the GCM result, the app version result and network changes. A
        // pause that registered again without unregistering would show 2.
        assertEquals(java.util.Arrays.asList(1, 1, 1), receivers());
        welcomeController.pause().resume();
        assertEquals(java.util.Arrays.asList(1, 1, 1), receivers());
        boolean checked = false;
        // Scans every broadcast sent so far for the app version result carrying 1000.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            checked |= "in.quasafen.service.receiver.appversion".equals(intent.getAction())
                    && intent.getIntExtra("result", 0) == 1000;
        }
        assertTrue(checked);

        String noInternet = welcome.getString(R.string.crouton_no_internet);
        // Robolectric keeps the network state per context: the activity's, which its receiver reads.
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) welcome.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // The current network is saved so it can be restored after the loss.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // Both broadcasts go through the application, which delivers them to the receiver the
        // activity registered.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        host.waitFor(() -> shows(welcome, noInternet));
        shadowOf(cm).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        host.waitFor(() -> !shows(welcome, noInternet));
    }

    /** How many receivers hear the GCM result, the app version result and a network change. */
    private java.util.List<Integer> receivers() {
        // Counts the receivers registered for each action, in the order GCM, app version, network.
        return java.util.stream.Stream.of("in.quasafen.service.receiver.gcmregisteration",
                "in.quasafen.service.receiver.appversion", android.net.ConnectivityManager.CONNECTIVITY_ACTION)
                .map(action -> shadowOf(app).getReceiversForIntent(new Intent(action)).size())
                .collect(java.util.stream.Collectors.toList());
    }

    /**
     * The screen is recreated (turned, say) on the profile page while the camera is open: the
     * picture taken comes back to the new screen, and Done goes on into ChatsActivity.
     */
    @Test
    public void profilePageRecreatedWhileCameraOpen() throws Exception {
        Robolectric.setupContentProvider(MediaScanner.class, "media");
        WelcomeActivity welcome = launchFromLauncher();
        click(welcome, R.id.fragment_register_login_linear_layout_gender_male);
        enterNumber(welcome, TestSupport.freshNumber().substring(2));
        enterCode(welcome, host.code());
        acceptTerms(welcome);
        type(welcome, R.id.fragment_setup_profile_screen_name, "Kiran");
        click(welcome, R.id.fragment_setup_profile_image);
        click(welcome, R.id.fragment_setup_profile_load_camera);
        ShadowActivity.IntentForResult camera = shadowOf(welcome).getNextStartedActivityForResult();
        // The photo is written before recreating, and the screen is not paused first, unlike in
        // the registration test.
        writePicture((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // Recreate gives a new activity instance. Its views are looked up again because the old
        // references belong to the destroyed one.
        WelcomeActivity turned = welcomeController.recreate().get();
        host.waitFor(() -> turned.findViewById(R.id.fragment_setup_profile_load_preview) != null);
        // The result goes to the new instance with the request code of the original camera
        // request.
        shadowOf(turned).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        host.waitFor(() -> turned.findViewById(R.id.fragment_setup_profile_load_preview).isEnabled());
        assertFalse(finishProfile(turned).isFinishing());
    }

    private static android.support.v4.view.ViewPager pager(Activity activity) {
        // Each welcome page is one item of this pager; the tests compare its current item with
        // page numbers.
        return (android.support.v4.view.ViewPager) activity.findViewById(R.id.view_customswipeviewpager);
    }

    /** Whether the screen shows this text (a crouton, for instance). */
    private static boolean shows(Activity activity, String text) {
        // Searches the whole window, so croutons outside the activity's content are found too.
        return TestSupport.shows(activity.getWindow().getDecorView(), text);
    }

    /**
     * A sync still running belongs to this test's app: let it end before the next test. Crouton's
     * queue is process-wide and outlives each test's activities: empty it.
     */
    @org.junit.After
    public void endSyncAndCroutons() throws Exception {
        // The thread runs SyncAdapter against this test's app; each poll also steps the host and
        // may start queued work.
        host.waitFor(() -> host.syncThread == null || !host.syncThread.isAlive());
        // Cancels queued croutons so a message from this test does not show during the next.
        de.keyboardsurfer.android.widget.crouton.Crouton.cancelAllCroutons();
    }

    /** The ten-digit number typed on the number page, then proceed. */
    private void enterNumber(WelcomeActivity welcome, String number) throws Exception {
        // The number page may not exist yet, so the test waits for its field before typing.
        host.waitFor(() -> welcome.findViewById(R.id.fragment_sms_number_edittext_number) != null);
        type(welcome, R.id.fragment_sms_number_edittext_number, number);
        click(welcome, R.id.fragment_sms_number_button_proceed);
    }

    /**
     * Waits for the code field, which appears only after the number page moved on.
     */
    private void enterCode(WelcomeActivity welcome, String code) throws Exception {
        host.waitFor(() -> welcome.findViewById(R.id.fragment_sms_code_verify_edittext_verify_code) != null);
        type(welcome, R.id.fragment_sms_code_verify_edittext_verify_code, code);
        click(welcome, R.id.fragment_sms_code_verify_button_verify);
    }

    private void acceptTerms(WelcomeActivity welcome) throws Exception {
        host.waitFor(() -> welcome.findViewById(R.id.fragment_terms_and_conditions_check_terms) != null);
        // Both checkboxes come before done. The poll for the screen name field shows the profile
        // page has opened.
        click(welcome, R.id.fragment_terms_and_conditions_check_terms);
        click(welcome, R.id.fragment_terms_and_conditions_check_location);
        click(welcome, R.id.fragment_terms_and_conditions_button_done);
        host.waitFor(() -> welcome.findViewById(R.id.fragment_setup_profile_screen_name) != null);
    }

    /** Done on the profile page, Continue on the "free service" dialog, and ChatsActivity as it opens. */
    private ChatsActivity finishProfile(WelcomeActivity welcome) throws Exception {
        click(welcome, R.id.fragment_setup_profile_button_done);
        // Done opens a dialog; the poll waits until it is showing before pressing its positive
        // button.
        host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        // Continue finishes WelcomeActivity, starts ChatsActivity and marks the screen setup as
        // done.
        assertTrue(welcome.isFinishing());
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(ChatsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(PrefUtils.getPrefScreenSetup(app));
        // Builds ChatsActivity from the exact intent WelcomeActivity started, so its extras carry
        // over.
        return Robolectric.buildActivity(ChatsActivity.class, next).setup().get();
    }

    /** The launcher opens ChatsActivity, which hands a new user on to WelcomeActivity; splash until page 0. */
    private WelcomeActivity launchFromLauncher() throws Exception {
        // Only create() runs: for a new user ChatsActivity finishes at once and hands on to
        // WelcomeActivity.
        ActivityController<ChatsActivity> chats = Robolectric.buildActivity(ChatsActivity.class).create();
        assertTrue(chats.get().isFinishing());
        Intent next = shadowOf(chats.get()).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        // Kept so tests can pause, restart or recreate this activity later.
        welcomeController = Robolectric.buildActivity(WelcomeActivity.class, next).setup();
        WelcomeActivity welcome = welcomeController.get();
        // The splash ends once page 0's gender choice exists.
        host.waitFor(() -> welcome.findViewById(R.id.fragment_register_login_linear_layout_gender_female) != null);
        assertFalse(PrefUtils.getPrefFirstRun(app));
        // The device id must be set from the start, as every server call sends it.
        assertNotNull(PrefUtils.getPrefUserDeviceId(app)); // sent with every server call
        return welcome;
    }

    /** PreviewImageActivity opened with the app's intent; "use" gives the result it hands back. */
    private Intent usePreview(Intent intent) throws Exception {
        // Built from the same intent WelcomeActivity started, so the preview gets the uri and
        // options the app chose.
        PreviewImageActivity preview = Robolectric.buildActivity(PreviewImageActivity.class, intent).setup().get();
        host.waitFor(() -> preview.findViewById(R.id.activity_photo_preview_use).isEnabled());
        click(preview, R.id.activity_photo_preview_use);
        host.waitFor(preview::isFinishing);
        // The result intent is returned whole and later delivered to WelcomeActivity as the
        // preview's answer.
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        return shadowOf(preview).getResultIntent();
    }

    private static int httpCode(String path) throws Exception {
        // A plain GET on the upload base; only the status code is read.
        return ((java.net.HttpURLConnection) new java.net.URL(System.getProperty("quasafen.upload.url",
                "http://127.0.0.1:8086") + path).openConnection()).getResponseCode();
    }

    private static void writePicture(Uri uri) throws Exception {
        // Every pixel differs, rgb(x % 256, y % 256, x * y % 256). For example (300, 10) gives
        // rgb(44, 10, 184), since 300 % 256 is 44 and 3000 % 256 is 184.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 300; y++) {
                bitmap.setPixel(x, y, Color.rgb(x % 256, y % 256, (x * y) % 256));
            }
        }
        // Writes to uri.getPath(), so the uri has to be a file uri.
        try (FileOutputStream out = new FileOutputStream(new File(uri.getPath()))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Fails with the view's resource name if it is disabled, instead of letting a disabled
        // click pass unnoticed.
        assertTrue("enabled: " + activity.getResources().getResourceEntryName(id), view.isEnabled());
        view.performClick();
        // Runs all main-looper work that is due, without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * The platform's media scanner, asked by the platform when the app hands the camera a file uri: it
     * would answer with a content uri for that file; here the file's own uri, which the camera writes.
     */
    public static class MediaScanner extends android.content.ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Takes arg as a file path and answers with that file's own uri under EXTRA_STREAM.
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            // Returning true lets Robolectric register the provider; the other methods return null
            // or 0.
            return true;
        }

        @Override
        public android.database.Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, android.content.ContentValues values, String s, String[] a) {
            return 0;
        }
    }

    /**
     * The host's part: it runs the services the app starts (one XmppConnectionService, created when
     * first started or bound), and the syncs the app requests, on their own thread.
     */
    private class Host {
        /**
         * There is one service controller per Host, so every start and bind reaches the same
         * XmppConnectionService.
         */
        private ServiceController<XmppConnectionService> xmppController;
        /**
         * The service is created lazily, on the first start or bind that needs it, and only once.
         */
        private boolean xmppCreated;
        private Thread syncThread;

        Host() {
            xmppController = Robolectric.buildService(XmppConnectionService.class);
            // getService goes through xmpp(), so the first bind creates the service.
            XmppConnectionService.XmppConnectionBinder binder = xmppController.get().new XmppConnectionBinder() {
                @Override
                public XmppConnectionService getService() {
                    return xmpp();
                }
            };
            // Answers any bindService call for XmppConnectionService with this binder.
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, XmppConnectionService.class), binder);
        }

        XmppConnectionService xmpp() {
            if (!xmppCreated) {
                xmppCreated = true;
                xmppController.create();
            }
            return xmppController.get();
        }

        /** The code the backend sent, as the registration service handed it to the app. */
        String code() throws Exception {
            final String[] code = new String[1];
            // Scans all broadcasts and keeps the last code found, so a resent code wins over an
            // older one.
            waitFor(() -> {
                for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                    if (intent.hasExtra("extra_verify_code")) {
                        code[0] = intent.getStringExtra("extra_verify_code");
                    }
                }
                return code[0] != null;
            });
            // Clears the broadcasts so the next call cannot return this code again.
            shadowOf(app).clearBroadcastIntents();
            return code[0];
        }

        void step() throws Exception {
            Intent started;
            // Drains every service start the app queued. XmppConnectionService starts go to the
            // shared instance; every other service is built, created and started fresh each time.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends Service> cls = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                if (cls == XmppConnectionService.class) {
                    xmpp().onStartCommand(started, 0, 1);
                } else {
                    Robolectric.buildService(cls, started).create().startCommand(0, 1);
                }
            }
            android.accounts.Account account = AccountUtils.getActiveAccount(app);
            // A sync is started only for an active account, and only while none is running.
            if (account != null && (syncThread == null || !syncThread.isAlive())) {
                ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, "in.quasafen.authority");
                // Resets the request count so the same request does not start a second sync. The
                // extras are copied before the thread reads them.
                if (status != null && status.syncRequests > 0) {
                    status.syncRequests = 0;
                    final Bundle extras = new Bundle(status.syncExtras);
                    // The sync runs on a new thread, so the poll loop can keep idling the main
                    // looper meanwhile.
                    syncThread = new Thread(() -> new SyncAdapter(app, true)
                            .onPerformSync(account, extras, "in.quasafen.authority", null, new SyncResult()));
                    syncThread.start();
                }
            }
            // Each step lets 100 ms of main-looper time pass, so delayed tasks run too.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }

        void waitFor(Callable<Boolean> condition) throws Exception {
            // The deadline is 30 s of wall-clock time. The condition is only checked after a step,
            // so even a condition that is already true runs one step.
            long end = System.currentTimeMillis() + 30000;
            while (true) {
                step();
                if (condition.call()) {
                    return;
                }
                assertTrue("timed out", System.currentTimeMillis() < end);
                // Waits 50 ms of real time between polls so the sync thread and network calls can
                // progress.
                Thread.sleep(50);
            }
        }
    }
}
