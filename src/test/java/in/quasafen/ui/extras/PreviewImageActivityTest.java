/*
 * Runs PreviewImageActivity under Robolectric with native graphics, so pictures really decode and
 * their pixels can be read back. Each test first prepares its input: a two-colour PNG in the cache
 * directory, a text file, or a content uri backed by a registered stream supplier. It then builds
 * the activity from the intent FileUtils.createPreviewImageIntent makes and polls with
 * TestSupport.waitFor until "use" is enabled or the error text shows. Finally it checks the result
 * intent, the button state or how the streams were closed. The click and picture helpers share the
 * app field's cache directory and content resolver.
 */
package in.quasafen.ui.extras;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;

import in.quasafen.R;
import in.quasafen.TestSupport;
import in.quasafen.filemanager.utils.FileUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The image preview as the profile screen opens it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewImageActivityTest {

    /**
     * The Robolectric application: its cache directory holds the test pictures, and its content
     * resolver reads back the uri the preview hands back.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Job 20: a landscape picture, red on the left and blue on the right, cropped in the square
     * frame after a quarter turn: the picture handed back is square with red and blue one above
     * the other.
     */
    @Test
    public void returnsSquareCropOfRotatedPicture() throws Exception {
        // A 300 by 200 picture: columns 0 to 149 are red, and the rest are blue.
        Uri picture = picture(300, 200);
        PreviewImageActivity preview = Robolectric.buildActivity(PreviewImageActivity.class,
                FileUtils.createPreviewImageIntent(app, picture)).setup().get();
        // Clicks only once "use" is enabled, so the crop and rotate buttons act on a loaded
        // picture.
        TestSupport.waitFor(() -> preview.findViewById(R.id.activity_photo_preview_use).isEnabled());

        // The order matters: choose the square frame, then turn, then use. Each click idles the
        // main looper for 500 ms so the work it posts runs before the next click.
        click(preview, R.id.activity_photo_preview_crop_preview);
        click(preview, R.id.activity_photo_preview_rotate);
        click(preview, R.id.activity_photo_preview_use);
        // Finishing marks that the result code and intent are set and can be read from the shadow.
        TestSupport.waitFor(preview::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        // The preview returns the cropped picture as a uri under the extra "picture", not as
        // bitmap data.
        Uri returned = shadowOf(preview).getResultIntent().getParcelableExtra("picture");
        Bitmap result;
        try (InputStream in = app.getContentResolver().openInputStream(returned)) {
            result = BitmapFactory.decodeStream(in);
        }
        // The square frame must give equal width and height whatever the input's aspect ratio.
        assertEquals(result.getWidth(), result.getHeight());
        // These are the last column and row indices. Samples below sit two pixels in from each
        // edge so border pixels are never read.
        int w = result.getWidth() - 1;
        int h = result.getHeight() - 1;
        // After a quarter turn the red and blue halves lie one above the other. So the two top
        // corners share a hue, the two bottom corners share a hue, and top differs from bottom.
        // Which colour ends up on top is not checked, so either turning direction passes.
        assertEquals(hue(result.getPixel(2, 2)), hue(result.getPixel(w - 2, 2)));
        assertEquals(hue(result.getPixel(2, h - 2)), hue(result.getPixel(w - 2, h - 2)));
        assertNotEquals(hue(result.getPixel(2, 2)), hue(result.getPixel(2, h - 2)));
    }

    /** Data that is no picture: the preview says it cannot load the image, and "use" stays off. */
    @Test
    public void saysSoWhenTheDataIsNoPicture() throws Exception {
        // Text bytes under a .txt name, handed over as a file uri, so decoding them as an image
        // fails.
        File notes = new File(app.getCacheDir(), "notes.txt");
        java.nio.file.Files.write(notes.toPath(), "no picture".getBytes());
        PreviewImageActivity preview = Robolectric.buildActivity(PreviewImageActivity.class,
                FileUtils.createPreviewImageIntent(app, Uri.fromFile(notes))).setup().get();
        String error = preview.getString(R.string.load_image_error);
        // Polls the whole window for the load_image_error string, wherever the activity shows it.
        TestSupport.waitFor(() -> TestSupport.shows(preview.getWindow().getDecorView(), error));
        assertFalse(preview.findViewById(R.id.activity_photo_preview_use).isEnabled());
        // Empties the Crouton queue, which the error message fills, so it does not remain after
        // this test.
        de.keyboardsurfer.android.widget.crouton.Crouton.cancelAllCroutons();
    }

    /** A picture from a provider (the gallery, say): the preview closes each stream it opens on it. */
    @Test
    public void closesTheStreamsItReads() throws Exception {
        // Reuses the PNG that picture writes, so the supplier serves real image bytes.
        byte[] png = java.nio.file.Files.readAllBytes(new File(picture(300, 200).getPath()).toPath());
        // No provider answers this uri; only the stream supplier registered below does.
        Uri gallery = Uri.parse("content://media/external/images/media/7");
        // One flag per opened stream. The list is thread-safe, so close() may run on whatever
        // thread the activity reads from while the test thread reads the list.
        java.util.List<Boolean> closed = new java.util.concurrent.CopyOnWriteArrayList<>();
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(gallery, () -> {
            // Each call to the supplier is one opened stream. It takes the next slot and starts as
            // not closed.
            int index = closed.size();
            closed.add(false);
            return new java.io.ByteArrayInputStream(png) {
                @Override
                public void close() {
                    // Marks only this stream's own slot, so the list shows which opening was
                    // closed.
                    closed.set(index, true);
                }
            };
        });
        PreviewImageActivity preview = Robolectric.buildActivity(PreviewImageActivity.class,
                FileUtils.createPreviewImageIntent(app, gallery)).setup().get();
        TestSupport.waitFor(() -> preview.findViewById(R.id.activity_photo_preview_use).isEnabled());
        // Expects exactly two openings, both closed. A third opening, or a list such as [true,
        // false] where the second stream was left open, fails.
        assertEquals(java.util.Arrays.asList(true, true), closed);
    }

    private static void click(Activity activity, int id) {
        // Runs the main looper for 500 ms of simulated time after the click, so both posted and
        // short-delayed tasks run.
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** "red" or "blue", whichever the pixel is nearer to. */
    private static String hue(int pixel) {
        // Picks whichever of the red and blue channels is larger. Pure red (255, 0, 0) gives
        // "red"; a tie gives "blue".
        return Color.red(pixel) > Color.blue(pixel) ? "red" : "blue";
    }

    private Uri picture(int width, int height) throws Exception {
        // The picture is filled blue first, then the left half is painted red. For 300 wide, width
        // / 2f is 150.0, so columns 0 to 149 are red.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(bitmap).drawRect(0, 0, width / 2f, height, red);
        // Each call writes the same file name, so a later call overwrites an earlier picture.
        File file = new File(app.getCacheDir(), "landscape.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }
}
