/*
 * Runs a five-page register-or-login flow inside a swipe-limited ViewPager, where each page
 * fragment reports back through the listener interfaces implemented here and this fragment decides
 * when the next page becomes reachable. The adapter's count is mPageCount, so a page exists only
 * once the step before it succeeds. Choosing register or login opens the number page, and
 * submitting a number starts UserRegistrationService and opens the code page. A verified code
 * stores the credentials and binds XMPP, the backend connection opens the terms page, and
 * accepting them opens profile setup. Profile setup publishes nickname and avatar and requests a
 * sync, and proceedFurther shows the closing dialog only once both the sync and upload flags are
 * set. The host must be a WelcomeActivity, since the fragment casts to it for XMPP binding, sync
 * observation and listener registration.
 */
package in.quasafen.ui.welcome;

import android.accounts.Account;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;

import in.quasafen.Config;
import in.quasafen.R;
import in.quasafen.conversations.entities.QuasafenContact;
import in.quasafen.conversations.persistance.FileBackend;
import in.quasafen.conversations.services.XmppConnectionService;
import in.quasafen.conversations.xmpp.pep.Avatar;
import in.quasafen.filemanager.utils.FileUtils;
import com.koushikdutta.ion.Ion;
import in.quasafen.push.VolleyServiceSocket;
import in.quasafen.push.VolleyServiceSocketFactory;
import in.quasafen.service.UserRegistrationService;
import in.quasafen.service.VerifyCodeResendService;
import in.quasafen.sync.contacts.SyncHelper;
import in.quasafen.task.SaveScaledImageAsyncTask;
import in.quasafen.ui.UiCallback;
import in.quasafen.ui.chat.ChatsActivity;
import in.quasafen.ui.widget.CircularImageView;
import in.quasafen.ui.widget.CustomDialogView;
import in.quasafen.ui.widget.CustomSwipeViewPager;
import in.quasafen.utils.AccountUtils;
import in.quasafen.utils.CroutonUtils;
import in.quasafen.utils.LogUtils;
import in.quasafen.utils.NetworkUtils;
import in.quasafen.utils.PrefUtils;
import in.quasafen.utils.QuasafenUtils;
import in.quasafen.utils.UserProfileUtils;
import in.quasafen.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.util.List;

/**
 * Each implemented interface is the channel back from one page, the activity or the image task.
 * All flow state (phone number, jabber id, verify code, gender, auth type) lives in this fragment
 * and is saved in onSaveInstanceState, so a recreated fragment resumes on the same page with the
 * same data.
 */
@SuppressWarnings("unused")
public class WelcomeContentFragment extends Fragment implements RegisterLoginFragment.onRegisterLoginActionListener, SmsNumberFragment.onSmsNumberProvidedListener, SmsCodeVerifyFragment.onSmsCodeVerificationListener, TermsAndConditionsFragment.onTermsAcceptedListener, SetupProfileFragment.onProfileSetupListener, WelcomeActivity.onSyncStatusObserverListener, WelcomeActivity.onXmppBackendConnectedListener, SaveScaledImageAsyncTask.SaveScaledImageAsyncTaskCallback {

	private static final String TAG = WelcomeContentFragment.class.getSimpleName();
	/**
	 * Bundle keys: each value is written in onSaveInstanceState and read back in onViewCreated
	 * when a saved state is present.
	 */
	private static final String 	INSTANCE_SAVED_PAGE = "SavedPage",
									INSTANCE_SAVED_GENDER = "SavedGender",
									INSTANCE_REGISTER_OR_AUTH = "reg_auth_code",
									INSTANCE_SAVED_VERIFY_CODE = "verify_code",
									INSTANCE_SAVED_JABBER_ID = "jabber_id",
									INSTANCE_SAVED_PHONE_NUMBER = "phoneNumber";
	/**
	 * Page indices in the order getItem builds the pages. Range checks depend on this order:
	 * position <= PAGE_SMS_NUMBER_FRAGMENT covers pages 0 and 1, and a saved page >=
	 * PAGE_TERMS_AND_CONDITIONS_FRAGMENT covers pages 3 and 4.
	 */
	private static final int PAGE_REGISTER_LOGIN_FRAGMENT = 0,
							 PAGE_SMS_NUMBER_FRAGMENT = 1,
							 PAGE_SMS_CODE_VERIFY_FRAGMENT = 2,
							 PAGE_TERMS_AND_CONDITIONS_FRAGMENT = 3,
							 PAGE_SETUP_PROFILE_FRAGMENT = 4;

	//TAGS for volley
	private static final String TAG_VOLLEY_VERIFY = "volley_verify_user";

