package in.quasafen.filemanager.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import in.quasafen.provider.QuasafenContract;
import in.quasafen.ui.extras.PreviewImageActivity;
import in.quasafen.utils.LogUtils;
import in.quasafen.utils.Utils;

/**
 * The app's files and the intents that fill them. Everything lives in folders of the app's
 * external files dir (its internal files dir when there is no external storage): profile
 * pictures, downloads in progress, camera shots, and copies of the images and files sent.
 */
public class FileUtils {
    private static final String TAG = LogUtils.makeLogTag(FileUtils.class);

    private static final String FOLDER_PROFILE = "Profile";
    private static final String FOLDER_TEMP = "Temp";
    private static final String FOLDER_CAMERA = "Camera";
    private static final String FOLDER_IMAGES = "Images";
    private static final String FOLDER_FILES = "Files";

    private static final int THUMBNAIL_SIZE = 96;

    private FileUtils() {
    }

    /**
     * The running application. Some callers hold no Context, so it is taken from the process's
     * ActivityThread.
     */
    private static Context getApplicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("No application to hold the files", e);
        }
    }

    private static File getFolder(Context context, String name) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        File folder = new File(base, name);
        folder.mkdirs();
        return folder;
    }

    /** Called when external storage is mounted or removed: makes the folders once it is back. */
    public static void updateExternalStorageState() {
        String state = Environment.getExternalStorageState();
        LogUtils.LOGD(TAG, "external storage " + state);
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            Context context = getApplicationContext();
            for (String name : new String[] { FOLDER_PROFILE, FOLDER_TEMP, FOLDER_CAMERA,
                    FOLDER_IMAGES, FOLDER_FILES }) {
                getFolder(context, name);
            }
        }
    }

    /** The stored full-size picture of the avatar with this name (it may not exist yet). */
    public static File returnProfileImageFile(String avatarName) {
        return new File(getFolder(getApplicationContext(), FOLDER_PROFILE), avatarName);
    }

    /** The same picture as a file:// uri string, as Uri.fromFile(..).toString() gives it. */
    public static String getHqProfileImagePath(String avatarName) {
        return Uri.fromFile(returnProfileImageFile(avatarName)).toString();
    }

    /** Moves a downloaded picture into place as the avatar's stored picture. */
    public static boolean moveHqProfileImageTo(File source, String avatarName) {
        File target = returnProfileImageFile(avatarName);
        if (target.exists()) {
            target.delete();
        }
        if (source.renameTo(target)) {
            return true;
        }
        boolean copied = copyFile(source, target);
        source.delete();
        return copied;
    }

    /** A new file name for a download, unique to this call. */
    public static File returnTempDownloadFile(Context context) {
        return new File(getFolder(context, FOLDER_TEMP), "download" + System.nanoTime() + ".tmp");
    }

    /** The app-private file the edited picture is saved to before it is used. */
    public static File internalTempImageFile(Context context) {
        return new File(context.getFilesDir(), "temp_image.jpg");
    }

    /** A new file:// uri for the camera to write its picture to, or null if none can be made. */
    public static Uri getCameraImageUri(Context context) {
        File folder = getFolder(context, FOLDER_CAMERA);
        if (!folder.isDirectory()) {
            return null;
        }
        return Uri.fromFile(new File(folder, "IMG_" + System.currentTimeMillis() + ".jpg"));
    }

    public static Intent createTakePictureFromCameraIntent(Uri output) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        return intent;
    }

    public static Intent createGetImageFromGalleryIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        return intent;
    }

    /** Opens the picture in PreviewImageActivity to crop, rotate and use it. */
    public static Intent createPreviewImageIntent(Context context, Uri picture) {
        Intent intent = new Intent(context, PreviewImageActivity.class);
        intent.putExtra(PreviewImageActivity.INTENT_PICTURE, picture);
        return intent;
    }

    /** The content behind the uri, or null if it cannot be opened. */
    public static InputStream returnInputStream(Context context, Uri uri) {
        try {
            return context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            LogUtils.LOGE(TAG, "Cannot open " + uri + ": " + e);
            return null;
        }
    }

    /** The type from the file's extension; application/octet-stream when it is unknown. */
    public static String getMimeType(Context context, File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String mimeType = null;
        if (dot >= 0) {
            mimeType = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
        }
        return mimeType != null ? mimeType : "application/octet-stream";
    }

    /** A small square picture of an image or a video's first frame; null for other types. */
    public static Bitmap getThumbnail(Context context, Uri uri, String mimeType) {
        Bitmap picture = null;
        if (mimeType.startsWith("image/")) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream is = returnInputStream(context, uri);
            if (is == null) {
                return null;
            }
            BitmapFactory.decodeStream(is, null, options);
            closeQuietly(is);
            options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / THUMBNAIL_SIZE);
            options.inJustDecodeBounds = false;
            is = returnInputStream(context, uri);
            if (is == null) {
                return null;
            }
            picture = BitmapFactory.decodeStream(is, null, options);
            closeQuietly(is);
        } else if (mimeType.startsWith("video/")) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(context, uri);
                picture = retriever.getFrameAtTime();
            } catch (RuntimeException e) {
                LogUtils.LOGE(TAG, "No frame from " + uri + ": " + e);
            } finally {
                releaseQuietly(retriever);
            }
        }
        if (picture == null) {
            return null;
        }
        return ThumbnailUtils.extractThumbnail(picture, THUMBNAIL_SIZE, THUMBNAIL_SIZE,
                ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    /** The length of an audio or video in milliseconds; 0 for anything else. */
    public static int getMediaDuration(Context context, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration != null ? Integer.parseInt(duration) : 0;
        } catch (RuntimeException e) {
            return 0;
        } finally {
            releaseQuietly(retriever);
        }
    }

    private static void releaseQuietly(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception ignored) {
            // newer platforms declare an IOException here
        }
    }

    /**
     * Copies a file to be sent into the app's folder for its type (the picker's request code, as
     * for Utils.returnQuasafenMessageTypeFromIntent), named newName plus the file's extension.
     * Returns the copy, or null if copying failed.
     */
    public static File CopyDataToFolder(File file, String newName, int type) {
        String folder = Utils.returnQuasafenMessageTypeFromIntent(type)
                == QuasafenContract.MessageQuasafenType.TYPE_IMAGE ? FOLDER_IMAGES : FOLDER_FILES;
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        File target = new File(getFolder(getApplicationContext(), folder),
                dot >= 0 ? newName + name.substring(dot) : newName);
        return copyFile(file, target) ? target : null;
    }

    private static boolean copyFile(File source, File target) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            LogUtils.LOGE(TAG, "Cannot copy " + source + " to " + target + ": " + e);
            target.delete();
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                LogUtils.LOGE(TAG, "Cannot close: " + e);
            }
        }
    }
}
