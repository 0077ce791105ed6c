/*
 * Lets the user set a screen name and a profile picture taken with the camera, picked from the
 * gallery or chosen in a preview screen, then reports the result to an onProfileSetupListener;
 * outside WelcomeActivity it also offers deletion of the whole account. onAttach picks that
 * listener before onViewCreated uses it, so the attach step must come first. Activity results
 * start a LoadImageAsyncTask, whose loadImage callback fills the shared state: mProfileBitmap,
 * mImageCaptureUri and the enabled flag of the preview button. A tap on the picture fades in the
 * picture options, and each option fades the picture back in. Done stops all clicks and hands the
 * name, uri and image size to the listener.
 */
package in.quasafen.ui.welcome;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import in.quasafen.R;
import in.quasafen.filemanager.utils.FileUtils;
import in.quasafen.provider.QuasafenContract;
import in.quasafen.push.VolleyServiceSocket;
import in.quasafen.push.VolleyServiceSocketFactory;
import in.quasafen.sync.contacts.SyncHelper;
import in.quasafen.task.LoadImageAsyncTask;
import in.quasafen.ui.extras.SidebarActionsActivity;
import in.quasafen.ui.widget.CircularImageView;
import in.quasafen.ui.widget.CustomDialogView;
import in.quasafen.utils.AccountUtils;
import in.quasafen.utils.CroutonUtils;
import in.quasafen.utils.LogUtils;
import in.quasafen.utils.PrefUtils;
import in.quasafen.utils.QuasafenUtils;
import in.quasafen.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Fragment that is its own click listener for every button in its layout and receives decoded
 * images from LoadImageAsyncTask through loadImage.
 */
