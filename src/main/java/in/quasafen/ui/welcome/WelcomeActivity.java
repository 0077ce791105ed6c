/*
 * Hosts the welcome screen: it plays the logo and background intro, then shows
 * WelcomeContentFragment in the content frame and connects that content to the XMPP backend.
 * Lifecycle calls and backend binding are delegated to a NecessaryTaskMixin. The mixin's
 * showingAnimation flag decides whether the intro runs at full length or with zero duration. On
 * the first launch, device identifiers and an account email are stored in preferences. Once the
 * service is bound, account updates trigger the onXmppBackendConnected callback and an avatar
 * check once per connection, and every avatar result ends in onXmppUserDataLoaded.
 */
package in.quasafen.ui.welcome;

import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.koushikdutta.async.future.FutureCallback;

import in.quasafen.NecessaryTaskActivity;
import in.quasafen.NecessaryTaskMixin;
import in.quasafen.R;
import in.quasafen.conversations.Config;
import in.quasafen.conversations.entities.Account;
import in.quasafen.conversations.services.XmppConnectionService;
import in.quasafen.conversations.xmpp.pep.Avatar;
import in.quasafen.filemanager.utils.FileUtils;
import com.koushikdutta.ion.Ion;
import in.quasafen.ui.UiCallback;
import in.quasafen.utils.LogUtils;
import in.quasafen.utils.PrefUtils;
import in.quasafen.utils.Utils;

import java.io.File;

