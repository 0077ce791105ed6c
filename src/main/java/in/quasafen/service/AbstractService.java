/*
 * Base for services that run one background job per start command and report the outcome by
 * broadcast. onCreate builds a single-thread executor, and onStartCommand queues this service's
 * own run() on it and returns START_NOT_STICKY. Subclasses send a request in run and handle the
 * reply in onResponse. A Volley error sets result to NETWORK_ERROR and calls endService(false),
 * which subclasses use to publish and stop. Binding is not offered: onBind returns null.
 */
package in.quasafen.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import in.quasafen.push.VolleyResponseErrorInterface;
import in.quasafen.utils.LogUtils;
import in.quasafen.utils.NetworkUtils;
import com.android.volley.VolleyError;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 * This is Abstract Service class for all other services. This is very similar to 'AsyncTask'
 * The methods from VolleyResponseErrorInterface should be overridden
 */
public abstract class AbstractService extends Service implements Runnable,
        VolleyResponseErrorInterface {

    public static final String RESULT = "result";

    /**
     * Set while the object is being built, so getClassName must return a plain class literal that
     * does not read subclass fields.
     */
    protected final String TAG = getClassName().getSimpleName();
    private ExecutorService executor;
    /**
     * Stays -1 until a subclass or onErrorResponse sets it.
     */
    protected int result = -1;
    private String gcmId;

    @Override
    public void onCreate() {
        super.onCreate();
        // With one thread, starts that arrive close together run one after another, in order,
        // never in parallel.
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.LOGD(TAG, "Starting Service");
        executor.execute(this);
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.LOGD(TAG, "Destroying Service");
        // shutdown accepts no new tasks but lets an already queued run finish.
        executor.shutdown(); //Always clean up your thread pools!
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public abstract void run();

    public abstract void publishResult();

    public abstract Class getClassName();

    @Override
    public abstract void onResponse(Object response);

    public abstract void endService(boolean isSuccessful);

    @Override
    public void onErrorResponse(VolleyError error) {
        LogUtils.LOGD(TAG, error.toString());
        result = NetworkUtils.NETWORK_ERROR;
        endService(false);
    }
}
