package in.quasafen.service;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import in.quasafen.TestSupport;
import in.quasafen.utils.PrefUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The GCM registration job against the running backend stand-in (build/services.sh start), with the
 * Play services stand-in handing out the registration id.
 */
@RunWith(RobolectricTestRunner.class)
public class GcmRegistrationServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private GcmRegistrationService service;

    /** A signed-up user's id goes to the server (which knows the user), then is stored as registered. */
    @Test
    public void registersTheIdWithTheServer() throws Exception {
        String number = TestSupport.freshNumber();
        String answer = TestSupport.http("/user/register?number=" + number + "&gender=1");
        String jid = answer.substring(answer.lastIndexOf("#!#") + 3);
        PrefUtils.setPrefUserAccountData(app, jid, "key", number, 1);
        PrefUtils.setPrefUserDeviceId(app, "device-1");

        Intent published = run();

        assertEquals(0, published.getIntExtra(AbstractService.RESULT, -1));
        assertTrue(PrefUtils.isPushRegistered(app));
        assertNotNull(PrefUtils.getGcmRegistrationId(app));
        assertTrue(logged("success#|#"));
    }

    /** Before sign-up there is no jabber id: the id is kept for the sign-up call, nothing is sent. */
    @Test
    public void keepsTheIdWithoutServerCallBeforeSignUp() throws Exception {
        Intent published = run();

        assertEquals(0, published.getIntExtra(AbstractService.RESULT, -1));
        assertNotNull(PrefUtils.getGcmRegistrationId(app));
        assertFalse(PrefUtils.isPushRegistered(app));
    }

    /** An id stored already: the service answers at once that all is well, and stops. */
    @Test
    public void answersAndStopsWhenTheIdIsStored() throws Exception {
        PrefUtils.setGcmRegistrationId(app, "local-1");

        Intent published = run();

        assertEquals(0, published.getIntExtra(AbstractService.RESULT, -1));
        TestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    /** Starts the service as the host would and waits for its result broadcast. */
    private Intent run() throws Exception {
        Intent start = new Intent(app, GcmRegistrationService.class)
                .putExtra(GcmRegistrationService.EXECUTE_ON_PROCEED, true);
        service = Robolectric.buildService(GcmRegistrationService.class, start).create().startCommand(0, 1).get();
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            for (Intent intent : sent) {
                if (GcmRegistrationService.NOTIFICATION.equals(intent.getAction())) {
                    assertTrue(intent.getBooleanExtra(GcmRegistrationService.EXECUTE_ON_PROCEED, false));
                    return intent;
                }
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GcmRegistrationService")) {
            if (item.type == Log.DEBUG && message.equals(item.msg)) {
                return true;
            }
        }
        return false;
    }
}
