/*
 * Hosts one sidebar screen per launch, chosen by an int extra: notifications, MTF chats, profile
 * setup, a tutorial settings screen or about us. Lifecycle and sync events are forwarded to a
 * LocationNecessaryTaskMixin that holds the XMPP connection service. Profile setup follows a
 * chain: the fragment calls onProfileSetup, which sends the nickname over Volley and XMPP,
 * publishes the avatar, saves a scaled copy through SaveScaledImageAsyncTask, uploads it with Ion
 * in returnImageFile and finally finishes through proceedFurther. The isUploadDone flag is shared
 * across these callbacks and gates finishing.
 */
package in.quasafen.ui.extras;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import in.quasafen.LocationNecessaryTaskMixin;
import in.quasafen.NecessaryTaskActivity;
import in.quasafen.Config;
import in.quasafen.R;
import in.quasafen.conversations.entities.Account;
import in.quasafen.conversations.entities.QuasafenContact;
import in.quasafen.conversations.persistance.FileBackend;
import in.quasafen.conversations.xmpp.OnIqPacketReceived;
import in.quasafen.conversations.xmpp.pep.Avatar;
import in.quasafen.conversations.xmpp.stanzas.IqPacket;
import in.quasafen.filemanager.utils.FileUtils;
import com.koushikdutta.ion.Ion;
import in.quasafen.push.VolleyServiceSocket;
import in.quasafen.push.VolleyServiceSocketFactory;
import in.quasafen.task.SaveScaledImageAsyncTask;
import in.quasafen.ui.UiCallback;
import in.quasafen.ui.chat.ChatsActivity;
import in.quasafen.ui.chat.RecentFragment;
import in.quasafen.ui.welcome.SetupProfileFragment;
import in.quasafen.utils.CroutonUtils;
import in.quasafen.utils.LogUtils;
import in.quasafen.utils.PrefUtils;
import in.quasafen.utils.QuasafenUtils;
import in.quasafen.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;

/**
 * Hosts the sidebar screens: notifications, MTF chats, profile setup,
 * settings and about us.
 */
