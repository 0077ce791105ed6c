/*
 * Starts the app under Robolectric as a device would and reports its first screen. It creates the
 * launcher activity, and if that activity finishes at once after starting another, it launches the
 * started one, following a single hop. Services the app starts are then created by hand while the
 * main looper is advanced in rounds. Finally the window is laid out at a fixed size, its visible
 * texts are printed, and its pixels are saved as a PNG.
 */
package in.quasafen;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import in.quasafen.ui.chat.ChatsActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in starting the app (build/start.sh): launches the launcher activity, follows the activity it
 * hands on to, prints what that first screen shows and saves a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void start() throws Exception {
        Activity activity = launch(ChatsActivity.class, null);
        // Robolectric records started activities instead of running them, so the hand-off is read
        // from that record.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (activity.isFinishing() && next != null && next.getComponent() != null) {
            // The recorded intent is passed on, so its extras reach the followed activity.
            activity = launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        }
        // The host runs the services the app starts, and lets the splash animations play out.
        for (int i = 0; i < 40; i++) {
            Intent service;
            // Drains every service start queued so far, since a started service may itself start
            // another.
            while ((service = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
                Class<? extends Service> cls = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
                // Each intent gets a new service instance, created and given onStartCommand with
                // flags 0 and start id 1.
                Robolectric.buildService(cls, service).create().startCommand(0, 1);
            }
            Thread.sleep(50);
            // Forty rounds of 200 ms give the looper 8 s for posted work and timers, while the 50
            // ms sleeps give background threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        }
        View root = activity.getWindow().getDecorView();
        // Exact 480 by 800 specs match the bitmap below, so the printed tree and the screenshot
        // describe the same layout.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("First screen: " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
        print(root, "  ");
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and target must already exist or opening
        // the stream throws.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }

    /** As the platform does, an activity that finishes in onCreate goes no further. */
    private static Activity launch(Class<? extends Activity> cls, Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        return controller.get();
    }

    private static void print(View view, String indent) {
        // A hidden view returns before recursing, so none of its children print; every line shares
        // one indent.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
