/*
 * Writes the first Bitmap given to execute into an internal temporary image file on a background
 * thread, at quality 100 in Config.AVATAR_FORMAT, and hands that file's Uri to the callback on the
 * main thread. onPreExecute sets running, and a later setRunning(false) stops onPostExecute from
 * delivering the result.
 */
package in.quasafen.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import in.quasafen.conversations.Config;
import in.quasafen.filemanager.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;

public class SaveImageAsyncTask extends AsyncTask<Bitmap, Void, Uri> {
    private static final String TAG = SaveImageAsyncTask.class.getSimpleName();
    Context mContext;
    SaveImageAsyncTaskCallback mSaveImageAsyncTaskCallback;
    boolean running;

    public SaveImageAsyncTask(Context context, SaveImageAsyncTaskCallback saveImageAsyncTaskCallback) {
        mContext = context;
        mSaveImageAsyncTaskCallback = saveImageAsyncTaskCallback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        running = true;
    }

    @Override
    protected Uri doInBackground(Bitmap... params) {
        // If execute is called with no bitmap, params[0] throws inside the try below; the
        // exception is only printed and the Uri is still returned.
        File mypath = FileUtils.internalTempImageFile(mContext);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath);

            // Use the compress method on the BitMap object to write image to the OutputStream
            params[0].compress(Config.AVATAR_FORMAT, 100, fos);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The Uri is built even when writing failed, so the callback may receive a missing or
        // incomplete file.
        return Uri.fromFile(mypath);

    }


    public void setRunning(boolean running) {
        this.running = running;
    }

    @Override
    protected void onPostExecute(Uri uri) {
        super.onPostExecute(uri);
        // running is false only after setRunning(false), so a caller that no longer wants the
        // result gets no callback.
        if (running) {
            mSaveImageAsyncTaskCallback.returnImageUri(uri);
        }
    }

    public interface SaveImageAsyncTaskCallback {
        void returnImageUri(Uri uri);
    }
}
