/*
 * Gives the sync framework a single SyncAdapter. onCreate builds it under a static lock, so
 * service instances created in one process share one adapter. onBind hands out that adapter's
 * binder and relies on onCreate having run first.
 */
package in.quasafen.sync.contacts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import in.quasafen.utils.LogUtils;

/**
 * Service used in conjunction with SyncAdapter.
 *
 */
public class SyncService extends Service {
    private static final String TAG = LogUtils.makeLogTag(SyncService.class);

    private static SyncAdapter sSyncAdapter = null;
    private static final Object sSyncAdapterLock = new Object();

    @Override
    public void onCreate() {
        LogUtils.LOGD(TAG,"SyncService Oncreate");
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