public class SetupProfileFragment extends Fragment
        implements View.OnClickListener, LoadImageAsyncTask.LoadImageAsyncTaskCallback {
    private static final String TAG = SetupProfileFragment.class.getSimpleName();
    private static final String SAVED_BITMAP_STATE = "saved_bitmap_state";
    private static final String SAVED_PREVIEW_STATE = "saved_preview_state";
    private static final String SAVED_IMAGE_URI_STATE = "saved_image_uri_state";
    /**
     * Upper bound for the screen name: the text watcher enables Done only for 1 to 15 characters,
     * and the send key hides the keyboard only at exactly 15.
     */
    public static final int SCREEN_NAME_MAX_LENGTH=15;

    Button mPreviewImage;
    EditText mScreenName;
    Button mDone;
    CircularImageView mCircularImageView;
    View mCircularImageViewHolder;
    View mMenuOptions;
    View mMenuOptionsHolder;
    /**
     * Decoded picture currently shown; null means the placeholder drawable is shown, in which case
     * Done reports a size of 128 by 128.
     */
    Bitmap mProfileBitmap;
    /**
     * Where the picture comes from: set before the camera starts, then from the gallery result,
     * the preview result's "picture" extra or the listener's callback. setDefaultImage clears it,
     * so it can be null when Done reports it.
     */
    Uri mImageCaptureUri;
    /**
     * At most one load runs: runLoadImageTask and the teardown paths call setRunning(false) on the
     * old task before they drop it.
     */
    LoadImageAsyncTask mLoadImageAsyncTask;
    private int mShortAnimationDuration;
    /**
     * Chosen in onAttach, either the host activity or the parent fragment, and used for every
     * report this fragment makes.
     */
    onProfileSetupListener mProfileSetupListenerCallback;

    /**
     * Passed to the listener so it can give back a picture chosen earlier; a ready bitmap is shown
     * at once, otherwise the picture is decoded again from the given uri. Either way a picture
     * exists, so preview is enabled.
     */
    private final DefaultImageCallback mDefaultImageCallback = new DefaultImageCallback() {
        @Override
        public void loadPreviousImage(Bitmap bitmap, String uri) {
            LogUtils.LOGD(TAG, "URI:" + uri);
            mImageCaptureUri = Uri.parse(uri);
            mPreviewImage.setEnabled(true);

                if (bitmap != null) {
                    mProfileBitmap = bitmap;
                    mCircularImageView.setImageBitmap(bitmap);
                } else {
                    runLoadImageTask();
                }
            }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Outside WelcomeActivity the host itself is the listener and must be a
        // SidebarActionsActivity, or the cast throws ClassCastException; only this branch turns on
        // the options menu with the delete action. Inside WelcomeActivity the parent fragment
        // becomes the listener instead.
        if (!((activity instanceof WelcomeActivity))) {
            setHasOptionsMenu(true);
            mProfileSetupListenerCallback = (SidebarActionsActivity)activity;
        } else {
            onAttachFragment(getParentFragment());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_setup_profile, container, false);
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d("call","call");
        inflater.inflate(R.menu.fragment_profile, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;


        // Only the delete action is handled here; other items go to the default handling.
        switch (item.getItemId()) {
            case R.id.action_delete:
                showDeleteAccountDialog();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
    private void showDeleteAccountDialog() {
        // Confirmation dialog that outside touches cannot close; the negative button just cancels
        // it, and only the positive button starts the deletion.
        final CustomDialogView deleteAccountDialog = new CustomDialogView(getActivity(), CustomDialogView.TYPE_NORMAL_NO_OUTSIDE_TOUCH);
        deleteAccountDialog.getTitle().setText(getString(R.string.dialog_delete_account));
        deleteAccountDialog.getMessage().setText(getString(R.string.dialog_delete_account_message));
        deleteAccountDialog.getPositive().setText(R.string.confirm);
        deleteAccountDialog.getNegative().setText(R.string.dismiss);

        deleteAccountDialog.setNegativeAsCancel(CustomDialogView.TYPE_CANCEL_NO_EXIT);


        deleteAccountDialog.getPositive().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performDeleteAccountTask();
                deleteAccountDialog.dismiss();
            }
        });
        deleteAccountDialog.show();
    }

    /**
     * Deletes the account on the server first; local data is removed only after a success
     * response, in doInternalDeleteAccount.
     */
    private void performDeleteAccountTask() {
        if (getView() != null) {
            //Toggle loading view to prevent clicks while the account is being deleted
            getView().findViewById(R.id.fragment_setup_profile_progress_bar).setVisibility(View.VISIBLE);
            mCircularImageView.setOnClickListener(null);
            getView().findViewById(R.id.fragment_setup_profile_load_camera).setOnClickListener(null);
            getView().findViewById(R.id.fragment_setup_profile_load_gallery).setOnClickListener(null);
            getView().findViewById(R.id.fragment_setup_profile_load_preview).setOnClickListener(null);
            getView().findViewById(R.id.fragment_setup_profile_load_back).setOnClickListener(null);
            getView().findViewById(R.id.fragment_setup_profile_load_remove).setOnClickListener(null);
            mDone.setOnClickListener(null);
        }

        VolleyServiceSocket socketService =
                VolleyServiceSocketFactory.create(getActivity(),
                        new Response.Listener<Object>() {
                            @Override
                            public void onResponse(Object response) {
                                String responseString = response.toString();
                                LogUtils.LOGD(TAG, responseString);
                                // checkResponseString turns the raw response text into a result
                                // code, and only the success code goes on to local deletion.
                                switch (Utils.checkResponseString(responseString)) {
                                    case QuasafenUtils.INT_SUCCESS:
                                        doInternalDeleteAccount();
                                        break;
                                    // Codes 1001 and 1003, like a network error, hide the progress
                                    // bar and give the clicks back. Any other code leaves the
                                    // progress bar shown.
                                    case QuasafenUtils.INT_FAILURE:
                                    case QuasafenUtils.INT_OTHER_ERROR:
                                        CroutonUtils.showCrouton(getActivity(),
                                                getString(R.string.user_delete_error),
                                                CroutonUtils.CROUTON_SOULMATE_ADD_ERROR);
                                        getView().findViewById(R.id.fragment_setup_profile_progress_bar).setVisibility(View.GONE);
                                        restoreClickListeners();
                                        break;
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The view may already be gone when the error arrives, so the progress bar
                        // and clicks are touched only while it exists.
                        if (getView() != null) {
                            CroutonUtils.showCrouton(getActivity(),
                                    getString(R.string.user_delete_error),
                                    CroutonUtils.CROUTON_SOULMATE_ADD_ERROR);
                            getView().findViewById(R.id.fragment_setup_profile_progress_bar).setVisibility(View.GONE);
                            restoreClickListeners();
                        }
                    }
                });
        // The socket is first given the delete-account request and then processes it.
        socketService.deleteUserAccountRequest();
        socketService.processVolleyServiceRequest();
    }
    /** Gives back the clicks that performDeleteAccountTask took away, once the delete failed. */
    private void restoreClickListeners() {
        // Uses the same views and listener as onViewCreated, so a failed delete leaves the screen
        // as it was before.
        mCircularImageView.setOnClickListener(this);
        getView().findViewById(R.id.fragment_setup_profile_load_camera).setOnClickListener(this);
        getView().findViewById(R.id.fragment_setup_profile_load_gallery).setOnClickListener(this);
        getView().findViewById(R.id.fragment_setup_profile_load_preview).setOnClickListener(this);
        getView().findViewById(R.id.fragment_setup_profile_load_back).setOnClickListener(this);
        getView().findViewById(R.id.fragment_setup_profile_load_remove).setOnClickListener(this);
        mDone.setOnClickListener(this);
    }

    /**
     * Cancels any sync for the active account, clears the default preferences with a blocking
     * commit, removes the accounts and deletes every row under the base content uri (null
     * selection). It then disconnects and finishes the activity. The SidebarActionsActivity cast
     * holds because the delete action exists only when onAttach took that branch.
     */
    private void doInternalDeleteAccount() {
        LogUtils.LOGD(TAG, "success");
        Account account = AccountUtils.getActiveAccount(getActivity());
        if (account != null) {
            SyncHelper.cancelPendingOrActiveSync(account);
        }
        PrefUtils.getDefaultSharedPreferences(
                getActivity().getApplicationContext())
                .edit()
                .clear()
                .commit();
        AccountUtils.removeAllQuasafenAccounts(getActivity());
        //Now clear the database
        getActivity().getContentResolver().delete(
                QuasafenContract.BASE_CONTENT_URI,
                null, null);
        //Disconnect from the server
        ((SidebarActionsActivity) getActivity()).disconnectToXmppServer();
        getActivity().finish();
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The options panel starts hidden, and preview stays off until a picture exists.
        mMenuOptions = view.findViewById(R.id.fragment_setup_profile_linearlayout_load_options);
        mCircularImageViewHolder = view.findViewById(R.id.fragment_setup_profile_holder_framelayout_load_image);
        mMenuOptionsHolder = view.findViewById(R.id.fragment_setup_profile_holder_framelayout_load_selector);
        mCircularImageView = (CircularImageView) view.findViewById(R.id.fragment_setup_profile_image);
        mCircularImageView.setImageResource(R.drawable.account_circle_selector);
        mMenuOptionsHolder.setVisibility(View.GONE);

        mScreenName = ((EditText) view.findViewById(R.id.fragment_setup_profile_screen_name));
        mDone = ((Button) view.findViewById(R.id.fragment_setup_profile_button_done));
        mPreviewImage = ((Button) view.findViewById(R.id.fragment_setup_profile_load_preview));
        mPreviewImage.setEnabled(false);


        // Length of every fade in animateOptionsAndImageView.
        mShortAnimationDuration = getResources().getInteger(
                android.R.integer.config_shortAnimTime);

        // Restores the decoded image, its uri (which a camera still open writes into) and the
        // preview button state written in onSaveInstanceState. The bitmap key is absent when no
        // image was chosen.
        if (savedInstanceState != null) {
            mProfileBitmap = savedInstanceState.getParcelable(SAVED_BITMAP_STATE);
            mImageCaptureUri = savedInstanceState.getParcelable(SAVED_IMAGE_URI_STATE);
            mPreviewImage.setEnabled(savedInstanceState.getBoolean(SAVED_PREVIEW_STATE));
        }
        // Done starts disabled and is turned on below only if a stored nickname exists.
        mDone.setEnabled(false);
        if (mProfileBitmap != null) {
            mCircularImageView.setImageBitmap(mProfileBitmap);

        }
        mCircularImageView.setOnClickListener(this);
        view.findViewById(R.id.fragment_setup_profile_load_camera).setOnClickListener(this);
        view.findViewById(R.id.fragment_setup_profile_load_gallery).setOnClickListener(this);
        view.findViewById(R.id.fragment_setup_profile_load_preview).setOnClickListener(this);
        view.findViewById(R.id.fragment_setup_profile_load_back).setOnClickListener(this);
        view.findViewById(R.id.fragment_setup_profile_load_remove).setOnClickListener(this);

        mDone.setOnClickListener(this);

        String screenNameString = PrefUtils.getPrefUserNickName(getActivity());
        // The text is set before the watcher is added, so the watcher never sees the stored
        // nickname and the check below must enable Done itself.
        mScreenName.setText(screenNameString);
        if(!TextUtils.isEmpty(screenNameString)){
            mDone.setEnabled(true);
        }


        mScreenName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false lets the editor also run its default handling for the action.
                if (actionId == EditorInfo.IME_ACTION_SEND) {

                    String screenName = v.getText().toString();
                    System.out.println("length"+screenName.length());
                    // A 15 character name hides the keyboard on send, while a 14 character name
                    // leaves it open.
                    if (screenName.length() == SCREEN_NAME_MAX_LENGTH) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mScreenName.getWindowToken(), 0);
                    }
                }
                return false;
            }
        });
        // Only afterTextChanged changes state; the other two methods only print their arguments.
        mScreenName.addTextChangedListener(new TextWatcher() {


            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                System.out.println("beforeTextChanged"+s+" "+start+" "+count+" "+after);

            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                System.out.println("onTextChanged"+s+" "+start+" "+before+" "+count);

            }

            @Override
            public void afterTextChanged(Editable s) {
                System.out.println("afterTextChanged"+s);
                    // Done is enabled for 1 to SCREEN_NAME_MAX_LENGTH characters and disabled for
                    // empty or longer text.
                    if(s.length()<=SCREEN_NAME_MAX_LENGTH && s.length()!=0){
                        mDone.setEnabled(true);
                    }else{
                        mDone.setEnabled(false);
                    }

            }
        });

        // A long press opens the preview only when a picture exists, as shown by the preview
        // button; otherwise the press is left unconsumed.
        mCircularImageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mPreviewImage.isEnabled()) {
                    showImagePreview();
                    return true;
                }
                return false;
            }
        });
        // The listener needs this callback to restore an earlier picture, which is why it must be
        // set in onAttach.
        mProfileSetupListenerCallback.onProfileImageViewCreated(mDefaultImageCallback);
    }

    /**
     * Makes the holder of the view being shown visible, fades that view in and fades the other out
     * over the short animation time, then hides the other view's holder once its fade ends. The
     * holder is chosen by view id: the picture's id maps to the picture holder, and any other id
     * to the options holder.
     */
    private void animateOptionsAndImageView(final View showView, final View hideView) {
        if (showView.getId() == R.id.fragment_setup_profile_image) {
            mCircularImageViewHolder.setVisibility(View.VISIBLE);
        } else {
            mMenuOptionsHolder.setVisibility(View.VISIBLE);
        }
        ViewHelper.setAlpha(showView, 0f);
        System.out.println("hiding+showview"+showView+":"+hideView);
        // Clearing the listener keeps an end listener left by an earlier fade-out of this same
        // view from hiding its holder when this fade-in ends.
        ViewPropertyAnimator.animate(showView)
                .alpha(1f)
                .setDuration(mShortAnimationDuration)
                .setListener(null);
        ViewPropertyAnimator.animate(hideView)
                .alpha(0f)
                .setDuration(mShortAnimationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (hideView.getId() == R.id.fragment_setup_profile_image) {
                            mCircularImageViewHolder.setVisibility(View.GONE);
                        } else {
                            mMenuOptionsHolder.setVisibility(View.GONE);
                        }
                        System.out.println("hiding");
                    }
                });
        System.out.println("hiding +visibility"+showView.getVisibility()+hideView.getVisibility());
    }

    private void showImagePreview() {
          // Inside a WelcomeContentFragment the preview is started from the parent fragment,
          // otherwise from this fragment; request code 7 matches the preview case in
          // onActivityResult.
          if(mProfileSetupListenerCallback instanceof WelcomeContentFragment) {
              getParentFragment().startActivityForResult(FileUtils.createPreviewImageIntent(getActivity(), mImageCaptureUri), 7);
          } else{
              startActivityForResult(FileUtils.createPreviewImageIntent(getActivity(), mImageCaptureUri), 7);
          }
        System.out.println("showImagePreview0");
    }

    /**
     * While loading, the picture cannot be tapped and the progress bar is shown. This needs the
     * view to exist.
     */
    private void toggleLoaderImageView(boolean shown) {
        LogUtils.LOGD(TAG, "toggleLoaderImageView" + shown);
        mCircularImageView.setEnabled(!shown);
        getView().findViewById(R.id.fragment_setup_profile_progress_bar).setVisibility(shown ? View.VISIBLE : View.GONE);
    }
    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        LogUtils.LOGD(TAG, "setMenuVisibility");
        // When the menu is hidden while a load runs, the task is stopped and the spinner removed;
        // setRunning receives false here, since visible is false.
        if (!visible && mLoadImageAsyncTask != null) {
            mLoadImageAsyncTask.setRunning(visible);
            mLoadImageAsyncTask = null;
            toggleLoaderImageView(false);
        }

    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Gives the listener the restore callback again, as onViewCreated does, after loadImage
        // had passed null. The running load is then stopped and the picture cleared.
        mProfileSetupListenerCallback.onProfileImageViewCreated(mDefaultImageCallback);
        if (mLoadImageAsyncTask != null) {
            mLoadImageAsyncTask.setRunning(false);
            mLoadImageAsyncTask = null;
        }
        mCircularImageView.setImageDrawable(null);



    }

    @Override
    public void onClick(View v) {
        // Picture and option taps swap the picture with the options panel; camera and gallery
        // start a load, and remove resets to the placeholder.
        switch (v.getId()) {
            case R.id.fragment_setup_profile_image:
                System.out.println("hiding+fragment_setup_profile_image");
                animateOptionsAndImageView(mMenuOptions, mCircularImageView);

                break;
            case R.id.fragment_setup_profile_load_camera:
                getImageFromCamera();
                break;
            case R.id.fragment_setup_profile_load_gallery:
                getImageFromGallery();
                break;
            case R.id.fragment_setup_profile_load_preview:
                showImagePreview();
                animateOptionsAndImageView(mCircularImageView,mMenuOptions);
                break;
            case R.id.fragment_setup_profile_load_back:
                 System.out.println("hiding+fragment_setup_profile_load_back");
                animateOptionsAndImageView(mCircularImageView,mMenuOptions);
                break;
            case R.id.fragment_setup_profile_load_remove:
                setDefaultImage();
                animateOptionsAndImageView(mCircularImageView,mMenuOptions);
                break;
            case R.id.fragment_setup_profile_button_done:
                // All clicks are removed before reporting, so Done cannot report twice; nothing in
                // this class adds them back.
                mCircularImageView.setOnClickListener(null);
                getView().findViewById(R.id.fragment_setup_profile_load_camera).setOnClickListener(null);
                getView().findViewById(R.id.fragment_setup_profile_load_gallery).setOnClickListener(null);
                getView().findViewById(R.id.fragment_setup_profile_load_preview).setOnClickListener(null);
                getView().findViewById(R.id.fragment_setup_profile_load_back).setOnClickListener(null);
                getView().findViewById(R.id.fragment_setup_profile_load_remove).setOnClickListener(null);
                mDone.setOnClickListener(null);
                // The reported size is the bitmap's own, for example 300 by 200, or 128 by 128
                // when only the placeholder is shown.
                if(mProfileBitmap!=null) {
                    mProfileSetupListenerCallback.onProfileSetup(mScreenName.getText().toString(), mImageCaptureUri, mProfileBitmap.getWidth(), mProfileBitmap.getHeight());
                }else{
                    mProfileSetupListenerCallback.onProfileSetup(mScreenName.getText().toString(), mImageCaptureUri,  128,128);
                }
                break;
        }
    }
        /**
         * Resets to the placeholder and clears both bitmap and uri, so a later Done reports a null
         * uri and the 128 by 128 size.
         */
        private void setDefaultImage(){
            mCircularImageView.setImageDrawable( getResources().getDrawable(R.drawable.account_circle_selector));
            mProfileBitmap = null;
            mImageCaptureUri = null;
            mPreviewImage.setEnabled(false);
        }
    private void getImageFromCamera() {
        // The uri is created and stored before the camera starts, because the camera result is
        // read from this field and not from the returned data. A null uri launches nothing and
        // shows no spinner.
        mImageCaptureUri = FileUtils.getCameraImageUri(getActivity());
        if (mImageCaptureUri != null) {
            LogUtils.LOGD(TAG, mImageCaptureUri.toString());
            // Request code 1 is the camera case in onActivityResult; inside a
            // WelcomeContentFragment the parent fragment starts it.
            if(mProfileSetupListenerCallback instanceof WelcomeContentFragment){
                getParentFragment().startActivityForResult(FileUtils.createTakePictureFromCameraIntent(mImageCaptureUri), 1);
            }else {
                startActivityForResult(FileUtils.createTakePictureFromCameraIntent(mImageCaptureUri), 1);
            }

            toggleLoaderImageView(true);
            animateOptionsAndImageView(mCircularImageView, mMenuOptions);

        } else {
            LogUtils.LOGD(TAG, "cant take picture, uri is null");
        }
    }

    private void getImageFromGallery() {
        // Request code 3 is the gallery case; the chosen image's uri comes back in the result
        // data.
        if(mProfileSetupListenerCallback instanceof WelcomeContentFragment) {
            getParentFragment().startActivityForResult(FileUtils.createGetImageFromGalleryIntent(), 3);
        }else {
            startActivityForResult(FileUtils.createGetImageFromGalleryIntent(), 3);
        }

        // The spinner stays until onActivityResult either starts a load, which loadImage ends, or
        // hides it itself.
        toggleLoaderImageView(true);
        animateOptionsAndImageView(mCircularImageView, mMenuOptions);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        System.out.println("onActivityResult2"+requestCode+resultCode);
        // Each branch either starts a load or hides the spinner, so a cancelled or empty result
        // never leaves the spinner shown.
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    // The field may have been restored from saved state if the fragment was
                    // recreated while the camera was open.
                    if (mImageCaptureUri != null) {
                        LogUtils.LOGD(TAG, "mImageCaptureUrireturn" + mImageCaptureUri);
                        runLoadImageTask();
                    } else {
                        toggleLoaderImageView(false);
                    }
                } else {
                    toggleLoaderImageView(false);
                }
                break;


            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        LogUtils.LOGD(TAG, "data not null");
                        mImageCaptureUri = data.getData();
                        LogUtils.LOGD(TAG, "mImageCaptureUrireturn2" + mImageCaptureUri);
                        runLoadImageTask();
                    } else {
                        LogUtils.LOGD(TAG, "data null");
                        toggleLoaderImageView(false);
                    }
                } else {
                    toggleLoaderImageView(false);
                }
                break;
            case 7:
                System.out.println("Picked from Preview");
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        LogUtils.LOGD(TAG, "data not null");
                        Bundle extras = data.getExtras();
                        // The preview screen returns its uri in the "picture" extra, not in the
                        // intent data.
                        mImageCaptureUri = (Uri)extras.get("picture");
                        LogUtils.LOGD(TAG, "mImageCaptureUrireturn3" + mImageCaptureUri);
                        runLoadImageTask();
                    } else {
                        LogUtils.LOGD(TAG, "data null");
                        toggleLoaderImageView(false);
                    }
                } else {
                    toggleLoaderImageView(false);
                }
                break;
            default:
                //failed
                toggleLoaderImageView(false);
                break;
        }
    }
    /**
     * Stops any earlier load before starting a new one, so a late result from it cannot replace
     * the newer picture. The task gets the picture view's current width and height, and the uri it
     * reads is the one stored at the time of the call.
     */
    private void runLoadImageTask() {
        LogUtils.LOGD(TAG, "mImageCaptureUrirunLoadImageTask" + mImageCaptureUri);
        if (mLoadImageAsyncTask != null) {
            mLoadImageAsyncTask.setRunning(false);
            mLoadImageAsyncTask = null;
        }
        mLoadImageAsyncTask = new LoadImageAsyncTask(getActivity(), this,
                mCircularImageView.getWidth(), mCircularImageView.getHeight());
        mLoadImageAsyncTask.execute(mImageCaptureUri);
    }

    /**
     * Runs when a load ends. A null bitmap shows an error and keeps the previous picture and
     * state; otherwise the picture is stored and shown, the listener gets null instead of the
     * restore callback, and preview is enabled.
     */
    @Override
    public void loadImage(Bitmap bitmap) {
        LogUtils.LOGD(TAG, "loadImage" + bitmap);
        toggleLoaderImageView(false);
        if (bitmap == null) {
            CroutonUtils.showCrouton(getActivity(),
                    CroutonUtils.CROUTON_LOAD_IMAGE_ERROR);
            return;
        } else {
            mProfileBitmap = bitmap;
            mCircularImageView.setImageBitmap(mProfileBitmap);
            mProfileSetupListenerCallback.onProfileImageViewCreated(null);
            mPreviewImage.setEnabled(true);
            LogUtils.LOGD(TAG, "Setting Pic final"+mProfileBitmap);
        }

    }



    /**
     * Takes the given fragment as the listener, and throws a ClassCastException naming that
     * fragment if it does not implement onProfileSetupListener.
     */
    public void onAttachFragment(Fragment fragment) {

        try {
            mProfileSetupListenerCallback = (onProfileSetupListener) fragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(fragment.toString()
                    + " must implement onProfileSetupListener");
        }

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        System.out.println("savedInstanceStateworking");
        // The bitmap is stored only when present, while the uri is always stored, null or not, so
        // a camera started before recreation can still be read back.
        if (mProfileBitmap != null) {
            outState.putParcelable(SAVED_BITMAP_STATE, mProfileBitmap);
        }
        outState.putBoolean(SAVED_PREVIEW_STATE, mPreviewImage.isEnabled());
        outState.putParcelable(SAVED_IMAGE_URI_STATE, mImageCaptureUri);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LogUtils.LOGD(TAG, "Detached");
    }

    /**
     * Implemented here and handed to the listener, which calls it with a bitmap, or null, and the
     * uri to decode it from.
     */
    public interface DefaultImageCallback {
        void loadPreviousImage(Bitmap bitmap, String uri);
    }
    /**
     * Implemented by the host: it receives the restore callback, or null after a new picture
     * loads, then the final name, uri and image size.
     */
    public interface onProfileSetupListener {
        void onProfileImageViewCreated(DefaultImageCallback loadButtonCallback);

        void onProfileSetup(String screenName, Uri imageuri, int width, int height);
    }
}