    /**
     * URI string of the account's existing avatar as set by loadProfileImage, or "" when the
     * account has none. onProfileSetup compares the chosen image with it, ignoring case, so an
     * unchanged avatar is not published again.
     */
    String avatarUri;
    // 1 = male, 2 = female, 3 = not set
    private int mUserGender = UserProfileUtils.GENDER_NOT_DEFINED;
	// 1 = register, 2 = authorise
	private int regOrAuth;
	/**
	 * mJabberId and mVerifyCode come from the registration or resend broadcast and are cleared
	 * before each new request. mPhoneNumber is the entered number with "91" in front, used as the
	 * account name and stored in prefs.
	 */
	private String 	mPhoneNumber,
					mJabberId,
					mVerifyCode;
	private CustomSwipeViewPager mCustomSwipeViewPager;
	private CircularImageView mProfileImageView;
	/**
	 * Number of pages the adapter exposes. Starting at 1 means only the first page is reachable;
	 * forward steps add one page, and swiping back trims the count in onPageSelected.
	 */
	private int mPageCount = 1;
	private PagerAdapter mPagerAdapter;
	/**
	 * Both receivers are non-null only while registered. The unregister helpers rely on this so
	 * repeated calls do nothing.
	 */
	BroadcastReceiver mUserRegistrationServiceReceiver;
	BroadcastReceiver mVerifyCodeResendServiceReceiver;
    private Button mPreviewImage;
	/**
	 * Taken from onXmppBackendConnected, or fetched from the activity in onProfileSetup when the
	 * fragment was recreated.
	 */
	private XmppConnectionService mXmppConnectionService;
	/**
	 * Set by onXmppUserDataLoaded. loadProfileImage needs both this flag and
	 * mDefaultImageCallback, and both of their callbacks call it, so whichever arrives second
	 * performs the load.
	 */
	private boolean mXmppBackendConnected = false;
	SetupProfileFragment.DefaultImageCallback mDefaultImageCallback;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.view_customswipeviewpager, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mCustomSwipeViewPager = (CustomSwipeViewPager) view.findViewById(R.id.view_customswipeviewpager);
		mCustomSwipeViewPager.setCustomSwipeSettings(true);
		// Pages live in the child FragmentManager, which is why onActivityResult forwards results
		// to them by hand.
		mPagerAdapter = new WelcomeSlidePagerAdapter(getChildFragmentManager());
		mCustomSwipeViewPager.setAdapter(mPagerAdapter);

		mCustomSwipeViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			@Override
			public void onPageSelected(int position) {
				LogUtils.LOGD(TAG, "onpageselected" + position);
				// Swiping back drops the pages ahead, so they must be earned again. Example: with
				// count 3 (pages 0 to 2), selecting page 1 sets the count to 2 and removes the
				// code page.
				if (position < (mPageCount-1)) {
					mPageCount = position + 1;
					mPagerAdapter.notifyDataSetChanged();
				}
				// On the first two pages no registration or resend answer is awaited, so both
				// receivers are dropped and a late broadcast cannot act on a step the user left.
				if (position <=PAGE_SMS_NUMBER_FRAGMENT) {
					unRegisterUserServiceReceiver();
					unRegisterVerifyCodeResendServiceReceiver();
				}
			}
			@Override
			public void onPageScrollStateChanged(int state) {
				// Hides the soft keyboard each time a swipe settles, so a field's keyboard does
				// not stay open over the next page.
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mCustomSwipeViewPager.getWindowToken(), 0);
				}
			}
		});

		if (savedInstanceState!=null) {
			int pageNumber = savedInstanceState.getInt(INSTANCE_SAVED_PAGE);
			LogUtils.LOGD(TAG, "savedInstanceStatetrue" + pageNumber);
			// The saved page becomes the last exposed one; e.g. saved page 2 gives count 3. The
			// adapter is notified before setCurrentItem, since with the old count of 1 the pager
			// could not move to that page.
			mPageCount = pageNumber + 1;
			mPagerAdapter.notifyDataSetChanged();
			mCustomSwipeViewPager.setCurrentItem(pageNumber);
			mJabberId = savedInstanceState.getString(INSTANCE_SAVED_JABBER_ID);
			mVerifyCode = savedInstanceState.getString(INSTANCE_SAVED_VERIFY_CODE);
			mPhoneNumber = savedInstanceState.getString(INSTANCE_SAVED_PHONE_NUMBER);
			mUserGender = savedInstanceState.getInt(INSTANCE_SAVED_GENDER);
			regOrAuth = savedInstanceState.getInt(INSTANCE_REGISTER_OR_AUTH);
			// Past the code page the xmpp service was bound by the activity that is gone: bind it
			// again for this one, which onProfileSetup takes it from.
			if (pageNumber >= PAGE_TERMS_AND_CONDITIONS_FRAGMENT) {
				((WelcomeActivity) getActivity()).connectToXmppServer();
			}
		} else {
			LogUtils.LOGD(TAG, "savedInstanceStatenottrue");
		}
	}

	/**
	 * Nulls the field after unregistering, so calls from page changes, resend and onDetach never
	 * unregister the same receiver twice.
	 */
	private void unRegisterUserServiceReceiver() {
		if (mUserRegistrationServiceReceiver != null) {
			getActivity().unregisterReceiver(mUserRegistrationServiceReceiver);
			mUserRegistrationServiceReceiver = null;
			LogUtils.LOGD(TAG, "unRegisterUserServiceReceiver()");
		}
	}

	private void unRegisterVerifyCodeResendServiceReceiver() {
		if (mVerifyCodeResendServiceReceiver != null) {
			getActivity().unregisterReceiver(mVerifyCodeResendServiceReceiver);
			mVerifyCodeResendServiceReceiver = null;
			LogUtils.LOGD(TAG, "unRegisterVerifyCodeResendServiceReceiver()");
		}
	}

	@Override
	public void onRegisterGenderSelected(int genderType) {
		LogUtils.LOGD(TAG, "onRegisterGenderSelected");
        regOrAuth = UserRegistrationService.AUTH_TYPE_REGISTRATION;
		mPageCount++;
		mPagerAdapter.notifyDataSetChanged();
		mCustomSwipeViewPager.setCurrentItem(PAGE_SMS_NUMBER_FRAGMENT, true);
		mUserGender = genderType;
	}

	@Override
	public void onLoginProceedSelected() {
        regOrAuth = UserRegistrationService.AUTH_TYPE_LOGIN;
		LogUtils.LOGD(TAG, "onLoginProceedSelected");
		mPageCount++;
		mPagerAdapter.notifyDataSetChanged();
		mCustomSwipeViewPager.setCurrentItem(PAGE_SMS_NUMBER_FRAGMENT, true);
		mUserGender = UserProfileUtils.GENDER_NOT_DEFINED;
	}

	@Override
	public void onSmsNumberProvided(String phoneNumber) {
		LogUtils.LOGD(TAG, "onSmsNumberProvided");
		// The count grows before setCurrentItem so the code page exists when the pager moves. The
		// service gets the number as typed, while mPhoneNumber keeps the prefixed form.
		mPageCount++;
		mPagerAdapter.notifyDataSetChanged();
		initUserRegistrationService(phoneNumber);
		mCustomSwipeViewPager.setCurrentItem(PAGE_SMS_CODE_VERIFY_FRAGMENT, true);
		mPhoneNumber = "91" + phoneNumber;
	}

	//send code to server here
	@Override
	public void onSmsCodeVerify(final Button verifyCodeButton) {
		LogUtils.LOGD(TAG, "onSmsCodeVerify");
		VolleyServiceSocket mVolleyServiceSocket = VolleyServiceSocketFactory.create(getActivity(), new Response.Listener<Object>() {
			@Override
			public void onResponse(Object response) {
				String responseString = response.toString();
				LogUtils.LOGD(TAG, responseString);
				int responseInt = Utils.checkResponseString(responseString);
				switch (responseInt) {
					case QuasafenUtils.INT_SUCCESS:
						// Element 0 of the array returned for the "success#|#" marker is treated
						// as the account password.
						String archievedPassword[] = Utils.returnResponseStringArray(responseString, "success#|#");
						LogUtils.LOGD(TAG, "jabber password received");
						// Credentials are saved before connectToXmpp starts binding the backend
						// and creating the device account.
						PrefUtils.setPrefUserAccountData(getActivity(), mJabberId, archievedPassword[0], mPhoneNumber, mUserGender);
						connectToXmpp();
						verifyCodeButton.setText(R.string.connecting);
						break;
					case QuasafenUtils.INT_FAILURE:
					case QuasafenUtils.INT_ERROR:
					case QuasafenUtils.INT_OTHER_ERROR:
						CroutonUtils.showCrouton(getActivity(), CroutonUtils.CROUTON_CUSTOM_CODE_RESEND);
						verifyCodeButton.setText(R.string.submit_code);
						verifyCodeButton.setEnabled(true);
						break;
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				CroutonUtils.showCrouton(getActivity(), CroutonUtils.CROUTON_CUSTOM_CODE_RESEND);
				verifyCodeButton.setText(R.string.submit_code);
				verifyCodeButton.setEnabled(true);
			}
		}, TAG_VOLLEY_VERIFY);
		mVolleyServiceSocket.verifyCode(mJabberId, mVerifyCode);
		mVolleyServiceSocket.processVolleyServiceRequest();
	}

	@Override
	public void onFragmentVisibleUnbindXmppConnection() {
		((WelcomeActivity) getActivity()).mOnXmppBackendConnectedListener = this;
		((WelcomeActivity) getActivity()).disconnectToXmppServer();
	}

	/**
	 * The listener is set before connecting so the connected callback reaches this fragment. Any
	 * existing app accounts are replaced by one named by mPhoneNumber, which is made active, and a
	 * manual sync is requested with the activity observing its status.
	 */
	private void connectToXmpp() {
		((WelcomeActivity) getActivity()).mOnXmppBackendConnectedListener = this;
		((WelcomeActivity) getActivity()).connectToXmppServer();
		LogUtils.LOGD(TAG, "settingJabberID" + mJabberId);
		AccountUtils.removeAllQuasafenAccounts(getActivity());
		AccountUtils.addQuasafenAccount(getActivity(), mPhoneNumber);
		AccountUtils.setActiveAccount(getActivity(), mPhoneNumber);
		Account account = AccountUtils.getActiveAccount(getActivity());
		((WelcomeActivity) getActivity()).initSyncObserverHandler();
        LogUtils.LOGD(TAG, "Requesting manual data refresh.");
        SyncHelper.requestManualSync(account);
    }

	@Override
	public void onCodeResend() {
		LogUtils.LOGD(TAG, "onCodeResend");
		unRegisterUserServiceReceiver();
		if (mJabberId != null) {
			initVerifyCodeResendService();
		} else {
			CroutonUtils.showCrouton(getActivity(), CroutonUtils.CROUTON_RESEND_ERROR);
			mCustomSwipeViewPager.setCurrentItem(PAGE_SMS_NUMBER_FRAGMENT, true);
		}
	}

	@Override
	public String getVerifyCode() {
		return mVerifyCode;
	}

	@Override
	public void onTermsAccepted() {
		LogUtils.LOGD(TAG, "onTermsAccepted");
		mPageCount++;
		mPagerAdapter.notifyDataSetChanged();
		mCustomSwipeViewPager.setCurrentItem(PAGE_SETUP_PROFILE_FRAGMENT, true);
	}

	@Override
	public void onProfileSetup(String screenName, final Uri imageUri, final int bitmapWidth, final int bitmapHeight) {
		LogUtils.LOGD(TAG, "bitmap width:"+bitmapWidth+"height:"+bitmapHeight);
		CroutonUtils.showCrouton(getActivity(), CroutonUtils.CROUTON_INITIALIZING);
		mCustomSwipeViewPager.setPagingEnabled(false);
		getView().findViewById(R.id.view_viewpager_progress_bar).setVisibility(View.VISIBLE);
		PrefUtils.setPrefUserScreenName(getActivity(), screenName);
		// The sync requested below is waited for, not the one that ended before this page.
		isSyncDone = false;

			VolleyServiceSocket volleyServiceSocket = VolleyServiceSocketFactory.create(getActivity(), new Response.Listener<Object>() {
				@Override
				public void onResponse(Object response) {
					String responseString = response.toString();
					LogUtils.LOGD(TAG, responseString);
					int responseInt = Utils.checkResponseString(responseString);
					switch (responseInt) {
						case QuasafenUtils.INT_SUCCESS:
							LogUtils.LOGD(TAG, "success for nickname");
							break;
						case QuasafenUtils.INT_FAILURE:
						case QuasafenUtils.INT_OTHER_ERROR:
							LogUtils.LOGD(TAG, "failure for nickname");
							break;
						case QuasafenUtils.INT_ERROR:
							LogUtils.LOGD(TAG, "error for nickname");
							break;
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					LogUtils.LOGD(TAG, "error for nickname in error"+error.toString());
				}
			}, 10);
			volleyServiceSocket.sendNicknameRequest(screenName);
			volleyServiceSocket.processVolleyServiceRequest();


		final in.quasafen.conversations.entities.Account account = in.quasafen.conversations.entities.Account.getAccount(getActivity().getApplicationContext());
		if (mXmppConnectionService == null) {
			// recreated on this page (rotation, say): the service this activity bound again
			mXmppConnectionService = ((WelcomeActivity) getActivity()).getXmppConnectionService();
		}
		mXmppConnectionService.sendIqPacket(mXmppConnectionService.getIqGenerator().publishNickname((screenName == null ? "QuasafenUser" : screenName)), null);
		LogUtils.LOGD(TAG, "publishAvatar.");
			//published nick
		LogUtils.LOGD(TAG,"publishAvatar. image uri");
		LogUtils.LOGD(TAG,"publishAvatar uri ."+avatarUri);

		// Example: if the user kept the loaded avatar, its URI equals avatarUri, nothing is
		// published and the upload flag is set at once. If avatarUri is "", any chosen image is
		// published.
		if (imageUri != null && !imageUri.toString().equalsIgnoreCase(avatarUri)) {

			//publish image
			mXmppConnectionService.publishAvatar(account, imageUri, bitmapWidth, bitmapHeight, new UiCallback<Avatar>() {
				@Override
				public void success(Avatar object) {
					LogUtils.LOGD(TAG, "avatar success");
					// The upload flag is not set on this path; only returnImageFile's completion
					// sets it after the scaled image is uploaded.
					runSaveScaledImageTask(imageUri, FileUtils.returnProfileImageFile(object.getFilename()), bitmapWidth, bitmapHeight);
					Log.d("result","2");
			}

			@Override
			public void error(int errorCode, Avatar object) {
				LogUtils.LOGD(TAG, "avatar error" + errorCode);
				// Error and user-input outcomes count as upload done, so setup still finishes
				// without an avatar.
				isUploadDone=true;
				proceedFurther();
			}

			@Override
			public void userInputRequried(PendingIntent pi, Avatar object) {
				LogUtils.LOGD(TAG, "avatar userinputrequired");
				isUploadDone=true;
				proceedFurther();
			}
		});

		} else {
			isUploadDone=true;
			proceedFurther();
		}
		LogUtils.LOGD(TAG, "publishAvatar.asa");
		// The sync is requested after the avatar step has started. Any proceedFurther call made
		// before the sync reports still waits, because isSyncDone was reset at the top.
		Account activeAccount = AccountUtils.getActiveAccount(getActivity());
		((WelcomeActivity) getActivity()).initSyncObserverHandler();
		LogUtils.LOGD(TAG, "Requesting manual data refresh.");
		SyncHelper.requestManualSync(activeAccount);
	}

	/**
	 * The two gates of proceedFurther. After showing the dialog it clears isUploadDone, so a later
	 * sync status report alone does not open a second dialog.
	 */
	private boolean isSyncDone,isUploadDone;

    @Override
    public void onProfileImageViewCreated(SetupProfileFragment.DefaultImageCallback defaultImageCallback) {
        mDefaultImageCallback = defaultImageCallback;
        LogUtils.LOGD(TAG, "onProfileImageViewCreated");
        loadProfileImage();
    }

	@Override
	public void onSyncStatusChanged(boolean isSyncing) {
		isSyncDone = !isSyncing;
        LogUtils.LOGD(TAG, "proceed further called from onSyncStatusChanged"+!isSyncing);
		((WelcomeActivity) getActivity()).removeSyncStatusObserverHandler();
		proceedFurther();
	}

	@Override
	public void onXmppBackendConnected(XmppConnectionService xmppConnectionService) {
		LogUtils.LOGD(TAG, "onXmppBackendConnected and profile image checked");
		mXmppConnectionService = xmppConnectionService;
		mPageCount++;
		mPagerAdapter.notifyDataSetChanged();
		mCustomSwipeViewPager.setCurrentItem(PAGE_TERMS_AND_CONDITIONS_FRAGMENT, true);
	}

	@Override
	public void onXmppUserDataLoaded() {
		mXmppBackendConnected = true;
		loadProfileImage();
	}

	private void loadProfileImage() {
		LogUtils.LOGD(TAG, "loadProfileImage");
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mXmppBackendConnected && mDefaultImageCallback != null) {
					final in.quasafen.conversations.entities.Account account = in.quasafen.conversations.entities.Account.getAccount(getActivity());
					if (account.getAvatar() != null) {
						File filePath = FileUtils.returnProfileImageFile(account.getAvatar());
						if (!filePath.exists()) {
							avatarUri = "file://" + FileBackend.getAvatarPath(getActivity().getApplicationContext(), account.getAvatar());
							mDefaultImageCallback.loadPreviousImage(QuasafenContact.getProfileImage(account.getAccountNickname(getActivity()), account.getAvatar(), 384,getActivity()), avatarUri);
						} else {
							avatarUri = FileUtils.getHqProfileImagePath(account.getAvatar());
							mDefaultImageCallback.loadPreviousImage(null, avatarUri);
						}
					} else {
						avatarUri = "";
					}
				}
			}
		});
	}

    @Override
    public void returnImageFile(final File file) {
        final File tempFile = FileUtils.returnTempDownloadFile(getActivity());
        Ion.with(getActivity())
                .load(Config.UPLOAD_URL + "/user/uploadprofileimage")
                .setMultipartFile("gugloofile", file)
                .write(tempFile)
                .setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File result) {
                        if (e != null) {
                            Toast.makeText(getActivity(), "Error uploading file", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity(), "File upload complete", Toast.LENGTH_LONG).show();
                        }
                        LogUtils.LOGD(TAG, "tempfile:" + tempFile.toString() + "delete" + tempFile.delete());
						isUploadDone=true;
						proceedFurther();
                    }
                });

    }

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		LogUtils.LOGD(TAG, "savedInstanceStateworking"+mCustomSwipeViewPager.getCurrentItem());
		savedInstanceState.putInt(INSTANCE_SAVED_PAGE, mCustomSwipeViewPager.getCurrentItem());
		savedInstanceState.putInt(INSTANCE_SAVED_GENDER, mUserGender);
        savedInstanceState.putInt(INSTANCE_REGISTER_OR_AUTH, regOrAuth);
		savedInstanceState.putString(INSTANCE_SAVED_JABBER_ID, mJabberId);
		savedInstanceState.putString(INSTANCE_SAVED_VERIFY_CODE, mVerifyCode);
		savedInstanceState.putString(INSTANCE_SAVED_PHONE_NUMBER, mPhoneNumber);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isSyncDone = false;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((WelcomeActivity) activity).mOnSyncStatusObserverListenerCallback = this;
	}

	@Override
	public void onDetach() {
		unRegisterUserServiceReceiver();
		unRegisterVerifyCodeResendServiceReceiver();
		((WelcomeActivity) getActivity()).mOnSyncStatusObserverListenerCallback = null;
		((WelcomeActivity) getActivity()).mOnXmppBackendConnectedListener = null;
		super.onDetach();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LogUtils.LOGD(TAG, "onActivityResult1");
		List<Fragment> fragments = getChildFragmentManager().getFragments();
		if (fragments != null) {
            for(Fragment fragment: fragments) {
                if(fragment != null) {
                	fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
	}

	/**
	 * State adapter that builds each page on demand; its count is capped by mPageCount, and any
	 * position past terms yields SetupProfileFragment.
	 */
	private class WelcomeSlidePagerAdapter extends FragmentStatePagerAdapter {
		public WelcomeSlidePagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public Fragment getItem(int position) {
			return position == PAGE_REGISTER_LOGIN_FRAGMENT ?
						new RegisterLoginFragment() :
						position==PAGE_SMS_NUMBER_FRAGMENT ?
							new SmsNumberFragment() :
							position==PAGE_SMS_CODE_VERIFY_FRAGMENT ?
								new SmsCodeVerifyFragment() :
								position==PAGE_TERMS_AND_CONDITIONS_FRAGMENT ?
									new TermsAndConditionsFragment() :
									new SetupProfileFragment();
		}

		@Override
		public int getCount() {
			return mPageCount;
		}
	}

	/**
	 * Any running instance of the service is stopped first, then restarted with the number and
	 * auth type. Not-defined gender maps to login, and male or female maps to login when regOrAuth
	 * says login; otherwise it maps to registration with "m" or "f". Example: register as female
	 * sends "f" with AUTH_TYPE_REGISTRATION.
	 */
	private final void initUserRegistrationService(String phoneNumber) {
		Intent mUserRegisterationServiceCallIntent = new Intent(getActivity(), UserRegistrationService.class);
		getActivity().stopService(mUserRegisterationServiceCallIntent);
		mUserRegisterationServiceCallIntent.putExtra("extra_user_number", phoneNumber);
		// auth type: 1 = register, 2 = login
		switch (mUserGender) {
			case UserProfileUtils.GENDER_NOT_DEFINED:
				mUserRegisterationServiceCallIntent.putExtra("extra_user_auth_type", UserRegistrationService.AUTH_TYPE_LOGIN);
				break;
			case UserProfileUtils.GENDER_MALE:
                if (regOrAuth == UserRegistrationService.AUTH_TYPE_LOGIN) {
                    mUserRegisterationServiceCallIntent.putExtra("extra_user_auth_type", UserRegistrationService.AUTH_TYPE_LOGIN);
                } else {
                    mUserRegisterationServiceCallIntent.putExtra("extra_user_gender", "m");
                    mUserRegisterationServiceCallIntent.putExtra("extra_user_auth_type", UserRegistrationService.AUTH_TYPE_REGISTRATION);
                }
				break;
			case UserProfileUtils.GENDER_FEMALE:
                if (regOrAuth == UserRegistrationService.AUTH_TYPE_LOGIN) {
                    mUserRegisterationServiceCallIntent.putExtra("extra_user_auth_type", UserRegistrationService.AUTH_TYPE_LOGIN);
                } else {
                    mUserRegisterationServiceCallIntent.putExtra("extra_user_gender", "f");
                    mUserRegisterationServiceCallIntent.putExtra("extra_user_auth_type", UserRegistrationService.AUTH_TYPE_REGISTRATION);
                }
				break;
		}

		getActivity().startService(mUserRegisterationServiceCallIntent);
		initUserRegistrationServiceReceiver();
		// The receiver is registered after the service starts, listening for the service's result
		// action.
		getActivity().registerReceiver(mUserRegistrationServiceReceiver, new IntentFilter("in.quasafen.service.receiver.useregisteration"));
	}

	private final void initUserRegistrationServiceReceiver() {
		// Clears the code and jabber id so a stale pair is not used while the new request is
		// pending.
		mVerifyCode = null;
		mJabberId = null;
		if (mUserRegistrationServiceReceiver == null) {
			LogUtils.LOGD(TAG, "initUserRegistrationServiceReceiver()");
			mUserRegistrationServiceReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Bundle resultData = intent.getExtras();
					if (resultData != null) {
						int resultCode = resultData.getInt("result");
						LogUtils.LOGD(TAG, "ResultCode" + resultCode);
						switch (resultCode) {
							case NetworkUtils.NETWORK_ERROR:
								LogUtils.LOGD(TAG, "Network Error");
								break;
                            case QuasafenUtils.INT_SUCCESS:
								LogUtils.LOGD(TAG, "verify Success");
								mVerifyCode = resultData.getString("extra_verify_code");
								mJabberId = resultData.getString("extra_jabber_id");
                                if (UserProfileUtils.GENDER_NOT_DEFINED == mUserGender) {
                                    String userGender = resultData.getString("extra_user_gender");
                                    // "f", ignoring case, maps to female and any other value to
                                    // male.
                                    mUserGender = userGender.equalsIgnoreCase("f") ? UserProfileUtils.GENDER_FEMALE : UserProfileUtils.GENDER_MALE;
                                }
								LogUtils.LOGD(TAG, "verify Success mJabberId" + mJabberId + "musergender:" + mUserGender);
								break;
                            case QuasafenUtils.INT_FAILURE:
                            case QuasafenUtils.INT_OTHER_ERROR:
								// Removes the code and number pages and returns to the first page;
								// e.g. count 3 becomes 1.
								mPageCount = mPageCount - 2;
								mPagerAdapter.notifyDataSetChanged();
								mCustomSwipeViewPager.setCurrentItem(PAGE_REGISTER_LOGIN_FRAGMENT);
								break;
                            case QuasafenUtils.INT_ERROR:
								String errorMessage = resultData.getString("extra_error_message");
								CroutonUtils.showCrouton(getActivity(), errorMessage, CroutonUtils.CROUTON_LOGIN_ERROR);
								mPageCount = mPageCount - 2;
								mPagerAdapter.notifyDataSetChanged();
								mCustomSwipeViewPager.setCurrentItem(PAGE_REGISTER_LOGIN_FRAGMENT);
								break;
						}
					}
					// When detached, unregistering is skipped since onDetach already did it, but
					// the field is nulled either way so a new receiver can be built.
					if (getActivity() != null) {
						setCustomVerifyCode();
						unRegisterUserServiceReceiver();
					}
					mUserRegistrationServiceReceiver = null;
				}
			};
		}
	}

	private void initVerifyCodeResendService() {
		// Stops any running resend service. Extras are put before
		// initVerifyCodeResendServiceReceiver clears mVerifyCode, so the old code still reaches
		// the service.
		Intent verifyCodeResendServiceCallIntent = new Intent(getActivity(), VerifyCodeResendService.class);
		getActivity().stopService(verifyCodeResendServiceCallIntent);
		verifyCodeResendServiceCallIntent.putExtra("extra_verify_old_code", mVerifyCode);
		verifyCodeResendServiceCallIntent.putExtra("extra_jabber_id", mJabberId);
		getActivity().startService(verifyCodeResendServiceCallIntent);
		initVerifyCodeResendServiceReceiver();
		getActivity().registerReceiver(mVerifyCodeResendServiceReceiver, new IntentFilter("in.quasafen.service.receiver.verifycoderesend"));
	}

	private final void initVerifyCodeResendServiceReceiver() {
		// Only the code is cleared, since the jabber id is still needed. Results other than
		// success leave mVerifyCode null until a later request succeeds.
		mVerifyCode = null;
		if (mVerifyCodeResendServiceReceiver == null) {
			mVerifyCodeResendServiceReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Bundle resultData = intent.getExtras();
					if (resultData != null) {
						int resultCode = resultData.getInt("result");
						LogUtils.LOGD(TAG, "ResultCode" + resultCode);
						switch (resultCode) {
							case NetworkUtils.NETWORK_ERROR:
								LogUtils.LOGD(TAG, "Network Error");
								break;
                            case QuasafenUtils.INT_SUCCESS:
								LogUtils.LOGD(TAG, "verify Success");
								mVerifyCode = resultData.getString("extra_verify_code");
								mJabberId = resultData.getString("extra_jabber_id");
								LogUtils.LOGD(TAG, "verify Success mJabberId" + mJabberId);
								break;
						}
					}
					if (getActivity() != null) {
						setCustomVerifyCode();
						unRegisterVerifyCodeResendServiceReceiver();
					}
					mVerifyCodeResendServiceReceiver = null;
				}
			};
		}
	}

	private final void setCustomVerifyCode() {
	}

	private final void proceedFurther() {

		if (isSyncDone&&isUploadDone) {
			ContentResolver contentResolver = getActivity().getContentResolver();
			Account account = AccountUtils.getActiveAccount(getActivity());
            if (account == null) {
                LogUtils.LOGD(TAG, "active account null");
                AccountUtils.removeAllQuasafenAccounts(getActivity());
                AccountUtils.addQuasafenAccount(getActivity(), mPhoneNumber);
                AccountUtils.setActiveAccount(getActivity(), mPhoneNumber);
                account = AccountUtils.getActiveAccount(getActivity());
            }

			LogUtils.LOGD(TAG, "active account:"+account);
			ContentResolver.setSyncAutomatically(account, "in.quasafen.authority", true);

			//showing free service dialog
			mCustomDialogView = showFreeServiceDialog();

			isUploadDone=false;
		}
		else
		{
			LogUtils.LOGD(TAG,"isSyncDone"+isSyncDone+"isUploadDone"+isUploadDone);
		}
	}

	private CustomDialogView mCustomDialogView;

	private CustomDialogView showFreeServiceDialog() {

		final CustomDialogView freeServiceDialog = new CustomDialogView(getActivity(), CustomDialogView.TYPE_NORMAL_NO_OUTSIDE_TOUCH);
		freeServiceDialog.getTitle().setText("");
		freeServiceDialog.getMessage().setText(getString(R.string.free_service_message));
		freeServiceDialog.getMessage().setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		freeServiceDialog.getPositive().setText(R.string.continues);
		freeServiceDialog.getNegative().setVisibility(View.GONE);
		freeServiceDialog.setNegativeAsCancel(CustomDialogView.TYPE_CANCEL_NO_EXIT);
		freeServiceDialog.getPositive().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PrefUtils.setPrefScreenSetup(getActivity(),true);
				freeServiceDialog.getDialog().dismiss();
				//return to chat activity
				Intent chatsActivity = new Intent(getActivity(), ChatsActivity.class);
				startActivity(chatsActivity);
				getActivity().finish();
			}
		});
		freeServiceDialog.show();
		return freeServiceDialog;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if( mSaveScaledImageAsyncTask != null ) {
			mSaveScaledImageAsyncTask.setRunning(false);
			mSaveScaledImageAsyncTask = null;
		}
		if (mCustomDialogView!=null) {
			mCustomDialogView.dismiss();
			mCustomDialogView = null;
		}
	}

	SaveScaledImageAsyncTask mSaveScaledImageAsyncTask;
	/**
	 * Replaces any earlier task, then scales the image to the given size into the profile file
	 * named after the published avatar, with this fragment as the callback.
	 */
	private void runSaveScaledImageTask(Uri imageUri, File outputFile, int bitmapWidth, int bitmapHeight) {

		LogUtils.LOGD(TAG,"mSaveScaledImageAsyncTask"+imageUri );
		if( mSaveScaledImageAsyncTask != null ) {
			mSaveScaledImageAsyncTask.setRunning(false);
			mSaveScaledImageAsyncTask = null;
		}
		mSaveScaledImageAsyncTask = new SaveScaledImageAsyncTask(getActivity(), this, bitmapWidth, bitmapHeight, outputFile);
		mSaveScaledImageAsyncTask.execute( imageUri );
	}

}
