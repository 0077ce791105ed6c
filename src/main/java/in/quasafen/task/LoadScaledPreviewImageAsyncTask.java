/*
 * Builds a preview Bitmap of an image Uri off the main thread, fitted inside a target width and
 * height and rotated to its stored orientation. A bounds-only decode gives the source size, and
 * ScalingUtilities picks a FIT sample size from it. The sampled decode is then scaled to the
 * target, and the intermediate bitmap is recycled. The callback gets the result while running is
 * true.
 */
package in.quasafen.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import in.quasafen.conversations.persistance.FileBackend;
import in.quasafen.filemanager.utils.FileUtils;
import in.quasafen.utils.ScalingUtilities;
import in.quasafen.utils.Utils;

import java.io.InputStream;

public class LoadScaledPreviewImageAsyncTask extends AsyncTask<Uri, Void, Bitmap> {
    private static final String TAG = LoadScaledPreviewImageAsyncTask.class.getSimpleName();
    Context mContext;
    boolean running;
    LoadScaledPreviewImageAsyncTaskCallback mLoadImageAsyncTaskCallback;
    int mTargetW;
    int mTargetH;


    public LoadScaledPreviewImageAsyncTask(Context mContext, LoadScaledPreviewImageAsyncTaskCallback loadImageAsyncTaskCallback,
                                           int imageWidth,int imageHeight) {
        super();
        this.mContext = mContext;
        this.mLoadImageAsyncTaskCallback = loadImageAsyncTaskCallback;
        mTargetW = imageWidth;
        mTargetH = imageHeight;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        running = true;
    }

    @Override
    protected Bitmap doInBackground(Uri... params) {
        Bitmap output = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream is = FileUtils.returnInputStream(this.mContext, params[0]);
        if (null != is) {

            BitmapFactory.decodeStream(is, null, options);
            Utils.closeQuietly(is);
            options.inJustDecodeBounds = false;
            // The sample size only makes the decode coarse. The exact FIT size is set later by
            // createScaledBitmap.
            options.inSampleSize = ScalingUtilities.calculateSampleSize(options.outWidth, options.outHeight,
                    this.mTargetW, this.mTargetH,ScalingUtilities.ScalingLogic.FIT);

            // A fresh stream is opened because the first one was consumed and closed by the bounds
            // pass.
            InputStream imageStream = FileUtils.returnInputStream(this.mContext, params[0]);
            if (null != imageStream) {

                Bitmap bitmapToScale = BitmapFactory.decodeStream(imageStream, null, options);
                Utils.closeQuietly(imageStream);
                // Data that is no image decodes to null: no bitmap, which the caller reports.
                if (bitmapToScale == null) {
                    return null;
                }
                Bitmap scaledBitmap = ScalingUtilities.createScaledBitmap(bitmapToScale, this.mTargetW, this.mTargetH,
                        ScalingUtilities.ScalingLogic.FIT);
                // Only the scaled copy is kept, so the sampled decode is recycled at once to free
                // its pixels.
                bitmapToScale.recycle();
                // Orientation is applied after scaling, and only when positive, so the rotation
                // works on the smaller bitmap.
                int orientation = FileBackend.getRotation(params[0], this.mContext);
                output = scaledBitmap;
                if(orientation>0)
                {
                    output = FileBackend.rotate(scaledBitmap, orientation);


                }

            }
        }

        // Null when either stream cannot be opened or the data is no image.
        return output;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        if (this.running) {
            // The callback receives null as well as bitmaps, so it must accept null.
            this.mLoadImageAsyncTaskCallback.loadImage(bitmap);
        }
    }


    public interface LoadScaledPreviewImageAsyncTaskCallback {
        void loadImage(Bitmap bitmap);
    }
}
