/*
 * Checks the app's layouts under Robolectric. One test inflates every layout file by name and
 * gathers all failures; the other inflates chosen layouts and asserts the classes of drawables and
 * views found in them, plus two plural strings.
 */
package in.quasafen;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Every layout of the app inflates, and the views the code casts or recycles are what it expects.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    /**
     * The app theme is applied so that theme attributes referenced by the layouts resolve during
     * inflation.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    private View inflate(int layout) {
        ViewGroup parent = new FrameLayout(context);
        // Attaching to a parent gives the root its layout params; the parent is returned, so
        // lookups search the whole inflated tree.
        LayoutInflater.from(context).inflate(layout, parent, true);
        return parent;
    }

    @Test
    public void everyLayoutInflates() throws Exception {
        // The path is read from the working directory; if the directory is missing, listFiles
        // returns null and the next assertion fails.
        File[] files = new File("src/main/res/layout").listFiles();
        assertNotNull(files);
        List<String> failed = new ArrayList<>();
        for (File f : files) {
            // A file name maps to its R.layout field, e.g. activity_welcome.xml becomes
            // activity_welcome; a file with no such field fails in reflection and is listed.
            String name = f.getName().replaceFirst("\\.xml$", "");
            try {
                inflate(R.layout.class.getField(name).getInt(null));
            } catch (Throwable t) {
                // Throwable is caught so that one broken layout does not stop the others from
                // being tried.
                failed.add(name + ": " + t);
            }
        }
        // Comparing with an empty list makes the failure message show every broken layout at once.
        assertEquals(new ArrayList<String>(), failed);
    }

    @Test
    public void viewsAreWhatTheCodeCastsAndRecycles() {
        View welcome = inflate(R.layout.activity_welcome);
        assertTrue(welcome.findViewById(R.id.relativelayout_welcome_view).getBackground() instanceof TransitionDrawable);
        assertTrue(((ImageView) welcome.findViewById(R.id.imageview_welcome_logo)).getDrawable() instanceof TransitionDrawable);

        for (int layout : new int[]{R.layout.activity_chats, R.layout.activity_sidebar_actions, R.layout.activity_photoview}) {
            assertTrue(inflate(layout).findViewById(R.id.alternate_crouton_view_group) instanceof ViewGroup);
        }

        assertTrue(((ImageView) inflate(R.layout.list_item_friends_row).findViewById(R.id.list_item_friends_image)).getDrawable() instanceof BitmapDrawable);
        assertTrue(((ImageView) inflate(R.layout.header_soulmate).findViewById(R.id.header_soulmate_circle_image)).getDrawable() instanceof BitmapDrawable);
        assertTrue(((ImageView) inflate(R.layout.list_item_notification).findViewById(R.id.list_item_notification_image)).getDrawable() instanceof BitmapDrawable);
        assertTrue(context.getResources().getDrawable(R.drawable.wallpaper) instanceof BitmapDrawable);

        assertTrue(inflate(R.layout.fragment_recent).findViewById(android.R.id.list) instanceof de.halfbit.pinnedsection.PinnedSectionListView);

        // Quantity 4 picks the plural form, and 0 and 42 fill its minute and second places.
        assertEquals("You can ask for a new code in 0 min 42 s.",
                context.getResources().getQuantityString(R.plurals.trans_notification, 4, 0, 42));
        // Without format arguments, the quantity 1 form comes back unformatted, so only that it is
        // non-empty is checked.
        assertTrue(context.getResources().getQuantityString(R.plurals.trans_notification, 1).length() > 0);
    }
}