public class SidebarActionsActivity extends ActionBarActivity implements
		NecessaryTaskActivity, SetupProfileFragment.onProfileSetupListener,
		SaveScaledImageAsyncTask.SaveScaledImageAsyncTaskCallback {

	private static final String TAG = LogUtils.makeLogTag(SidebarActionsActivity.class);
	public static final int TYPE_MY_NOTIFICATIONS = 1;
	public static final int TYPE_SOULMATE_NOTIFICATIONS = 2;
	public static final int TYPE_SOULMATE_MTF_CHATS = 3;
	public static final int TYPE_MY_PROFILE_SETUP = 4;
	public static final int TYPE_SETTINGS = 5;
	public static final int TYPE_ABOUT_US = 6;
	/**
	 * Int extra naming the screen to show; one of the TYPE_ constants, with a missing extra read
	 * as 0.
	 */
	public static final String INTENT_FRAGMENT_TYPE = "fragment_type";
	/**
	 * Receives sync status changes when set.
	 */
	ChatsActivity.onSyncStatusObserverListener mOnSyncStatusObserverListenerCallbackNotifications;
	int fragmentType;
	/**
	 * Set true by whichever upload callback ends the profile flow; proceedFurther finishes only
	 * while it is true.
	 */
	boolean isUploadDone;
	SetupProfileFragment.DefaultImageCallback mDefaultImageCallback;
	SaveScaledImageAsyncTask mSaveScaledImageAsyncTask;
	/**
	 * Uri string of the avatar already on the account, filled by loadProfileImage and compared in
	 * onProfileSetup to skip re-publishing an unchanged avatar.
	 */
	String avatarUri;
	private final LocationNecessaryTaskMixin mDelegate = new LocationNecessaryTaskMixin();
	boolean error = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Ion.getDefault(getApplicationContext()).configure()
				.setLogging("IONLogs", Log.DEBUG);

		fragmentType = getIntent().getIntExtra(INTENT_FRAGMENT_TYPE, 0);

		setContentView(R.layout.activity_sidebar_actions);

		final ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayShowHomeEnabled(false);

			// Setting backgorund color
			ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(
					R.color.background_tab_normal)));
		}

		// The mixin is driven through every lifecycle callback below so it can manage its own
		// binding in step with the activity.
		mDelegate.onCreate(this);

		// inject the requested fragment into this activity
		switch (fragmentType) {
		case TYPE_SOULMATE_NOTIFICATIONS:
			loadNotificationsFragment(false);
			break;
		// A missing extra (0) falls through to my notifications with the offline-only flag;
		// unknown values load no fragment.
		case 0:
		case TYPE_MY_NOTIFICATIONS:
			loadNotificationsFragment(true);
			break;
		case TYPE_SOULMATE_MTF_CHATS:
			loadMtfChats();
			break;
		case TYPE_MY_PROFILE_SETUP:
			// Reset before the screen loads so a stale true cannot finish the activity early.
			isUploadDone = false;
			loadMyProfile();
			break;
		case TYPE_SETTINGS:
			isUploadDone = false;
			loadSettings();
			break;
		case TYPE_ABOUT_US:
			isUploadDone = false;
			loadAboutus();
			break;
		default:
			break;
		}

	}

	private void loadMyProfile() {
		getSupportActionBar().setTitle("My Profile");
		SetupProfileFragment setupProfileFragment = new SetupProfileFragment();
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.activity_sidebar_actions_content_frame,
						setupProfileFragment).commit();
	}

	private void loadSettings() {
		getSupportActionBar().setTitle("Tutorial");
		SettingsFragment settingsFragment = SettingsFragment.newInstance();
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.activity_sidebar_actions_content_frame,
						settingsFragment).commit();
	}

	private void loadAboutus() {
		getSupportActionBar().setTitle("About Us");
		AboutUsFragment aboutusFragment = AboutUsFragment.newInstance();
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.activity_sidebar_actions_content_frame,
						aboutusFragment).commit();
	}

	private void loadMtfChats() {
		getSupportActionBar().setTitle("Soulmate's MTF Conversation");
		RecentFragment mFragment = RecentFragment.newInstance(true);
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.activity_sidebar_actions_content_frame, mFragment)
				.commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;
		switch (menuItem.getItemId()) {
		// Up navigation returns to ChatsActivity, clearing activities above it, and closes this
		// one.
		case android.R.id.home:
			Intent homeIntent = new Intent(this, ChatsActivity.class);
			homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(homeIntent);
			finish();
			handled = true;
			break;

		default:
			handled = super.onOptionsItemSelected(menuItem);
		}
		return handled;
	}

	public void loadNotificationsFragment(boolean _isOfflineOnly) {
		getSupportActionBar().setTitle("Notifications");
		NotificationsFragment mFragment = NotificationsFragment.newInstance(_isOfflineOnly);
		getSupportFragmentManager()
		.beginTransaction()
		.replace(R.id.activity_sidebar_actions_content_frame, mFragment)
		.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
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

	/**
	 * Invoked just before the Activity destroys itself.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		mDelegate.onDestroy(this);

		if (mSaveScaledImageAsyncTask != null) {
			mSaveScaledImageAsyncTask.setRunning(false);
			mSaveScaledImageAsyncTask = null;
		}

	}

	@Override
	public void onProceed() {
	}

	@Override
	public void initSyncObserverHandler() {

		LogUtils.LOGD(TAG, "initSyncObserverHandler");

		mDelegate.initSyncObserverHandler(this);

	}

	@Override
	public void removeSyncStatusObserverHandler() {

		mDelegate.removeSyncObserverHandler(this);
	}

	@Override
	public void onSyncStatusChanged(boolean _isSynced) {
		if (mOnSyncStatusObserverListenerCallbackNotifications != null) {

			mOnSyncStatusObserverListenerCallbackNotifications
					.onSyncStatusChanged(_isSynced);

		}

		// When the connection service is bound, the sync has not completed and the account is
		// online, presence is requested from the synced contacts.
		if (!_isSynced && mDelegate.xmppConnectionServiceBound) {
			/*
			 * while online, ask the synced contacts for their presence
			 */
			if (mDelegate.xmppConnectionService.getAccount().getStatus() == Account.STATUS_ONLINE) {
				mDelegate.xmppConnectionService.requestPresenceFromSyncedContacts();

			}

		}

	}




	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		LogUtils.LOGD(TAG, "onActivityResult0");




	}

	@Override
	public void onBackPressed() {
		// Back behaves like Up: it restarts ChatsActivity with CLEAR_TOP instead of returning to
		// whatever screen came before.
		Intent homeIntent = new Intent(this, ChatsActivity.class);
		homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(homeIntent);
		finish();
	}

	@Override
	public void onBackendServiceConnected() {
		LogUtils.LOGD(TAG, "Backend Service is connected");
	}

	@Override
	public void onProfileSetup(final String nickname, final Uri avatar, final int w,
			final int h) {
		// Called by the profile fragment with the chosen nickname, avatar Uri and image size. The
		// nickname is stored locally, sent to the backend over Volley and published over XMPP; the
		// avatar is then removed, published or left as is, and each path ends in proceedFurther.
		LogUtils.LOGD(TAG, "bitmap width:" + w + "height:" + h);
		CroutonUtils.showCrouton(this, CroutonUtils.CROUTON_INITIALIZING);
		findViewById(R.id.fragment_setup_profile_progress_bar).setVisibility(
				View.VISIBLE);

		PrefUtils.setPrefUserScreenName(this, nickname);
		VolleyServiceSocket volleyServiceSocket = VolleyServiceSocketFactory
				.create(this, new Response.Listener<Object>() {

					@Override
					public void onResponse(Object response) {
						String responseStr = response.toString();
						LogUtils.LOGD(TAG, responseStr);

						// Each result code only logs; nickname failures do not stop the avatar
						// steps below.
						int responseCode = Utils.checkResponseString(responseStr);

						switch (responseCode) {
						case QuasafenUtils.INT_SUCCESS:
							// set sucessful
							LogUtils.LOGD(TAG, "success for nickname");
							break;
						case QuasafenUtils.INT_FAILURE:
							// failure
							LogUtils.LOGD(TAG, "failure for nickname");
							break;
						case QuasafenUtils.INT_ERROR:
							// error
							LogUtils.LOGD(TAG, "error for nickname");
							break;
						case QuasafenUtils.INT_OTHER_ERROR:
							LogUtils.LOGD(TAG, "failure for nickname");
							break;
						default:
							// Unknown error
							break;
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtils.LOGD(TAG,
								"error for nickname in error" + error.toString());
					}
				}, 10);
		volleyServiceSocket.sendNicknameRequest(nickname);
		volleyServiceSocket.processVolleyServiceRequest();

		Account account = Account.getAccount(getApplicationContext());

		// mDelegate.xmppConnectionService must be non-null here; it is used without checking the
		// binding. A null nickname is published as "QuasafenUser".
		mDelegate.xmppConnectionService.sendIqPacket(mDelegate.xmppConnectionService
				.getIqGenerator().publishNickname(
						nickname == null ? "QuasafenUser"
								: nickname), null);
		LogUtils.LOGD(TAG, "publishAvatar.");
		LogUtils.LOGD(TAG, "publishAvatar. image uri" + avatar);
		LogUtils.LOGD(TAG, "publishAvatar uri ." + avatarUri);

		// Upload image
		if (avatar == null) {
			mDelegate.xmppConnectionService.sendIqPacket(mDelegate.xmppConnectionService
					.getIqGenerator().removeAvatar(), new OnIqPacketReceived() {

				@Override
				public void onIqPacketReceived(Account account, IqPacket packet) {

					account.setAccountAvatar(SidebarActionsActivity.this
							.getApplicationContext(), null);
					isUploadDone = true;
					proceedFurther();
				}
			});
		}
		// A new avatar is published only when its Uri differs from the one loaded from the
		// account; an unchanged avatar goes straight to the else branch.
		if (avatar != null && !avatar.toString().equalsIgnoreCase(avatarUri)) {

			mDelegate.xmppConnectionService.publishAvatar(account, avatar, w, h,
					new UiCallback<Avatar>() {

						@Override
						public void userInputRequried(PendingIntent pi,
								Avatar avatar) {
							LogUtils.LOGD(TAG, "avatar userinputrequired");
							// Both userInputRequried and error end the flow without uploading the
							// scaled image.
							isUploadDone = true;
							proceedFurther();
						}

						@Override
						public void success(Avatar published) {

							LogUtils.LOGD(TAG, "avatar success");
							// On success the chain continues rather than finishing: the image is
							// scaled into the profile file named after the published avatar, and
							// returnImageFile picks it up.
							runSaveScaledImageTask(avatar,
									FileUtils.returnProfileImageFile(published.getFilename()), w, h);
							Log.d("result", "2");
						}

						@Override
						public void error(int errorCode, Avatar avatar) {
							LogUtils.LOGD(TAG, "avatar error" + errorCode);

							isUploadDone = true;
							proceedFurther();
						}
					});
		} else {
			// Proceed further
			isUploadDone = true;
			proceedFurther();
		}
		LogUtils.LOGD(TAG, "publishAvatar.asa");

	}

	/**
	 * Finishes only when an upload callback has set the flag, then clears it so a second callback
	 * only logs.
	 */
	private final void proceedFurther() {
		if (isUploadDone) {
			finish();
			isUploadDone = false;
		} else {
			LogUtils.LOGD(TAG, "isUploadDone" + isUploadDone);
		}
	}

	@Override
	public void onProfileImageViewCreated(SetupProfileFragment.DefaultImageCallback _callback) {
		mDefaultImageCallback = _callback;
		LogUtils.LOGD(TAG, "onProfileImageViewCreated");

		loadProfileImage();

	}

	/**
	 * Three cases feed the fragment. With an avatar but no local profile file, avatarUri points at
	 * the FileBackend avatar path and a generated 384 pixel profile image is supplied. With the
	 * local file present, only its high-quality path is passed. With no avatar, the generated
	 * image is passed with an empty Uri.
	 */
	private void loadProfileImage() {
		LogUtils.LOGD(TAG, "loadProfileImage");
		Account account = Account.getAccount(this);
		if (account.getAvatar() != null) {

			if (!FileUtils.returnProfileImageFile(account.getAvatar()).exists()) {
				avatarUri = "file://"
						+ FileBackend.getAvatarPath(getApplicationContext(),
								account.getAvatar());
				if (mDefaultImageCallback != null) {

					mDefaultImageCallback.loadPreviousImage(QuasafenContact
							.getProfileImage(account
									.getAccountNickname(SidebarActionsActivity.this),
									account.getAvatar(),
									384,
									SidebarActionsActivity.this), avatarUri);

				}

			} else {
				avatarUri = FileUtils.getHqProfileImagePath(account.getAvatar());
				if (mDefaultImageCallback != null) {

					mDefaultImageCallback.loadPreviousImage(null, avatarUri);
				}

			}
		} else {
			if (mDefaultImageCallback != null) {
				mDefaultImageCallback.loadPreviousImage(
						QuasafenContact.getProfileImage(account
								.getAccountNickname(SidebarActionsActivity.this),
								account.getAvatar(),
								384,
								SidebarActionsActivity.this), "");

			}
		}

	}

	private void runSaveScaledImageTask(Uri _imageUri, File _file, int w, int h) {
		LogUtils.LOGD(TAG, "mSaveScaledImageAsyncTask" + _imageUri);

		// Any earlier scaling task is flagged to stop and released before the new one starts.
		if (mSaveScaledImageAsyncTask != null) {
			mSaveScaledImageAsyncTask.setRunning(false);
			mSaveScaledImageAsyncTask = null;
		}
		mSaveScaledImageAsyncTask = new SaveScaledImageAsyncTask(this, this, w,
				h, _file);
		mSaveScaledImageAsyncTask.execute(_imageUri);
	}

	@Override
	public void returnImageFile(File _file) {
		final com.koushikdutta.async.future.FutureCallback<File> callback;
		final File tempFile = FileUtils.returnTempDownloadFile(this);
		callback = new com.koushikdutta.async.future.FutureCallback<File>() {
			@Override
			public void onCompleted(final Exception e, final File result) {
				if (e != null) {
					Toast.makeText(SidebarActionsActivity.this,
							"Error uploading file", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(SidebarActionsActivity.this,
							"File upload complete", Toast.LENGTH_LONG).show();
				}
	            LogUtils.LOGD(TAG, "tempfile:" + tempFile.toString() + "delete" + tempFile.delete());
				isUploadDone = true;
				proceedFurther();
			}
		};

		Ion.with(this)
				.load(Config.APP_UPLOAD_URL + "/user/uploadprofileimage")
				.setMultipartFile("gugloofile", _file)
				.write(tempFile)
				.setCallback(callback);
	}

	// DISCONNECTED CONNECTION
	public void disconnectToXmppServer() {

		// Tears down the backend connection and the service through the mixin.
		mDelegate.disconnectToBackendAndDestroyService(this);
		LogUtils.LOGD(TAG, "backend disconnected");
	}

}