public class WelcomeActivity extends FragmentActivity implements
NecessaryTaskActivity {
	/**
	 * Bundle key that carries mDelegate.showingAnimation across activity recreation.
	 */
	private static final String INSTANCE_LOADING_DONE = "LoadingDone";
	private static final String TAG = LogUtils.makeLogTag(WelcomeActivity.class);
	private static final String TAG_WELCOME_CONTENT_FRAGMENT = "mWelcomeContentFragment";

	/**
	 * Duration in milliseconds of the background and logo TransitionDrawable fades when the intro
	 * animates.
	 */
	private static final int ANIMATION_TIME = 2000;
	/* Service bridge between actual GCM and our server. */
	GoogleCloudMessaging gcm;

	/* Listener */
	public onXmppBackendConnectedListener mOnXmppBackendConnectedListener;

	/* Necessary task mixin instance */
	private final NecessaryTaskMixin mDelegate = new NecessaryTaskMixin();

	// Interface to be implemented by activity/fragments, who all want to
	// listen to the Sync Status whether it is done or not
	public interface onSyncStatusObserverListener {
		void onSyncStatusChanged(boolean isSyncDone);
	}

	// Sync Status Observer for a callback to update fragment
	public onSyncStatusObserverListener mOnSyncStatusObserverListenerCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        //Ion request logging
        Ion.getDefault(getApplicationContext()).configure().setLogging("IONLogs", Log.DEBUG);

		setContentView(R.layout.activity_welcome);
		boolean firstRun = PrefUtils.getPrefFirstRun(this);
		if(firstRun){
			//first run
			firstRun();
			// With GCM available the flag is only set here, and onProceed is not called from this
			// method; without GCM the intro is skipped and the content is shown at once.
			boolean hasGCM = mDelegate.checkForGcm(this,true);
			if (hasGCM) {
				mDelegate.showingAnimation = true;
			} else {
				mDelegate.showingAnimation = false; // setting animation in false before onproceed;
				onProceed();
			}
		}else{
			//not first run
			if (savedInstanceState != null) {
				LogUtils.LOGD(TAG,"savedInstanceState"+savedInstanceState);
				// Restores whether the intro was still animating when the previous instance saved
				// its state.
				mDelegate.showingAnimation = savedInstanceState.getBoolean(INSTANCE_LOADING_DONE);
			}
			onProceed();
		}
		// Runs after the first-run and intro decisions, so the mixin sees the flag already set.
		mDelegate.onCreate(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		mDelegate.onStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mDelegate.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mDelegate.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mDelegate.onStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDelegate.onDestroy(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Once the intro finishes the flag is false, so a recreated activity shows the end state
		// without animating.
		outState.putBoolean(INSTANCE_LOADING_DONE, mDelegate.showingAnimation);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent i) {
		super.onActivityResult(requestCode, resultCode, i);
		LogUtils.LOGD(TAG, "onActivityResult0");
	}
	/**
	 * Runs the welcome animation and afterwards switches the framelayout
	 * content to corresponding fragment
	 */

	@Override
	public final void onProceed() {
		LogUtils.LOGD(TAG, "onProceed"+mDelegate.showingAnimation);

		final FrameLayout mFrameLayoutContent = (FrameLayout) findViewById(R.id.framelayout_welcome_content);
		View mViewRelativeLayout = findViewById(R.id.relativelayout_welcome_view);
		TransitionDrawable mTransitionDrawableBg = (TransitionDrawable) mViewRelativeLayout
				.getBackground();

		// Animating brand logo
		ImageView mImageViewBrandLogo = (ImageView) findViewById(R.id.imageview_welcome_logo);
		TransitionDrawable logo= (TransitionDrawable) mImageViewBrandLogo.getDrawable();

		// transitions run instantly unless the animation should be shown
		if (!mDelegate.showingAnimation) {
			// A zero duration jumps each drawable straight to its second layer.
			mTransitionDrawableBg.startTransition(0);
			logo.startTransition(0);
		} else {
			mTransitionDrawableBg.startTransition(ANIMATION_TIME);
			logo.startTransition(ANIMATION_TIME);
		}


		Animation mAnimationBrandLogoTranslate = AnimationUtils
				.loadAnimation(this, R.anim.translate_scale_brand_logo);
		if (!mDelegate.showingAnimation) {
			// The translate animation still runs with zero length, so onAnimationEnd fires and the
			// content is shown.
			mAnimationBrandLogoTranslate.setDuration(0);
		}
		mImageViewBrandLogo.clearAnimation();
		mImageViewBrandLogo.startAnimation(mAnimationBrandLogoTranslate);
		mAnimationBrandLogoTranslate.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				initFrameLayoutContents();
				Animation mAnimationContentAlpha = AnimationUtils.loadAnimation(WelcomeActivity.this, R.anim.alpha_frame);
				if (!mDelegate.showingAnimation) {
					mAnimationContentAlpha.setDuration(0);
				}
				mFrameLayoutContent.setVisibility(View.VISIBLE);
				mFrameLayoutContent.clearAnimation();
				mFrameLayoutContent.startAnimation(mAnimationContentAlpha);
				// Cleared so that later calls and any saved state skip the intro.
				mDelegate.showingAnimation = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
	}

	@Override
	public void initSyncObserverHandler(){
		mDelegate.initSyncObserverHandler(this);
	}

	@Override
	public void removeSyncStatusObserverHandler(){
		mDelegate.removeSyncObserverHandler(this);
	}

	@Override
	public void onSyncStatusChanged(boolean isSyncDone) {
		if (mOnSyncStatusObserverListenerCallback != null){
			mOnSyncStatusObserverListenerCallback.onSyncStatusChanged(isSyncDone);
		}
		// A sync that is not done asks the service for the presence of synced contacts, but only
		// while the service is bound and the account is online, since xmppConnectionService is
		// used directly.
		if (!isSyncDone) {
			// status 1: account online
			if (mDelegate.xmppConnectionServiceBound
					&& mDelegate.xmppConnectionService.getAccount().getStatus() == Account.STATUS_ONLINE) {
				mDelegate.xmppConnectionService.requestPresenceFromSyncedContacts();
			}
		}
	}

	/**
	 * Background service, xmpp backend connected, user verification, account
	 * sync is done.
	 **/
	private void finishInitialSetup(){
		LogUtils.LOGD(TAG, "finishInitialSetup");
		// Can run more than once per fetch: once for the avatar result, and again after a
		// downloaded image is moved into place.
		if(mOnXmppBackendConnectedListener != null){
			mOnXmppBackendConnectedListener.onXmppUserDataLoaded();
		}
	}

	/**
	 * Backend, db and logged in user avatar fetched.
	 **/
	private UiCallback<Avatar> mAvatarFetchCallback = new UiCallback<Avatar>() {

		@Override
		public void userInputRequried(PendingIntent pi, Avatar avatar) {
			finishInitialSetup();
		}

		@Override
		public void success(final Avatar avatar) {
			// Setup is finished before any image download, so the listener does not wait for it;
			// the image is fetched only when no local profile file exists for the avatar's file
			// name.
			finishInitialSetup();
			File mProfilePic = FileUtils.returnProfileImageFile(avatar.getFilename());
			if(!mProfilePic.exists()) {
				// Downloads into a temporary file first, so only a download that passes the checks
				// below is moved into the profile location.
				final File imageStored = FileUtils.returnTempDownloadFile(WelcomeActivity.this);
				Ion.with(WelcomeActivity.this)
						.load(Config.MediaDownload.returnProfileImageUrl(avatar.getFilename())).write(imageStored)
						.setCallback(new FutureCallback<File>() {
							@Override
							public void onCompleted(Exception e, File result) {
								if(e != null) {
									//to remove the file if failed to download
									imageStored.delete();
								} else {
									Log.d("result in:", result.toString());
									// Files of 1024 bytes or less are treated as not found and
									// deleted; for example, a 900-byte result is discarded and no
									// second finishInitialSetup call is made.
									if(imageStored.length() > 1024){
										FileUtils.moveHqProfileImageTo(imageStored, avatar.getFilename());
										finishInitialSetup();
									} else {
										LogUtils.LOGD(TAG,"404 file present");
										imageStored.delete();
									}

								}
							}
						});
			}

			else{
				LogUtils.LOGD(TAG,"file exist not downloading");
			}
		}

		@Override
		public void error(int errorCode, Avatar object) {
			finishInitialSetup();
		}
	};

	/**
	 * Makes the account-online work below run once per connection; it is set on the first online
	 * update and reset only by disconnectToXmppServer.
	 */
	boolean mFetchingAvatar = false;

	/**
	 * Xmpp backend connected & AccountUpdate called.
	 **/
	private XmppConnectionService.OnAccountUpdate mOnAccountUpdateListener = new XmppConnectionService.OnAccountUpdate() {

		@Override
		public void onAccountUpdate() {
			// Service callbacks are moved to the UI thread, so the flag and the listener are
			// handled there.
			WelcomeActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// status 1: account online
					if (Account.getAccount(getApplicationContext()).getStatus() == Account.STATUS_ONLINE && !mFetchingAvatar) {
						// Set before the callbacks, so repeated online updates while the avatar
						// check is pending do nothing.
						mFetchingAvatar = true;
						LogUtils.LOGD(TAG, "finishInitialSetup  mOnXmppBackendConnectedListener before");
						if(mOnXmppBackendConnectedListener != null){
							LogUtils.LOGD(TAG, "finishInitialSetup  mOnXmppBackendConnectedListener");
							mOnXmppBackendConnectedListener.onXmppBackendConnected(mDelegate.xmppConnectionService);
						}
						LogUtils.LOGD(TAG, "finishInitialSetup  mOnXmppBackendConnectedListener after");
						// Every result of this check reaches finishInitialSetup through
						// mAvatarFetchCallback.
						mDelegate.xmppConnectionService.checkForAvatar(mAvatarFetchCallback);
					}

				}

			});

		}

	};

	/**
	 * Interface for xmpp backend connected
	 **/
	public interface onXmppBackendConnectedListener {
		public void onXmppBackendConnected(XmppConnectionService mXmppConnectionService);

		//to load data after userverfication
		public void onXmppUserDataLoaded();
	}

	/**
	 * Bound to the xmpp service; starts listening for account updates.
	 **/

	@Override
	public void onBackendServiceConnected(){
		LogUtils.LOGD(TAG,"onBackendServiceConnected");
		// Avatar checking starts from the account-update listener once the account reports online,
		// not here.
		mDelegate.xmppConnectionService.setOnAccountListChangedListener(mOnAccountUpdateListener);
		LogUtils.LOGD(TAG, "onBackendServiceConnected, checkForAvatar...");
	}

	/**
	 * Shows the welcome content fragment in the content frame.
	 **/
	private final void initFrameLayoutContents() {
		LogUtils.LOGD(TAG, "showingAnimation"+mDelegate.showingAnimation);
		// Reusing a fragment already registered under the tag keeps its state when onProceed runs
		// again, for example after recreation.
		WelcomeContentFragment mWelcomeContentFragment = (WelcomeContentFragment) getSupportFragmentManager().findFragmentByTag(TAG_WELCOME_CONTENT_FRAGMENT);
		if (mWelcomeContentFragment == null) {
			mWelcomeContentFragment = new WelcomeContentFragment();
		}
		// Adds a fragment in place of the container
		getSupportFragmentManager()
		.beginTransaction()
		.replace(R.id.framelayout_welcome_content,
				mWelcomeContentFragment, TAG_WELCOME_CONTENT_FRAGMENT)
				.commit();
	}

	/**
	 * First time run initialisation/ set up.
	 **/
	private final void firstRun() {
		String mDevImei = null;
		String mAndroidId = null;
		String mUserEmail = null;

		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// The IMEI is stored as returned, with no fallback, unlike the Android ID below.
		mDevImei = tm.getDeviceId();
		mAndroidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		if (mAndroidId == null) {
			// some devices don't have an ANDROID_ID so then we take up a dummy.
			mAndroidId = getString(R.string.dev_id_null);
		}

		AccountManager mAccountManager = (AccountManager) getSystemService(ACCOUNT_SERVICE);
		android.accounts.Account[] mAccountArray = mAccountManager
				.getAccounts();
		// Takes the first device account whose name passes Utils.checkEmail, whatever its account
		// type; with no such account the email becomes an empty string.
		for (int accounts_counter = 0; accounts_counter < mAccountArray.length; accounts_counter++) {
			if (Utils.checkEmail(mAccountArray[accounts_counter].name)) {
				mUserEmail = mAccountArray[accounts_counter].name;
				// setting the email as we got it don't go for another email
				// since multiple accounts
				break;
			}
		}
		//get email and set the first run
		mUserEmail = mUserEmail == null ? "" : mUserEmail; // if its null set it as empty
		// Clearing the flag here means later launches take the non-first-run path in onCreate.
		PrefUtils.setPrefFirstRun(this, false);
		PrefUtils.setPrefUserEmailImeiDeviceId(this, mUserEmail, mDevImei,mAndroidId);
	}

	/**
	 * Connect to backend for login/user registration.
	 **/
	public void connectToXmppServer(){
		// Delegated to the mixin, which owns the service binding that getXmppConnectionService
		// reads.
		mDelegate.connectToBackend(this);
	}

	/**
	 * The xmpp service once connectToXmppServer has bound it, else null.
	 **/
	public XmppConnectionService getXmppConnectionService() {
		return mDelegate.xmppConnectionService;
	}

	/**
	 * Disconnect from backend.
	 **/
	public void disconnectToXmppServer() {
		mDelegate.disconnectToBackendAndDestroyService(this);
		LogUtils.LOGD(TAG,"backend disconnected");
		// Reset so that the next connection runs the backend-connected callback and the avatar
		// check again.
		mFetchingAvatar = false;

	}

}
