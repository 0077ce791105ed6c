/*
 * Runs the background checks and listeners an activity needs, with the host forwarding its
 * onCreate, onStart, onResume, onPause, onStop and onDestroy callbacks here. A GCM registration or
 * app version check starts a service and registers a receiver for that service's result broadcast.
 * A network-error result queues a retry code in networkRetryStack, and the connectivity receiver
 * replays the queue once a connection is seen. The receivers are unregistered on pause and
 * registered again on resume, with isPaused recording which ones are currently off.
 * connectToBackend and disconnectToBackend bind and unbind the XMPP service and expose it through
 * public fields.
 */
package in.quasafen;

import android.accounts.Account;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import in.quasafen.conversations.services.XmppConnectionService;
import in.quasafen.filemanager.utils.FileUtils;
import in.quasafen.service.AppVersionCheckService;
import in.quasafen.service.GcmRegistrationService;
import in.quasafen.sync.contacts.SyncHelper;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import in.quasafen.ui.welcome.WelcomeActivity;
import in.quasafen.utils.AccountUtils;
import in.quasafen.utils.CroutonUtils;
import in.quasafen.utils.LogUtils;
import in.quasafen.utils.NetworkUtils;
import in.quasafen.utils.PrefUtils;

import java.util.ArrayList;

/**
 * Shared lifecycle helper for activities implementing
 * {@link NecessaryTaskActivity}. Call its lifecycle methods from the matching
 * Activity callbacks.
 */
public class NecessaryTaskMixin {
	private static final String TAG = LogUtils.makeLogTag(NecessaryTaskMixin.class);

	/**
	 * Request code handed to the Play Services error dialog, so the host activity can recognise
	 * that dialog's result in onActivityResult.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Static, so one value is shared by every instance: onCreate and onDestroy reset it to false,
	 * and the connectivity receiver sets it from each broadcast.
	 */
	public static boolean isNetworkConnected = false;

	/**
	 * Retry codes stored in networkRetryStack, naming which check to repeat and, for GCM, whether
	 * the repeat passes execute_on_proceed as true or false.
	 */
	private static final Integer NETWORK_GCM_PROCEED = 1;
	private static final Integer NETWORK_GCM_NO_PROCEED = 2;
	private static final Integer NETWORK_APP_VERSION = 3;

	/**
	 * Keeps checkForAppVersion to one run per start cycle; onStop clears it, and a network-error
	 * result clears it so a queued retry can pass.
	 */
	boolean isAppVersionChecked = false;

	private BroadcastReceiver appVersionCheckReceiver;
	private BroadcastReceiver gcmRegisterReceiver;

	/**
	 * Non-null while the no-internet crouton is showing, so repeated disconnect broadcasts show it
	 * once; cleared when connectivity returns and in onStop.
	 */
	private Crouton networkCrouton;
	private BroadcastReceiver networkStateReceiver;

	private BroadcastReceiver mSyncFinishedReceiver;
	private BroadcastReceiver mExternalStorageReceiver;

	/**
	 * Read by the GCM receiver: while true, each result broadcast that carries extras calls
	 * onProceed, even when execute_on_proceed was false.
	 */
	public boolean showingAnimation = true;

	/**
	 * Retry codes for checks that failed with a network error, run in insertion order by
	 * ProceedNetworkStack and then cleared; the same code can appear more than once.
	 */
	private ArrayList<Integer> networkRetryStack = new ArrayList<Integer>(2);
	/**
	 * Keeps checkForGcm to one run per start cycle; reset by onStop and by a network-error result.
	 */
	boolean isGcmChecked = false;
	/**
	 * Limits showPlayDialog to a single display for the life of this mixin, since nothing sets it
	 * back to false.
	 */
	private boolean isDialogShownOnce = false;
	// Between onPause and onResume the receivers are unregistered; onResume registers them again.
	private boolean isPaused = false;

