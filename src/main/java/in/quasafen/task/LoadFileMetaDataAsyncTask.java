/*
 * Imports a chosen file as an outgoing message record off the main thread. MIME type, size, name
 * and MD5 checksum come from the File, while a thumbnail and media duration come from the Uri. The
 * file is copied into a folder chosen by type, a QuasafenMessage built from all of this is stored,
 * and the copy's Uri is returned. The main thread then passes that Uri, or null when the copy
 * failed, to the callback while running is true.
 */
package in.quasafen.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import in.quasafen.conversations.Config;
import in.quasafen.conversations.entities.QuasafenMessage;
import in.quasafen.filemanager.utils.FileUtils;
import in.quasafen.utils.LogUtils;
import in.quasafen.utils.MD5;
import in.quasafen.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class LoadFileMetaDataAsyncTask extends AsyncTask<Uri, Void, Uri> {
    private static final String TAG = LoadFileMetaDataAsyncTask.class.getSimpleName();
    Context mContext;
    boolean running;
    LoadFileMetaDataCallback mLoadFileMetaDataCallback;
    File file;
    /**
     * This type picks the copy's destination folder and, through Utils, the message type.
     */
    int type;
    String contactJId;
    String mtfSoulmateContactid;

    int contactType;
    public LoadFileMetaDataAsyncTask(Context mContext, LoadFileMetaDataCallback  loadFileMetaDataCallback
    ,String contactJId,File file,int type,int contactType,String mtfSoulmateContactid) {
        super();
        this.mContext = mContext;
        this.mLoadFileMetaDataCallback = loadFileMetaDataCallback;
        this.file = file;
        this.type = type;
        this.contactJId =contactJId;
        this.contactType = contactType;
        this.mtfSoulmateContactid =mtfSoulmateContactid;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        running = true;


    }

    @Override
    protected Uri doInBackground(Uri... params) {

        Bitmap thumbnail;
        byte[] thumbnailBitmapBytes = null;
        long filesize;
        String filename;
        String mimetype;
        int mediaDuration;
        mimetype = FileUtils.getMimeType(this.mContext, this.file);
        thumbnail = FileUtils.getThumbnail(this.mContext, params[0], mimetype);

        if(thumbnail != null)
        {
            LogUtils.LOGD(TAG,"thumbnail not null"+thumbnail.toString());

            ByteArrayOutputStream thumbnailStream = new ByteArrayOutputStream();
            // The thumbnail is re-encoded at quality 100 in the avatar format and kept only as
            // bytes in the message. With no thumbnail, the bytes stay null.
            thumbnail.compress(Config.AVATAR_FORMAT, 100, thumbnailStream);

            thumbnailBitmapBytes = thumbnailStream.toByteArray();

        }
        else{
            LogUtils.LOGD(TAG,"thumbnail is null");

        }
        LogUtils.LOGD(TAG,"type="+type);


        mediaDuration = FileUtils.getMediaDuration(mContext, params[0]);

        filesize = this.file.length();

        filename = this.file.getName();

        LogUtils.LOGD(TAG,"calculating md5");
        // The checksum is computed before the copy because, together with the timestamp, it names
        // the destination file.
        String checksum =  MD5.calculateMD5(this.file);
        LogUtils.LOGD(TAG,"calculating md5 done");



        int messageType = Utils.returnQuasafenMessageTypeFromIntent(type);

        // The same timestamp goes into the copied file's name and into the message, so both carry
        // one value.
        long timeStamp = System.currentTimeMillis();
        // copy the file to a quasafen directory based on type
        File destinationfile =  FileUtils.CopyDataToFolder(this.file,checksum + timeStamp,type);
        if(destinationfile == null)
        {
            // A failed copy ends the task before anything reaches the database, and the callback
            // then gets null.
            return null;
        }
        Uri destinationUri = Uri.fromFile(destinationfile);



        // The message stores the copy's file URI string, not the source path.
        String localfilepath = destinationUri.toString();

        LogUtils.LOGD(TAG,"mimetype:"+mimetype+"thumbnail:"+thumbnail+"thumbnail byte:"+thumbnailBitmapBytes+"mediaDuration:"+mediaDuration
        +"filesize:"+filesize+"filename:"+filename+"checksum"+checksum);
        QuasafenMessage quasafenMessage = new QuasafenMessage(this.contactJId,timeStamp, 5, 4,
                mimetype, messageType,filesize,filename, mediaDuration,
                localfilepath,thumbnailBitmapBytes,checksum,this.mtfSoulmateContactid,this.contactType);

        // The row is written on the background thread, so it exists before the callback runs.
        quasafenMessage.commitToDb(this.mContext);


        return destinationUri;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    @Override
    protected void onPostExecute(Uri uri) {
        super.onPostExecute(uri);

        if (this.running) {
            // This runs whether or not a copy was made, so the callback must accept a null Uri.
            this.mLoadFileMetaDataCallback.sendUri(uri);
        }
    }

    public interface LoadFileMetaDataCallback {
        void sendUri(Uri uri);
    }
}
