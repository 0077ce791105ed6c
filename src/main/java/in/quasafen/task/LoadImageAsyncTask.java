/*
 * Decodes an image Uri off the main thread into a Bitmap reduced toward a maximum width and height
 * and rotated to its stored orientation. The Uri is read twice: a bounds-only pass gives the size,
 * then a real decode uses a sample size worked out from it. The result, or null when a stream
 * cannot be opened, goes to the callback unless setRunning(false) or detach() came first.
 */
package in.quasafen.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import in.quasafen.conversations.persistance.FileBackend;
import in.quasafen.filemanager.utils.FileUtils;
import in.quasafen.utils.LogUtils;
import in.quasafen.utils.Utils;

import java.io.InputStream;

public class LoadImageAsyncTask extends AsyncTask<Uri, Void, Bitmap> {
    private static final String TAG = LoadImageAsyncTask.class.getSimpleName();
    Context mContext;
    boolean running;
    LoadImageAsyncTaskCallback mLoadImageAsyncTaskCallback;
    int maxWidth,maxHeight;
    public LoadImageAsyncTask(Context mContext,LoadImageAsyncTaskCallback loadImageAsyncTaskCallback,int maxWidth,int maxHeight) {
        super();
        this.mContext = mContext;
        this.mLoadImageAsyncTaskCallback = loadImageAsyncTaskCallback;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        running = true;
    }

    @Override
    protected Bitmap doInBackground(Uri... params) {
        Bitmap bitmap = null;
        LogUtils.LOGD(TAG,"doInBackground");
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        LogUtils.LOGD(TAG,"doInBackground1");

        int targetW = maxWidth;
        int targetH =     maxHeight;
        // This first stream serves only the bounds-only decode and is then closed, because a
        // consumed stream cannot be read again.
        InputStream is = FileUtils.returnInputStream(this.mContext, params[0]);
        LogUtils.LOGD(TAG,"doInBackground 2");
        if (null != is) {
            BitmapFactory.decodeStream(is, null, bmOptions);
            Utils.closeQuietly(is);
            LogUtils.LOGD(TAG,"doInBackground 3");
            int photoW = bmOptions.outWidth;
            int photoH = bmOptions.outHeight;
            LogUtils.LOGD(TAG,"doInBackground 4");
            // Determine how much to scale down the image
            int scaleFactor = 1;

            if ((targetW > 0) && (targetH > 0)) {
                // Each side is divided by its target in integer division and the smaller result
                // wins. A 4000x3000 photo with a 1000x1000 target gives min(4, 3) = 3. A photo
                // smaller than the target gives 0, which the decoder treats like 1, meaning full
                // size. A zero or negative target skips this step and keeps 1.
                scaleFactor = Math.min(photoW / targetW, photoH / targetH);
            }

            LogUtils.LOGD(TAG,"doInBackground 5");
            // Turned off so the second pass actually allocates pixels instead of reading bounds
            // only.
            bmOptions.inJustDecodeBounds = false;


            bmOptions.inSampleSize = scaleFactor;
            bmOptions.inPurgeable = true;

            LogUtils.LOGD(TAG,"doInBackground 6");

            InputStream imageStream = FileUtils.returnInputStream(this.mContext, params[0]);
            if (null != imageStream) {
                LogUtils.LOGD(TAG,"bg return");
                LogUtils.LOGD(TAG,"doInBackground 7");
                // Rotation is read from the Uri before decoding and applied only when it is
                // positive.
                int orientation = FileBackend.getRotation(params[0], this.mContext);

                bitmap = BitmapFactory.decodeStream(imageStream, null, bmOptions);
                Utils.closeQuietly(imageStream);

                if(orientation>0)
                {
                    bitmap = FileBackend.rotate(bitmap, orientation);
                }
                LogUtils.LOGD(TAG,"doInBackground 8");
            }
        }
        // The result is null when either stream fails to open or decodeStream returns null.
        return bitmap;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        if (this.running) {
            if (this.mLoadImageAsyncTaskCallback != null) {
                this.mLoadImageAsyncTaskCallback.loadImage(bitmap);
            }
        }
    }
    /**
     * Clearing the callback drops the pending result, since onPostExecute skips delivery when it
     * is null.
     */
    public void detach() {
        this.mLoadImageAsyncTaskCallback = null;
    }
    public interface LoadImageAsyncTaskCallback {
        void loadImage(Bitmap bitmap);
    }
}
