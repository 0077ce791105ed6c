package in.quasafen.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import in.quasafen.conversations.Config;
import in.quasafen.conversations.persistance.FileBackend;
import in.quasafen.filemanager.utils.FileUtils;
import in.quasafen.utils.LogUtils;
import in.quasafen.utils.ScalingUtilities;
import in.quasafen.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Decodes the image at the given Uri, scaled to fit mTargetW x mTargetH, turns it by its stored
 * rotation, and writes it to mFile.
 */
public class SaveScaledImageAsyncTask extends AsyncTask<Uri, Void, File> {
    private static final String TAG = LogUtils.makeLogTag(SaveScaledImageAsyncTask.class);

    Context mContext;
    SaveScaledImageAsyncTaskCallback mSaveScaledImageAsyncTaskCallback;
    int mTargetW, mTargetH;
    boolean running;
    final File mFile;

    public SaveScaledImageAsyncTask(Context context, SaveScaledImageAsyncTaskCallback saveScaledImageAsyncTaskCallback, int targetW, int targetH, File file) {
        mContext = context;
        mSaveScaledImageAsyncTaskCallback = saveScaledImageAsyncTaskCallback;
        mTargetW = targetW;
        mTargetH = targetH;
        mFile = file;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        running = true;
    }

    @Override
    protected File doInBackground(Uri... params) {

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;

        // A null stream ends the task with a null result, which the callback also receives.
        InputStream inputStream = FileUtils.returnInputStream(mContext, params[0]);
        if (inputStream == null) {
            return null;
        }

        // This bounds-only pass fills outWidth and outHeight without allocating pixels, and it
        // consumes the stream.
        BitmapFactory.decodeStream(inputStream, null, bmOptions);
        Utils.closeQuietly(inputStream);

        // Determine how much to scale down the image
        bmOptions.inJustDecodeBounds = false;
        // The sample size comes from the measured bounds. inJustDecodeBounds must be false first,
        // or the second pass returns no bitmap.
        bmOptions.inSampleSize = ScalingUtilities.calculateSampleSize(bmOptions.outWidth, bmOptions.outHeight, mTargetW, mTargetH, ScalingUtilities.ScalingLogic.FIT);

        // The stream is reopened because the first pass already read the original one.
        inputStream = FileUtils.returnInputStream(mContext, params[0]);
        if (inputStream == null) {
            return null;
        }

        // Decode the image file into a Bitmap scaled to fit the target size
        Bitmap source = BitmapFactory.decodeStream(inputStream, null, bmOptions);
        Utils.closeQuietly(inputStream);
        // Data that is no image decodes to null: nothing is saved, and the callback receives null.
        if (source == null) {
            return null;
        }
        Bitmap processedBitmap = ScalingUtilities.createScaledBitmap(source, mTargetW, mTargetH, ScalingUtilities.ScalingLogic.FIT);
        // The sampled source is no longer used once the scaled copy exists.
        source.recycle();

        int cameraRotation = FileBackend.getRotation(params[0], mContext);
        // Only positive angles are applied; 0 means no turn.
        if (cameraRotation > 0) {
            processedBitmap = FileBackend.rotate(processedBitmap, cameraRotation);
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mFile);

            // Use the compress method on the BitMap object to write image to the OutputStream
            processedBitmap.compress(Config.AVATAR_FORMAT, 100, fos);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }


        // mFile is returned even if writing failed. The result is null only when the Uri could not
        // be opened or holds no image.
        return mFile;

    }


    public void setRunning(boolean running) {
        this.running = running;
    }

    @Override
    protected void onPostExecute(File file) {
        super.onPostExecute(file);
        // setRunning(false) only suppresses this callback if it is called after execute(), because
        // onPreExecute sets running true again.
        if (running) {
            mSaveScaledImageAsyncTaskCallback.returnImageFile(file);
        }
    }

    public interface SaveScaledImageAsyncTaskCallback {
        void returnImageFile(File file);
    }
}