	/**
	 * Assigned when the bind connects; xmppConnectionServiceBound, not this reference, tells
	 * whether the binding is currently live.
	 */
	public XmppConnectionService xmppConnectionService;
	public boolean xmppConnectionServiceBound = false;
	/**
	 * Created in connectToBackend and nulled on disconnect, so a null value tells both disconnect
	 * methods that there is nothing to unbind.
	 */
	private ServiceConnection mConnection;

	/**
	 * Resets the shared connection flag, creates and registers the connectivity receiver, then
	 * starts the app version check and, except on WelcomeActivity, the GCM check without waiting
	 * for registration.
	 */
	public <T extends Activity & NecessaryTaskActivity> void onCreate(final T activity) {
		isNetworkConnected = false;
		initNetworkStateReceiver(activity);
		activity.registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		checkForAppVersion(activity);
		if (!(activity instanceof WelcomeActivity)) {
			checkForGcm(activity, false);
		}

	}

	/**
	 * Repeats both checks, which do nothing if they already ran in this start cycle, then
	 * registers again the receivers that onPause unregistered. The isPaused tests stop the first
	 * onResume after onCreate from registering those receivers a second time.
	 */
	public <T extends Activity & NecessaryTaskActivity> void onResume(final T activity) {
		if (!(activity instanceof WelcomeActivity)) {
			checkForGcm(activity, false);
		}
		checkForAppVersion(activity);
		if (isPaused && gcmRegisterReceiver != null) {
			activity.registerReceiver(gcmRegisterReceiver, new IntentFilter(
					"in.quasafen.service.receiver.gcmregisteration"));
		}
		if (isPaused && appVersionCheckReceiver != null) {
			activity.registerReceiver(appVersionCheckReceiver, new IntentFilter(
					"in.quasafen.service.receiver.appversion"));
		}
		// onPause drops the network receiver: make it anew
		initNetworkStateReceiver(activity);
		if (isPaused && networkStateReceiver != null) {
			activity.registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
		// Cleared only after the registrations above: a check that ran at the top of this method
		// with isPaused still true built its receiver without registering it, so that receiver is
		// registered here exactly once.
		isPaused = false;
		// Runs on every resume, because onPause always unregisters and nulls the storage receiver.
		startWatchingExternalStorage(activity);
	}

	/**
	 * Unregisters every receiver; the connectivity, sync and storage receivers are also nulled, so
	 * later calls create new ones.
	 */
	public <T extends Activity & NecessaryTaskActivity> void onPause(final T activity) {
		// the GCM and app version receivers are kept for onResume, so a result after the pause still arrives
		if (gcmRegisterReceiver != null) {
			activity.unregisterReceiver(gcmRegisterReceiver);
		}
		if (appVersionCheckReceiver != null) {
			activity.unregisterReceiver(appVersionCheckReceiver);
		}
		// Lets onResume register the kept receivers again and stops onDestroy from unregistering
		// them a second time, which Android rejects with an exception.
		isPaused = true;
		if (networkStateReceiver != null) {
			activity.unregisterReceiver(networkStateReceiver);
			networkStateReceiver = null;
		}
		removeSyncObserverHandler(activity);
		stopWatchingExternalStorage(activity);

	}

	/**
	 * Does nothing unless initSyncObserverHandler has run since the last removal, so a repeated
	 * call is harmless.
	 */
	public <T extends Activity & NecessaryTaskActivity> void removeSyncObserverHandler(final T activity) {
		if (mSyncFinishedReceiver != null) {
			activity.unregisterReceiver(mSyncFinishedReceiver);
			mSyncFinishedReceiver = null;
		}
	}

	/**
	 * Unregisters whatever is still registered. The GCM and app version receivers are skipped
	 * while paused, because onPause already unregistered them.
	 */
	public <T extends Activity & NecessaryTaskActivity> void onDestroy(final T activity) {
		isNetworkConnected = false;
		if (!isPaused && gcmRegisterReceiver != null) {
			activity.unregisterReceiver(gcmRegisterReceiver);
			gcmRegisterReceiver = null;
		}
		if (!isPaused && appVersionCheckReceiver != null) {
			activity.unregisterReceiver(appVersionCheckReceiver);
			appVersionCheckReceiver = null;
		}
		if (networkStateReceiver != null) {
			activity.unregisterReceiver(networkStateReceiver);
			networkStateReceiver = null;
		}
		if (mSyncFinishedReceiver != null) {
			activity.unregisterReceiver(mSyncFinishedReceiver);
			mSyncFinishedReceiver = null;
		}

		removeSyncObserverHandler(activity);
		stopWatchingExternalStorage(activity);
	}

	/**
	 * Asks for a manual sync each time the activity starts; requestSync skips this when there is
	 * no active account.
	 */
	public <T extends Activity & NecessaryTaskActivity> void onStart(T activity) {
		requestSync(activity);
	}

	public <T extends Activity & NecessaryTaskActivity> void requestSync(T activity) {
		if (AccountUtils.hasActiveAccount(activity)) {
			Account account = AccountUtils.getActiveAccount(activity);
			SyncHelper.requestManualSync(account);
		}
	}

	/**
	 * Resets both check guards, so the next onStart/onResume cycle runs the GCM and version checks
	 * again. It also clears this activity's croutons and unbinds from the XMPP service.
	 */
	public <T extends Activity & NecessaryTaskActivity> void onStop(final T activity) {

		// Dropped along with the croutons, so the next disconnect broadcast shows a new message.
		networkCrouton = null;
		Crouton.clearCroutonsForActivity(activity);
		isGcmChecked = false;
		isAppVersionChecked = false;
		disconnectToBackend(activity);
	}

	/**
	 * Initialize the GCM Service Intent.
	 * 
	 * @param execute_on_proceed
	 *            false normal registeration continue in case of proceed true
	 *            pause the activity untill registered
	 */
	private <T extends Activity & NecessaryTaskActivity> void initGcmServiceIntent(final T activity,
			boolean execute_on_proceed) {
		Intent gcmIntent = new Intent(activity, GcmRegistrationService.class);
		// The extra is added only when true; the receiver reads execute_on_proceed from the result
		// broadcast with a default of false.
		if (execute_on_proceed) {
			gcmIntent.putExtra("execute_on_proceed", execute_on_proceed);
		}
		activity.startService(gcmIntent);
		// a receiver made before is registered already, or onResume registers it after a pause
		boolean isRegistered = gcmRegisterReceiver != null || isPaused;
		// Builds the receiver only when none exists, so each call reuses one instance and the
		// register/unregister calls always refer to the same object.
		initGcmRegisterReceiver(activity);
		if (!isRegistered) {
			activity.registerReceiver(gcmRegisterReceiver, new IntentFilter(
					"in.quasafen.service.receiver.gcmregisteration"));
		}
	}

	/**
	 * Check GCM registered or not execute the GCM Service accordingly.
	 * 
	 * @param execute_on_proceed
	 *            false : Normal mode the activity will continue to execute even
	 *            the registration of GCM is continue otherwise true the
	 *            Activity will be paused and wait for GCM to be Registered.
	 * @return true if the registration service was started
	 */
	public <T extends Activity & NecessaryTaskActivity> boolean checkForGcm(final T activity,
			boolean execute_on_proceed) {
		LogUtils.LOGD(TAG, "RegisteringisPlayChecked" + isGcmChecked);
		if (!isGcmChecked) {
			LogUtils.LOGD(TAG,
					"Registering" + !PrefUtils.isPushRegistered(activity)
							+ (PrefUtils.getGcmRegistrationId(activity) == null));
			isGcmChecked = true;
			// Registration starts only when the push-registered preference is false and no
			// registration id is stored. The guard is already set at this point, so an
			// already-registered device is also skipped until onStop.
			if ((!PrefUtils.isPushRegistered(activity)) && PrefUtils.getGcmRegistrationId(activity) == null) {
				LogUtils.LOGD(TAG, "Registering gcm intent" + execute_on_proceed);
				initGcmServiceIntent(activity, execute_on_proceed);
				LogUtils.LOGD(TAG, "Registering intent out returning true");
				// true means a registration service was just started; false covers both a check
				// already made in this cycle and a device that is already registered.
				return true;
			}
		}
		LogUtils.LOGD(TAG, "Registering intent out returning false");
		return false;
	}

	private <T extends Activity & NecessaryTaskActivity> void checkForAppVersion(final T activity) {
		LogUtils.LOGD(TAG, "App_Version" + isAppVersionChecked);
		if (!isAppVersionChecked) {
			// Set before the service starts, so during this cycle another run happens only after
			// the network-error path clears the guard.
			isAppVersionChecked = true;
			LogUtils.LOGD(TAG, "Registering intentapp");
			Intent appVersionIntent = new Intent(activity, AppVersionCheckService.class);
			activity.startService(appVersionIntent);
			// a receiver made before is registered already, or onResume registers it after a pause
			boolean isRegistered = appVersionCheckReceiver != null || isPaused;
			initAppVersionCheckReceiver();
			if (!isRegistered) {
				activity.registerReceiver(appVersionCheckReceiver, new IntentFilter(
						"in.quasafen.service.receiver.appversion"));
			}
		}
		LogUtils.LOGD(TAG, "Registering intent out");
	}

	/**
	 * Show PlayService Dialog.
	 * 
	 * @param resultCode
	 *            resultCode of playservice
	 */
	private <T extends Activity & NecessaryTaskActivity> void showPlayDialog(final T activity, int resultCode) {
		LogUtils.LOGD(TAG, "Showing Dialog");
		// The first call shows either the Play Services recovery dialog, for a user-recoverable
		// code, or a crouton, for an unsupported device; later calls do nothing.
		if (!isDialogShownOnce) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				LogUtils.LOGD(TAG, "This device is not supported.");
				CroutonUtils.showCrouton(activity, CroutonUtils.CROUTON_GOOGLE_PLAY);
			}
			CroutonUtils.showCrouton(activity, CroutonUtils.CROUTON_GOOGLE_PLAY);
			isDialogShownOnce = true;
		}
	}

	/**
	 * Initialize the GCM Broadcast Receiver This will perform the required task
	 * depending on the resultCode.
	 * 
	 */
	private final <T extends Activity & NecessaryTaskActivity> void initGcmRegisterReceiver(final T activity) {
		if (gcmRegisterReceiver == null) {
			gcmRegisterReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Bundle bundle = intent.getExtras();
					if (bundle != null) {
						boolean doOnProceed = bundle.getBoolean("execute_on_proceed", false);
						// getInt returns 0 when the result extra is missing, and 0 is
						// ConnectionResult.SUCCESS, so such a broadcast is handled as a success.
						int resultCode = bundle.getInt("result");
						LogUtils.LOGD("alex", String.valueOf(resultCode));
						switch (resultCode) {
						// -999 signals a network error; retried once connectivity returns
						case NetworkUtils.NETWORK_ERROR:
							LogUtils.LOGD(TAG, "Network Error");
							// The queued code keeps the execute_on_proceed mode, so the retry
							// repeats the same kind of registration; clearing isGcmChecked lets
							// that retry pass the guard.
							networkRetryStack.add(doOnProceed ? NETWORK_GCM_PROCEED : NETWORK_GCM_NO_PROCEED);
							isGcmChecked = false;
							break;
						case ConnectionResult.SUCCESS:
							break;
						default:
							// Any other code counts as a Play Services error and goes to the
							// one-time dialog.
							showPlayDialog(activity, resultCode);
							break;
						}
						LogUtils.LOGD(TAG, "gcm bundle" + bundle.getBoolean("execute_on_proceed", false));
						// Runs after every result, errors included, when the caller asked to wait
						// or while showingAnimation is set.
						if (doOnProceed || showingAnimation) {
							activity.onProceed();
						}

					}
				}
			};
		}
	}

	/**
	 * Initialize the App Version check Receiver This will perform the required
	 * task depending on the resultCode.
	 */
	private final void initAppVersionCheckReceiver() {
		if (appVersionCheckReceiver == null) {
			appVersionCheckReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Bundle bundle = intent.getExtras();
					if (bundle != null) {
						int resultCode = bundle.getInt("result");
						// Only a network error is acted on: it queues a retry and reopens the
						// guard, while every other result is just logged.
						switch (resultCode) {
						// -999 signals a network error; retried once connectivity returns
						case NetworkUtils.NETWORK_ERROR:
							LogUtils.LOGD(TAG, "Network Error");
							networkRetryStack.add(NETWORK_APP_VERSION);
							isAppVersionChecked = false;
							break;
						default:
							break;
						}
						LogUtils.LOGD(TAG, "initAppVersionCheckReceiver" + resultCode);
					}
				}
			};
		}
	}

	private <T extends Activity & NecessaryTaskActivity> void initNetworkStateReceiver(final T activity) {
		LogUtils.LOGD(TAG, "initNetworkStateReceiver");
		// Keeps an existing receiver; onPause nulls it, so onResume builds a new one that captures
		// the activity passed in.
		if (networkStateReceiver == null) {
			LogUtils.LOGD(TAG, "initNetworkStateReceivernull");
			networkStateReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					// Each broadcast is judged from the current active network, not from the
					// intent's extras.
					if (isNetworkConnected(context)) {
						LogUtils.LOGD(TAG, "isNetworkConnectedBroadcast()");
						isNetworkConnectedBroadcast(activity);
					} else {
						LogUtils.LOGD(TAG, "isNetworkDisconnectedBroadcast()");
						isNetworkDisconnectedBroadcast(activity);
					}
				}
			};
		}
	}

	/**
	 * Marks the shared flag connected, replays the queued retries, then hides the no-internet
	 * crouton if one is showing.
	 */
	public <T extends Activity & NecessaryTaskActivity> void isNetworkConnectedBroadcast(T activity) {
		isNetworkConnected = true;
		LogUtils.LOGD(TAG, "isNetworkConnectedBroadcast");
		ProceedNetworkStack(activity);
		if (networkCrouton != null) {
			networkCrouton.hide();
			networkCrouton = null;
		}
	}

	private <T extends Activity & NecessaryTaskActivity> void ProceedNetworkStack(T activity) {
		LogUtils.LOGD(TAG, "ProceedNetworkStack");
		// Receivers run on the main thread, as this loop does, so a retry that fails again is
		// queued only after the clear below. For example, a queue of [GCM proceed, app version]
		// calls checkForGcm(activity, true) and then checkForAppVersion. A second GCM entry would
		// find isGcmChecked already set and do nothing.
		if (networkRetryStack.size() > 0) {
			LogUtils.LOGD(TAG, "ProceedNetworkStack>0");
			for (Integer stack : networkRetryStack) {
				LogUtils.LOGD(TAG, "ProceedNetworkStack" + stack);
				if (stack == NETWORK_APP_VERSION) {
					checkForAppVersion(activity);
				} else if (stack == NETWORK_GCM_NO_PROCEED) {
					checkForGcm(activity, false);

				} else if (stack == NETWORK_GCM_PROCEED) {
					checkForGcm(activity, true);

				}
			}
			networkRetryStack.clear();
		}
	}

	private final <T extends Activity & NecessaryTaskActivity> void isNetworkDisconnectedBroadcast(T activity) {
		isNetworkConnected = false;
		LogUtils.LOGD(TAG, "isNetworkDisConnectedBroadcast");
		// Shows the message only when none is on screen, so repeated disconnect broadcasts do not
		// stack messages.
		if (networkCrouton == null) {
			networkCrouton = CroutonUtils.showCrouton(activity, CroutonUtils.CROUTON_NO_INTERNET);
		}
	}

	private final boolean isNetworkConnected(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// No active network counts as disconnected.
		if (ni == null) {
			return false;
		} else {
			return ni.isConnected();
		}
	}

	/**
	 * Registers the sync-finished receiver on each call and reuses an existing instance; onPause
	 * and onDestroy remove it. Every broadcast reports a finished sync by passing false to
	 * onSyncStatusChanged.
	 */
	public <T extends Activity & NecessaryTaskActivity> void initSyncObserverHandler(final T activity) {
		LogUtils.LOGD(TAG, "initSyncObserverHandler");
		if (mSyncFinishedReceiver == null) {
			LogUtils.LOGD(TAG, "mSyncFinishedReceivernull");
			mSyncFinishedReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					LogUtils.LOGD(TAG, "onSyncStatusChanged:false");
					activity.onSyncStatusChanged(false);
				}

			};
		}
		if (mSyncFinishedReceiver != null) {
			activity.registerReceiver(mSyncFinishedReceiver, new IntentFilter("in.quasafen.sync.SyncAdapter"));
		}

	}

	public <T extends Activity & NecessaryTaskActivity> void connectToBackend(final T activity) {
		Intent intent = new Intent(activity, XmppConnectionService.class);
		intent.setAction("ui");
		// Started as well as bound, so the service keeps running after unbind; the same connection
		// object is reused until a disconnect nulls it.
		activity.startService(intent);
		if (mConnection == null) {
			mConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName className, IBinder service) {
					XmppConnectionService.XmppConnectionBinder binder = (XmppConnectionService.XmppConnectionBinder) service;
					// Stored before the activity is notified, so onBackendServiceConnected can
					// already use xmppConnectionService.
					xmppConnectionService = binder.getService();
					xmppConnectionServiceBound = true;
					activity.onBackendServiceConnected();
				}

				@Override
				public void onServiceDisconnected(ComponentName className) {
					xmppConnectionServiceBound = false;
				}
			};
		}
		activity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	public <T extends Activity & NecessaryTaskActivity> void disconnectToBackend(final T activity) {
		// Acts only after connectToBackend made a connection; it removes the service's
		// account-list listener and then unbinds, leaving the started service running.
		if (mConnection != null) {
			if (xmppConnectionService != null) {
				xmppConnectionService.removeOnAccountListChangedListener();
			}
			activity.unbindService(mConnection);
			xmppConnectionServiceBound = false;
			mConnection = null;
		}
	}

	public <T extends Activity & NecessaryTaskActivity> void disconnectToBackendAndDestroyService(final T activity) {
		if (mConnection != null) {
			if (xmppConnectionService != null) {
				xmppConnectionService.removeOnAccountListChangedListener();
			}
			// Also stops the service started in connectToBackend; otherwise it would keep running
			// after the unbind.
			activity.stopService(new Intent(activity, XmppConnectionService.class));
			activity.unbindService(mConnection);
			xmppConnectionServiceBound = false;
			mConnection = null;
		}

	}

	/**
	 * Watches for media mount and removal and refreshes the storage state.
	 */
	public <T extends Activity & NecessaryTaskActivity> void startWatchingExternalStorage(final T activity) {
		// onPause and onDestroy null this receiver, so a new one is usually made here.
		if (mExternalStorageReceiver == null) {
			mExternalStorageReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					LogUtils.LOGD("TAG", "Storage: " + intent.getData());
					FileUtils.updateExternalStorageState();
				}
			};
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		activity.registerReceiver(mExternalStorageReceiver, filter);
		// Refreshed right after registering, because storage changes made while paused sent no
		// broadcast to this receiver.
		FileUtils.updateExternalStorageState();
	}

	public <T extends Activity & NecessaryTaskActivity> void stopWatchingExternalStorage(final T activity) {
		if (mExternalStorageReceiver != null) {
			activity.unregisterReceiver(mExternalStorageReceiver);
			mExternalStorageReceiver = null;
		}
	}
}
