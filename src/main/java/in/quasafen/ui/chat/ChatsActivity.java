/*
 * Runs the main chat screen: a navigation drawer whose header shows either the user's soulmate
 * (avatar, name, location, days together, online border) or a prompt to add one, and a content
 * fragment tagged "single_pane". On resume the stored soulmate id is restored, and the
 * SOULMATE_CONTACT loader reads every contact in soulmate, request-received or request-sent state;
 * CheckSoulmateAvailabilityInstance reduces those rows to one state and posts a Handler message,
 * which reruns initSoulmateView and swaps the fragment. While an id is set, the SOULMATE loader
 * feeds updateSoulmateUi, which caches the last values in fields, starts address and avatar
 * loading, and pushes the snapshot to the two fragment callback fields. Picker dialogs backed by
 * the FRIENDS and MTF loaders send a request through a Volley socket and, on success, mark the
 * contact as request-sent in the provider. Service binding and lifecycle work are handed to the
 * LocationNecessaryTaskMixin delegate.
 */
package in.quasafen.ui.chat;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;

import in.quasafen.LocationNecessaryTaskMixin;
import in.quasafen.NecessaryTaskActivity;
import in.quasafen.R;
import in.quasafen.conversations.Config;
import in.quasafen.conversations.entities.Account;
import in.quasafen.conversations.entities.Bookmark;
import in.quasafen.conversations.entities.QuasafenContact;
import in.quasafen.conversations.entities.Muc;
import in.quasafen.conversations.services.XmppConnectionService;
import in.quasafen.filemanager.utils.FileUtils;
import com.koushikdutta.ion.Ion;
import in.quasafen.provider.QuasafenContract;
import in.quasafen.push.VolleyServiceSocket;
import in.quasafen.push.VolleyServiceSocketFactory;
import in.quasafen.task.GetAddressTask;
import in.quasafen.task.LoadImageAsyncTask;
import in.quasafen.ui.conversation.ConversationActivity;
import in.quasafen.ui.extras.SidebarActionsActivity;
import in.quasafen.ui.welcome.WelcomeActivity;
import in.quasafen.ui.widget.CircularImageView;
import in.quasafen.ui.widget.CustomDialogView;
import in.quasafen.ui.widget.CustomListViewAdapter;
import in.quasafen.utils.AccountUtils;
import in.quasafen.utils.CroutonUtils;
import in.quasafen.utils.LogUtils;
import in.quasafen.utils.PrefUtils;
import in.quasafen.utils.QuasafenUtils;
import in.quasafen.utils.TimeUtils;
import in.quasafen.utils.UIUtils;
import in.quasafen.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/**
 * The one activity instance is also the callback for address lookups, image loads, loader results,
 * preference changes and view clicks, so all of those results land in the fields below. The NewApi
 * lint check is suppressed for the whole class.
 */
@SuppressLint("NewApi")
public class ChatsActivity extends ActionBarActivity implements
        GetAddressTask.GetAddressTaskCallback, NecessaryTaskActivity,
        LoaderManager.LoaderCallbacks<Cursor>,
        SharedPreferences.OnSharedPreferenceChangeListener, LoadImageAsyncTask.LoadImageAsyncTaskCallback, View.OnClickListener {

    /**
     * Log tag built from the class and passed to every LogUtils call in this activity.
     */
    private static final String TAG = LogUtils.makeLogTag(ChatsActivity.class);

    /**
     * Built in onCreate on the path where checkAccount returns false. onOptionsItemSelected offers
     * each item to it first, so a tap on the home icon opens or closes the drawer before any menu
     * id is checked.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    /**
     * The drawer's container view. isDrawerOpen and closeDrawer are given this container, not
     * mDrawerList.
     */
    private LinearLayout linearDrawer;
    /**
     * The order of the rows in this list is the position order that selectItem switches on.
     */
    private List<CustomListViewAdapter.RowItem> mDrawerItems;

    /**
     * Holds the last dialog this activity stored: the create-group dialog or a contact picker.
     * onLoadFinished and onLoaderReset only touch picker cursors while it is non-null, and onStop
     * dismisses it and clears it.
     */
    private CustomDialogView mCustomDialogView;

    /**
     * The last soulmate coordinates seen by updateSoulmateUi. A change in either one starts a new
     * address lookup. Both start at 0.0, so the first row whose coordinates are not both zero
     * starts a lookup. A row at exactly (0.0, 0.0) does not.
     */
    double latitude, longitude;
    /**
     * Cached from the soulmate row. daysTogetherTimeStamp starts at 0, so the days-together text
     * is first set by the first row whose timestamp is not 0.
     */
    long locationTimestamp, daysTogetherTimeStamp;
    /**
     * The soulmate's reference contact id from the last soulmate row. Fragments read it through
     * getContactId.
     */
    private int contactId;

    /**
     * The current soulmate id. It is the selection argument of the SOULMATE loader.
     * initSoulmateView reads it from preferences or writes it there, depending on its flag, and
     * CheckSoulmateAvailabilityInstance sets it before it posts a handler message. Empty or null
     * means there is no soulmate.
     */
    private String mSoulmateJabberId;
    /**
     * SoulmateName is set only by updateSoulmateUi, and LocationName only by setLocationName when
     * an address result arrives. Both go out in every onSoulmateCursorUpdate call.
     */
    String SoulmateName, LocationName;
    /**
     * The last is_online value. When it changes, the soulmate avatar border is recoloured.
     */
    private int onlineState;

    /**
     * Header views looked up in initSoulmateView when a soulmate id is set. They are reset to null
     * when the id is empty and again in onDestroy.
     */
    CircularImageView myCircularImageView, mSoulmateCircularImageView;
    TextView mSoulmateName, mSoulmateLocation, mSoulmateDaysTogether;

    /**
     * Created without a cursor the first time showAddSoulmateDialogView or showAddMtfDialogView
     * runs. The FRIENDS and MTF loaders then swap their rows in.
     */
    ChatsAddSoulmateAdapter mAddSoulmate, mAddMtf;
    /**
     * onSyncStatusChanged passes each sync status on to whichever of these is non-null.
     */
    onSyncStatusObserverListener mOnSyncStatusObserverListenerCallbackFriends, mOnSyncStatusObserverListenerCallbackMtf;
    /**
     * Receives the full cached soulmate snapshot through onSoulmateCursorUpdate, and the id
     * through onSoulmatePreferenceChanged. Null means no listener, and each call site in this
     * class checks for that first.
     */
    SoulmateFragmentCallback mSoulmateFragmentCallback;
    /**
     * Told whether a soulmate id exists, and told the name and avatar when the avatar changes.
     * Both call sites check for null first.
     */
    ChatsContentFragmentCallback mChatsContentFragmentCallback;
    /**
     * Loaded when the header views are first looked up. Later redraws of the own avatar reuse this
     * object.
     */
    Account myAccount;
    /**
     * Only one address lookup is tracked. runGetAddressTask stops and detaches the previous one
     * before it starts another.
     */
    GetAddressTask mGetAddressTask;
    /**
     * Only one image load is tracked at a time. runLoadImageTask replaces it, and onPause and
     * onStop stop it.
     */
    LoadImageAsyncTask mLoadImageAsyncTask;
    /**
     * Starts as an empty string, so the first non-empty avatar name in a soulmate row counts as a
     * change and triggers a reload in updateSoulmateUi.
     */
    String avatarName = "";

    /**
     * The getters from here down expose the cached soulmate state to fragments. Each returns
     * whatever updateSoulmateUi, setLocationName or CheckSoulmateAvailabilityInstance stored last.
     * Before any row arrives they return Java defaults, or an empty string for the avatar name.
     */
    public int getOnlineState() {
        return onlineState;
    }

    public int getContactId() {
        return contactId;
    }

    public String getmSoulmateJabberId() {
        return mSoulmateJabberId;
    }

    public long getDaysTogetherTimeStamp() {
        return daysTogetherTimeStamp;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getLocationTimestamp() {
        return locationTimestamp;
    }

    public String getSoulmateName() {
        return SoulmateName;
    }

    public String getLocationName() {
        return LocationName;
    }

    public String getAvatarName() {
        return avatarName;
    }

    /**
     * The pending-request state used when there is no soulmate: 0 for none, or
     * MY_CONTACTS_SOULMATE_REQUEST_SENT or MY_CONTACTS_SOULMATE_REQUEST_RECEIVED. initSoulmateView
     * picks the header text from it, and the soulmate branches reset it to 0.
     */
    public int prefRequest = 0;

    /**
     * Delegate holding the shared activity logic
     */
    public final LocationNecessaryTaskMixin mDelegate = new LocationNecessaryTaskMixin();

    /**
     * Listener that is notified when the status of the user's Account has changed
     */
    private XmppConnectionService.OnAccountUpdate mOnAccountUpdateListener = new XmppConnectionService.OnAccountUpdate() {
        // runOnUiThread posts the border update to the UI thread, so views are touched there
        // whichever thread the service calls from.
        @Override
        public void onAccountUpdate() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The own avatar view is null while no soulmate is shown, and then the update
                    // is skipped. The account status is read from the service each time, not
                    // passed in.
                    if (myCircularImageView != null) {
                        int mUserAccountStatus = mDelegate.xmppConnectionService.getAccount().getStatus();
                        LogUtils.LOGD(TAG, "useraccountstatus:" + mUserAccountStatus);
                        myCircularImageView.setBorderColor(UIUtils.getOnlineAccountStatusBorderColor(mUserAccountStatus));
                    }
                }
            });
        }
    };

    /**
     * Created on the UI thread along with the activity, so messages are handled there. The message
     * codes are the ChatsSoulmateTokens values 0, 1, 2 and 5.
     */
    @SuppressWarnings("CanBeFinal")
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // CHECK_FRAGMENT_REFRESH only redraws the header. NON_EMPTY_SOULMATE and EMPTY_SOULMATE
            // first write mSoulmateJabberId to preferences (loadframelayout false) and then replace
            // the content fragment. HIDDEN_SOULMATE reads the id back from preferences before
            // replacing it.
            switch (msg.what) {
                case ChatsSoulmateTokens.CHECK_FRAGMENT_REFRESH:
                    initSoulmateView(false);
                    break;
                // Both of these cases pass on what initSoulmateView returns, so the new fragment
                // is built for whether the id is non-empty after the preference write.
                case ChatsSoulmateTokens.EMPTY_SOULMATE:
                    refreshSoulmateFragmentsAndDataAndViews(initSoulmateView(false));
                    break;
                case ChatsSoulmateTokens.NON_EMPTY_SOULMATE:
                    refreshSoulmateFragmentsAndDataAndViews(initSoulmateView(false));
                    break;
                // With true, initSoulmateView reads back the id that
                // CheckSoulmateAvailabilityInstance has just written as null. The header therefore
                // switches to the no-soulmate prompt before the fragment is replaced.
                case ChatsSoulmateTokens.HIDDEN_SOULMATE:
                    refreshSoulmateFragmentsAndDataAndViews(initSoulmateView(true));
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // checkAccount returns true after it has wiped local data, started WelcomeActivity and
        // called finish. In that case no layout, drawer or loader is set up here.
        if (!checkAccount()) {
            setContentView(R.layout.activity_chats);
            setTitle("Quasafen");

            // Each row's position here is a case in selectItem. Reordering or adding rows means
            // changing that switch as well.
            mDrawerItems = new ArrayList<>(4);
            mDrawerItems.add(new CustomListViewAdapter.RowItem("Notifications", R.drawable.notifications));
            mDrawerItems.add(new CustomListViewAdapter.RowItem("My Profile", R.drawable.my_profile));
            mDrawerItems.add(new CustomListViewAdapter.RowItem("Tutorial", R.drawable.tutorial));
            mDrawerItems.add(new CustomListViewAdapter.RowItem("T&C", R.drawable.tnc));
            mDrawerItems.add(new CustomListViewAdapter.RowItem("About Us", R.drawable.about_us));

            mDrawerLayout = (DrawerLayout) findViewById(R.id.activity_chats_drawer_layout);
            linearDrawer = (LinearLayout) findViewById(R.id.activity_chats_drawer_linear_layout);
            mDrawerList = (ListView) findViewById(R.id.left_drawer);

            // set a custom shadow that overlays the main content when the
            // drawer opens
            mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
            // set up the drawer's list view with items and click listener
            mDrawerList.setAdapter(new CustomListViewAdapter(this, R.layout.drawer_list_item, mDrawerItems));
            // DrawerItemClickListener passes the clicked position to selectItem, which starts the
            // matching screen and closes the drawer.
            mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

            // enable ActionBar app icon to behave as action to toggle nav drawer
            final ActionBar ab = getSupportActionBar();
            // getSupportActionBar can return null, so the display options are set only when an
            // action bar exists.
            if (ab != null) {
                ab.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
                        | ActionBar.DISPLAY_SHOW_HOME
                        | ActionBar.DISPLAY_SHOW_TITLE);
            }

            // ActionBarDrawerToggle ties together the proper interactions
            // between the sliding drawer and the action bar app icon
            mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
                    mDrawerLayout, /* DrawerLayout object */
                    R.drawable.ab_menu_navbar, R.string.drawer_open, /* "open drawer" description for accessibility */
                    R.string.drawer_close) /* "close drawer" description for accessibility */ {
                // Invalidating the menu on both close and open makes onPrepareOptionsMenu run
                // again, so the create-group item is hidden while the drawer is open and shown
                // once it closes.
                @Override
                public void onDrawerClosed(View view) {
                    supportInvalidateOptionsMenu(); // creates call to
                    // onPrepareOptionsMenu()
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    supportInvalidateOptionsMenu(); // creates call to
                    // onPrepareOptionsMenu()
                }
            };
            // Registering the toggle as the drawer listener keeps its indicator in step with the
            // drawer as it slides.
            mDrawerLayout.setDrawerListener(mDrawerToggle);

            // action bar background
            getSupportActionBar().setBackgroundDrawable(
                    new ColorDrawable(getResources().getColor(R.color.background_tab_normal)));

            // Starts the delegate. The menu, dialog and sync code later read its
            // xmppConnectionService and xmppConnectionServiceBound fields.
            mDelegate.onCreate(this);

            // initLoader starts the contact-state query once. onResume calls restartLoader with
            // the same id, so the soulmate state is checked again on every resume.
            getSupportLoaderManager().initLoader(ChatsSoulmateTokens.SOULMATE_CONTACT, null, this);
        }

    }

    /**
     * Cursor adapter shared by both contact pickers. Rows are read with ChatsAddSoulmateQuery
     * column indexes. The MTF loader uses the same projection, so the indexes hold for both
     * pickers.
     */
    public final static class ChatsAddSoulmateAdapter extends CursorAdapter {

        public ChatsAddSoulmateAdapter(Context context, Cursor c) {
            super(context, c);
        }

        /**
         * Keeps the two child views of a row, so bindView does not search the view tree each time
         * a recycled row is rebound.
         */
        private static class ListItemViewHolder {
            CircularImageView friendsCircularImage;
            TextView friendsDisplayName;
        }

        /**
         * Constructs a new blank view (for use by {@link #getView} when a {@link android.view.View} is
         * required.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            final View view = inflater.inflate(R.layout.list_item_friends_row, parent, false);
            final ListItemViewHolder holder = new ListItemViewHolder();
            holder.friendsCircularImage = (CircularImageView) view.findViewById(R.id.list_item_friends_image);
            holder.friendsDisplayName = (TextView) view.findViewById(R.id.list_item_friends_display_name);
            // The add-mtf icon in the shared row layout is hidden in every row this adapter
            // inflates, including the rows of the mtf picker.
            view.findViewById(R.id.list_item_friends_add_mtf_imageview).setVisibility(View.GONE);
            view.setTag(holder);
            return view;
        }

        /**
         * Binds data from cursor to a blank inflated View (for the cursor's current position).
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final ListItemViewHolder holder = (ListItemViewHolder) view.getTag();
            // The is_online value picks a colour resource through UIUtils, which is then resolved
            // against the context's resources.
            final int borderColor = context.getResources().getColor(UIUtils.getOnlineStatusBorderColor(cursor.getInt(ChatsAddSoulmateQuery.IS_ONLINE)));
            holder.friendsCircularImage.setBorderColor(borderColor);
            // The hash is stripped once. The same name is used as the label and as input to
            // getProfileImage.
            String friendsDisplayName = UIUtils.removeHashFromDisplayName(cursor.getString(ChatsAddSoulmateQuery.DISPLAY_NAME));

            // List rows pass 70 here. The own-account header passes 48 and the soulmate avatar
            // passes 384.
            Bitmap bitmap = QuasafenContact.getProfileImage(
                    friendsDisplayName,
                    cursor.getString(ChatsAddSoulmateQuery.AVATAR),
                    70,
                    context);

            holder.friendsCircularImage.setImageBitmap(bitmap);

            holder.friendsDisplayName.setText(friendsDisplayName);
        }
    }

    /**
     * Returns true when setup is incomplete: no stored jabber id, screen setup not done, or no
     * active account. Only then does it clear the default preferences, remove the accounts, delete
     * the provider's rows under the base URI, stop the backend service, start WelcomeActivity and
     * finish. Otherwise it changes nothing and returns false. onCreate and onResume both call it.
     */
    private boolean checkAccount() {
        boolean redirected = false;
        // Logs the three tests joined as text. A fully set-up user logs "setup:falsefalsefalse",
        // and any "true" marks a failing test.
        LogUtils.LOGD(
                TAG,
                "setup:" + TextUtils.isEmpty(PrefUtils.getPrefUserJabberId(this))
                        + !PrefUtils.getPrefScreenSetup(this)
                        + !AccountUtils.hasActiveQuasafenAccounts(this)
        );
        if (TextUtils.isEmpty(PrefUtils.getPrefUserJabberId(this))
                || !PrefUtils.getPrefScreenSetup(this)
                || !AccountUtils.hasActiveQuasafenAccounts(this)) {
            // commit writes synchronously, so the preferences are already cleared when the welcome
            // screen starts.
            PrefUtils.getDefaultSharedPreferences(
                    getApplicationContext())
                    .edit()
                    .clear()
                    .commit();

            AccountUtils.removeAllQuasafenAccounts(this);
            // With no selection and no arguments, the delete covers everything the provider serves
            // under BASE_CONTENT_URI.
            getContentResolver().delete(
                    QuasafenContract.BASE_CONTENT_URI,
                    null,
                    null
            );
            // Runs after the clear, so the jabber id key holds an empty string rather than being
            // absent.
            PrefUtils.setPrefUserJabberId(this, "");
            mDelegate.disconnectToBackendAndDestroyService(this);

            Intent welcomeIntent = new Intent(this, WelcomeActivity.class);
            startActivity(welcomeIntent);

            finish();

            redirected = true;

        }
        return redirected;
    }

    /**
     * Syncs mSoulmateJabberId with preferences in the direction loadframelayout gives: true reads,
     * false writes. It then shows either the soulmate header or the no-soulmate prompt chosen by
     * prefRequest, and looks up or drops the header views. With true it also replaces the content
     * fragment. It restarts the SOULMATE loader when an id exists, notifies both fragment
     * callbacks and returns whether the id is non-empty.
     */
    private boolean initSoulmateView(boolean loadframelayout) {

        LogUtils.LOGD(TAG, "soulmatejid" + PrefUtils.getPrefUserSoulmateJabberId(getApplicationContext()) + loadframelayout);

        // onResume and HIDDEN_SOULMATE pass true to restore the saved id. The other handler cases
        // pass false, so the id CheckSoulmateAvailabilityInstance just chose is saved.
        if (loadframelayout) {
            mSoulmateJabberId = PrefUtils.getPrefUserSoulmateJabberId(getApplicationContext());
        } else {
            PrefUtils.setPrefUserSoulmateJabberId(getApplicationContext(), mSoulmateJabberId);
        }

        LogUtils.LOGD(TAG, "soulmatejid" + mSoulmateJabberId);
        final boolean isSoulmateJidNonEmpty;

        isSoulmateJidNonEmpty = !TextUtils.isEmpty(mSoulmateJabberId);

        // The delegate receives the id on every call, including an empty or null one.
        mDelegate.setSoulmateJId(mSoulmateJabberId);

        if (!isSoulmateJidNonEmpty) {

            final TextView title = (TextView) findViewById(R.id.view_navigation_drawer_avatar_no_soulmate_name_textview);
            final TextView subtitle = (TextView) findViewById(R.id.view_navigation_drawer_avatar_no_soulmate_location_textview);
            final Button enter = (Button) findViewById(R.id.view_navigation_drawer_avatar_no_soulmate_add_heart);
            findViewById(R.id.view_navigation_drawer_avatar_soulmate).setVisibility(View.GONE);
            findViewById(R.id.view_navigation_drawer_avatar_no_soulmate).setVisibility(View.VISIBLE);

            LogUtils.LOGD(TAG, "soulmate request id:" + prefRequest);

            // When prefRequest is 0, the heart button gets this activity as click listener, and
            // onClick opens the add-soulmate picker. A pending sent or received request shows its
            // own texts and removes the listener. Any other value leaves the texts and listener as
            // they were.
            if (prefRequest == 0) {
                title.setText(R.string.no_soulmate);
                subtitle.setText(R.string.no_soulmate_subtitle);
                enter.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.broken, 0, 0);
                enter.setOnClickListener(this);
            } else if (prefRequest == QuasafenContract.ContactStateType.MY_CONTACTS_SOULMATE_REQUEST_SENT) {
                title.setText(R.string.no_soulmate_sent);
                subtitle.setText(R.string.no_soulmate_sent_subtitle);
                enter.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.broken_happy, 0, 0);
                enter.setOnClickListener(null);
            } else if (prefRequest == QuasafenContract.ContactStateType.MY_CONTACTS_SOULMATE_REQUEST_RECEIVED) {
                title.setText(R.string.no_soulmate_received);
                subtitle.setText(R.string.no_soulmate_received_subtitle);
                enter.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.broken_happy, 0, 0);
                enter.setOnClickListener(null);
            }
        }

        if (isSoulmateJidNonEmpty) {
            findViewById(R.id.view_navigation_drawer_avatar_no_soulmate).setVisibility(View.GONE);
            findViewById(R.id.view_navigation_drawer_avatar_soulmate).setVisibility(View.VISIBLE);
            // A confirmed soulmate replaces any pending request, so the request state is reset
            // here.
            prefRequest = 0;
            // The first time a soulmate is shown, the header views and the account are looked up
            // once. Later calls only redraw the own avatar from the account already loaded.
            if (myCircularImageView == null) {
                myAccount = Account.getAccount(this);
                myCircularImageView = (CircularImageView) findViewById(R.id.view_navigation_drawer_avatar_me_circularimageview);
                mSoulmateCircularImageView = (CircularImageView) findViewById(R.id.view_navigation_drawer_avatar_soulmate_circularimageview);
                mSoulmateName = (TextView) findViewById(R.id.view_navigation_drawer_avatar_soulmate_name_textview);
                mSoulmateLocation = (TextView) findViewById(R.id.view_navigation_drawer_avatar_soulmate_location_textview);
                mSoulmateDaysTogether = (TextView) findViewById(R.id.view_navigation_drawer_days_together);

                myCircularImageView.setImageBitmap(QuasafenContact.getProfileImage(
                        myAccount.getAccountNickname(this),
                        myAccount.getAvatar(),
                        48,
                        this));

                // The own avatar gets no border width here. onAccountUpdate sets its border colour
                // from the account status.
                myCircularImageView.setBorderWidth(0);
            } else if (myCircularImageView != null) {
                // A failure while redrawing is caught and ignored, so the previous bitmap stays in
                // place.
                try {
                    myCircularImageView.setImageBitmap(QuasafenContact.getProfileImage(
                            myAccount.getAccountNickname(this),
                            myAccount.getAvatar(),
                            48,
                            this));

                    myCircularImageView.setBorderWidth(0);
                } catch (Exception e) {
                }
            }
        } else {
            // With these references null, onAccountUpdate, the avatar updates and loadImage skip
            // the header until the views are looked up again.
            myCircularImageView = null;
            mSoulmateCircularImageView = null;
            mSoulmateName = null;
            mSoulmateLocation = null;
            mSoulmateDaysTogether = null;
        }

        // update framelayout
        if (loadframelayout) {
            loadFrameContents(isSoulmateJidNonEmpty);
        }
        // The SOULMATE loader runs only when an id exists, because its selection argument is
        // mSoulmateJabberId.
        initLoaders(isSoulmateJidNonEmpty);

        // Runs after the views and loaders are in place, so a listener that reads this activity's
        // getters sees the updated id.
        if (mChatsContentFragmentCallback != null) {
            mChatsContentFragmentCallback.onSoulmatePreferenceChanged(isSoulmateJidNonEmpty);
        }

        if (mSoulmateFragmentCallback != null) {
            mSoulmateFragmentCallback.onSoulmatePreferenceChanged(mSoulmateJabberId);
        }

        return isSoulmateJidNonEmpty;
    }

    /**
     * Stops and detaches any previous lookup, then starts one for the new coordinates. Results
     * come back through setLocationName.
     */
    private void runGetAddressTask(double latitude, double longitude) {
        LogUtils.LOGD(TAG, "mImageCaptureUrirunSaveImageTask");
        if (mGetAddressTask != null) {
            mGetAddressTask.setRunning(false);
            mGetAddressTask.detach();
            mGetAddressTask = null;
        }
        // The activity is passed twice: once as the context and once as the
        // GetAddressTaskCallback.
        mGetAddressTask = new GetAddressTask(this, this);
        mGetAddressTask.execute(latitude, longitude);
    }

    /**
     * Runs once the delegate's service connection is up. The account listener is registered then,
     * so the own avatar border follows account status changes.
     */
    @Override
    public void onBackendServiceConnected() {
        LogUtils.LOGD(TAG, "Backend Service is connected");
        mDelegate.xmppConnectionService.setOnAccountListChangedListener(mOnAccountUpdateListener);
    }

    /**
     * restartLoader drops the previous SOULMATE query, so the new one binds the current
     * mSoulmateJabberId. When loadSoulmateData is false nothing happens, and a loader started
     * earlier stays as it is.
     */
    private void initLoaders(boolean loadSoulmateData) {

        if (loadSoulmateData)
            getSupportLoaderManager().restartLoader(ChatsSoulmateTokens.SOULMATE, null, this);


    }

    /**
     * Uses the same three tests as checkAccount, inverted. The delegate starts only for a fully
     * set-up account.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (!TextUtils.isEmpty(PrefUtils.getPrefUserJabberId(this))
                && PrefUtils.getPrefScreenSetup(this)
                && AccountUtils.hasActiveQuasafenAccounts(this)) {

            mDelegate.onStart(this);
        }

    }

    /**
     * Only logs. The super call still passes results to fragments, as FragmentActivity does.
     */
    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.LOGD(TAG, "onActivityResult0a");

    }

    /**
     * initSoulmateView(true) runs first, so the header and the SOULMATE loader match the saved id.
     * Then checkAccount either redirects, and the service is stopped again, or SOULMATE_CONTACT is
     * restarted. Its result can post a handler message that corrects the header.
     */
    @Override
    protected void onResume() {

        super.onResume();
        initSoulmateView(true);

        if (checkAccount()) {
            mDelegate.disconnectToBackendAndDestroyService(this);
        } else {
            getSupportLoaderManager().restartLoader(ChatsSoulmateTokens.SOULMATE_CONTACT, null, this);
        }

        // reset the conversation column id
        ConversationActivity.columnId = -1;

        // The delegate's resume work runs last, after the soulmate state and loaders are set.
        mDelegate.onResume(this);
    }

    @Override
    protected void onPause() {

        // The delegate pauses before super.onPause. Running tasks are told to stop and their
        // references dropped, so later updates start fresh tasks.
        mDelegate.onPause(this);
        super.onPause();
        if (mGetAddressTask != null) {
            mGetAddressTask.setRunning(false);
            mGetAddressTask = null;
        }
        if (mLoadImageAsyncTask != null) {
            mLoadImageAsyncTask.setRunning(false);
            mLoadImageAsyncTask = null;
        }
    }

    @Override
    protected void onStop() {

        // Dismisses any stored dialog so it does not outlive the visible screen. It detaches the
        // image task, stops the delegate and unregisters this activity as a preference listener.
        super.onStop();
        if (mCustomDialogView != null) {
            mCustomDialogView.dismiss();
            mCustomDialogView = null;
        }
        if (mLoadImageAsyncTask != null) {
            mLoadImageAsyncTask.setRunning(false);
            mLoadImageAsyncTask.detach();
            mLoadImageAsyncTask = null;
        }

        mDelegate.onStop(this);

        SharedPreferences sp = PrefUtils.getDefaultSharedPreferences(this);
        sp.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        // Drops the adapters and header views. The loaders belong to the LoaderManager and are
        // cleaned up with the activity.
        super.onDestroy();

        mAddSoulmate = null;
        mAddMtf = null;
        myCircularImageView = null;
        mSoulmateCircularImageView = null;
        mSoulmateName = null;
        mSoulmateLocation = null;
        mSoulmateDaysTogether = null;
        LogUtils.LOGD(TAG, "destroying chats activity");

    }

    /**
     * Decodes at the soulmate avatar view's current width and height, so it may only run while
     * mSoulmateCircularImageView is non-null. Both callers check that first. The result comes back
     * through loadImage.
     */
    private void runLoadImageTask(Uri mImageCaptureUri) {
        LogUtils.LOGD(TAG, " getSoulmateBitmap mImageCaptureUrirunLoadImageTask" + mImageCaptureUri);
        if (mLoadImageAsyncTask != null) {
            mLoadImageAsyncTask.setRunning(false);
            mLoadImageAsyncTask = null;
        }
        mLoadImageAsyncTask = new LoadImageAsyncTask(this, this, mSoulmateCircularImageView.getWidth(), mSoulmateCircularImageView.getHeight());
        mLoadImageAsyncTask.execute(mImageCaptureUri);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflates the menu that holds action_create_group, whose visibility onPrepareOptionsMenu
        // sets.
        getMenuInflater().inflate(R.menu.activity_chats, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /* Called whenever we call invalidateOptionsMenu() */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Any exception, such as from a null drawer layout or a menu item that is not there, is
        // printed, and the super call still runs.
        try {
            boolean drawerOpen = mDrawerLayout.isDrawerOpen(linearDrawer);
            menu.findItem(R.id.action_create_group).setVisible(!drawerOpen);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean returnValue = true;


        // When the toggle consumes the item, as for the home icon, no menu id is checked and true
        // is returned.
        if (!mDrawerToggle.onOptionsItemSelected(item)) {
            switch (item.getItemId()) {
                case R.id.action_create_group:
                    // A group is created only while the account is online. Otherwise the tap only
                    // logs and still returns true.
                    if (mDelegate.xmppConnectionService.getAccount().getStatus() == Account.STATUS_ONLINE) {
                        mCustomDialogView = showCreateGroupDialog();
                    } else {
                        LogUtils.LOGD(TAG, "error creating group");
                    }
                    break;
                default:
                    returnValue = super.onOptionsItemSelected(item);
                    break;
            }
        }

        return returnValue;
    }

    /**
     * Shows a dialog with a text field for the group name. The caller stores the returned dialog,
     * so onStop can dismiss it.
     */
    private CustomDialogView showCreateGroupDialog() {

        final CustomDialogView d = new CustomDialogView(this, CustomDialogView.TYPE_NORMAL_NO_OUTSIDE_TOUCH_WITH_EDIT_TEXT);

        d.getTitle().setText(getString(R.string.dialog_create_group_title));

        d.getEditText().setHint(R.string.group_name);
        d.getPositive().setText(R.string.create);
        d.getNegative().setText(R.string.cancel);
        d.setNegativeAsCancel(CustomDialogView.TYPE_CANCEL_NO_EXIT);

        d.getPositive().setOnClickListener(
                new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LogUtils.LOGD(TAG, "in group click");
                        // While the service is not bound the button does nothing, and the dialog
                        // stays open.
                        if (mDelegate.xmppConnectionServiceBound) {
                            d.getProgressBar().setVisibility(
                                    View.VISIBLE);
                            LogUtils.LOGD(TAG, "in group click not returned");


                            Account account = mDelegate.xmppConnectionService.getAccount();

                            // The room address is a random UUID with its four dashes removed (32
                            // hex characters), then the user's jabber id and a fixed conference
                            // host. Two groups from the same user therefore get different
                            // addresses. The typed group name goes only into the Muc.
                            String conferenceJid = UUID.randomUUID().toString().replaceAll("-", "") + PrefUtils.getPrefUserJabberId(ChatsActivity.this) + "@conference.chat.example";
                            // The bookmark is marked autojoin and added to the account's list, and
                            // the list is pushed through the service before the room is joined.
                            final Bookmark bookmark = new Bookmark(conferenceJid);
                            bookmark.setAutojoin(true);
                            account.getBookmarks().add(bookmark);
                            mDelegate.xmppConnectionService.pushBookmarks();
                            Muc mMuc = new Muc(
                                    conferenceJid,
                                    d.getEditText().getText().toString());
                            mDelegate.xmppConnectionService.joinMuc(mMuc);
                            // The dialog closes only after the join call. If the service is
                            // unbound, the dialog stays up.
                            d.getDialog().dismiss();

                        }
                    }
                });

        d.show();
        return d;
    }

    /**
     * Required by NecessaryTaskActivity; this screen has nothing to do here.
     */
    @Override
    public void onProceed() {
    }

    @Override
    public void initSyncObserverHandler() {
        LogUtils.LOGD(TAG, "initSyncObserverHandler");
        // Passes this activity to the delegate, which registers the sync observer.
        // removeSyncStatusObserverHandler undoes this.
        mDelegate.initSyncObserverHandler(this);
    }

    @Override
    public void removeSyncStatusObserverHandler() {
        mDelegate.removeSyncObserverHandler(this);

    }

    /**
     * Callback invoked by {@link LocationNecessaryTaskMixin} with the sync
     * status
     *
     * @param isSyncDone
     */
    @Override
    public void onSyncStatusChanged(boolean isSyncDone) {

        // Both listeners are notified first, whatever the service state is.
        if (mOnSyncStatusObserverListenerCallbackFriends != null) {
            mOnSyncStatusObserverListenerCallbackFriends.onSyncStatusChanged(isSyncDone);
        }

        if (mOnSyncStatusObserverListenerCallbackMtf != null) {
            mOnSyncStatusObserverListenerCallbackMtf.onSyncStatusChanged(isSyncDone);
        }

        // while syncing, request presence from synced contacts when online and join new groups
        if (!isSyncDone && mDelegate.xmppConnectionServiceBound) {

            // Presence is requested only while the account is online. joinNewGroups runs whenever
            // the service is bound during a sync, online or not.
            if (mDelegate.xmppConnectionService.getAccount().getStatus() == Account.STATUS_ONLINE)
                mDelegate.xmppConnectionService.requestPresenceFromSyncedContacts();
            mDelegate.xmppConnectionService.joinNewGroups();
        }
    }

    /**
     * Creates the {@link Loader} for the given token.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int token,
                                         Bundle bundle) {
        final Loader<Cursor> loader;
        // Each token maps to one content URI, projection, selection and order. An unknown id
        // returns null.
        switch (token) {
            case ChatsSoulmateTokens.SOULMATE:
                // Selects rows whose jid equals mSoulmateJabberId, newest _id first, on a URI that
                // addDistinctParameterWithLimit has given "1". updateSoulmateUi reads only the
                // first row.
                loader = new CursorLoader(
                        this,
                        QuasafenContract.addDistinctParameterWithLimit(QuasafenContract.Soulmate.buildSoulmateQueryUri(), "1"),
                        ChatsSoulmateQuery.PROJECTION,
                        "quasafen_soulmate.jid =? ",
                        new String[]{mSoulmateJabberId},
                        "quasafen_soulmate._id DESC");
                break;

            case ChatsSoulmateTokens.NOTIFICATIONS:
                // Unread notifications with the two ChatsNotificationQuery columns. onLoadFinished
                // only checks this cursor.
                loader = new CursorLoader(
                        this,
                        QuasafenContract.Notifications.buildUnreadNotificationsQueryUri(),
                        ChatsNotificationQuery.PROJECTION,
                        null,
                        null,
                        null);
                break;

            case ChatsSoulmateTokens.FRIENDS:
                // The FRIENDS picker and the MTF picker differ only in URI, which decides which
                // contacts are offered.
                loader = new CursorLoader(
                        this,
                        QuasafenContract.Contacts.buildAddSoulmateDialogUri(),
                        ChatsAddSoulmateQuery.PROJECTION,
                        null,
                        null,
                        null);
                break;

            case ChatsSoulmateTokens.MTF:
                // This also uses ChatsAddSoulmateQuery.PROJECTION, which matches ChatsAddMtfQuery
                // column for column, so the shared adapter's indexes are correct.
                loader = new CursorLoader(
                        this,
                        QuasafenContract.Contacts.buildAddMtfDialogUri(),
                        ChatsAddSoulmateQuery.PROJECTION,
                        null,
                        null,
                        null);
                break;

            case ChatsSoulmateTokens.SOULMATE_CONTACT:
                LogUtils.LOGD(TAG, "creating soulmate query loader");
                // All contacts in soulmate, request-received or request-sent state, ordered by
                // raw_contact_id ascending. CheckSoulmateAvailabilityInstance reduces these rows
                // to one header state.
                loader = new CursorLoader(
                        this,
                        QuasafenContract.Contacts.buildContactSoulmateQueryUri(),
                        SoulmateQuery.PROJECTION,
                        "contact_state IN (?,?,?) ",
                        new String[]{String.valueOf(QuasafenContract.ContactStateType.MY_CONTACTS_SOULMATE), String.valueOf(QuasafenContract.ContactStateType.MY_CONTACTS_SOULMATE_REQUEST_RECEIVED), String.valueOf(QuasafenContract.ContactStateType.MY_CONTACTS_SOULMATE_REQUEST_SENT)},
                        FriendsSortOrder.DEFAULT_SORT_ORDER_ID_ASC);
                break;
            default:
                loader = null;
                break;
        }

        return loader;

    }

    /**
     * A callback method invoked by the loader when data is loaded
     * into the supplied {@link Cursor}.
     */
    @Override
    public void onLoadFinished(
            Loader<Cursor> cursorLoader,
            Cursor cursor) {
        switch (cursorLoader.getId()) {
            case ChatsSoulmateTokens.SOULMATE:

                Utils.checkCursor(cursor, "SOULMATE query");
                updateSoulmateUi(cursor);
                break;

            case ChatsSoulmateTokens.NOTIFICATIONS:
                Utils.checkCursor(cursor, "NOTIFICATION Query");
                break;

            case ChatsSoulmateTokens.FRIENDS:
                // The cursor goes into the adapter only when both the adapter and a dialog exist;
                // otherwise this result is not shown. swapCursor leaves closing the old cursor to
                // the loader that owns it.
                if (mAddSoulmate != null && mCustomDialogView != null) {
                    mAddSoulmate.swapCursor(cursor);
                }
                LogUtils.LOGD(
                        TAG,
                        "onLoadfinished:"
                                + (mAddSoulmate != null) + (mCustomDialogView == null ? false
                                : true));
                Utils.checkCursor(cursor, "ChatsAddSoulmateQuery");
                break;

            case ChatsSoulmateTokens.MTF:
                if (mAddMtf != null && mCustomDialogView != null) {
                    mAddMtf.swapCursor(cursor);
                }
                LogUtils.LOGD(
                        TAG,
                        "onLoadfinished:"
                                + (mAddMtf != null) + (mCustomDialogView == null ? false
                                : true));
                Utils.checkCursor(cursor, "ChatsAddMtfQuery");
                break;

            case ChatsSoulmateTokens.SOULMATE_CONTACT:
                LogUtils.LOGD(TAG, "creating soulmate query loader finished");
                Utils.checkCursor(cursor, "SOULMATE CONTACT query");
                // This result decides whether the header shows a soulmate, a pending request or
                // the empty prompt.
                CheckSoulmateAvailabilityInstance(cursor);
                break;
            default:
                break;
        }
    }

    /**
     * Compares the contact rows with the cached id and prefRequest, and posts at most one handler
     * message, so the header is rebuilt only for a real state change. An empty result clears a
     * shown soulmate or pending request with HIDDEN_SOULMATE. Otherwise it collects the distinct
     * contact states and the soulmate row's jid. A confirmed soulmate state then hides any pending
     * requests.
     */
    private void CheckSoulmateAvailabilityInstance(
            Cursor cursor) {

        Utils.checkCursor(cursor, "SoulmateViews");
        String jid = null;

        if (cursor == null || cursor.getCount() < 1) {
            // Acts only if something was shown before. With no soulmate and no pending request, an
            // empty result posts nothing.
            if (!TextUtils.isEmpty(mSoulmateJabberId) || prefRequest != 0) {

                prefRequest = 0;
                PrefUtils.setPrefUserSoulmateJabberId(this.getApplicationContext(), null);
                handler.sendEmptyMessage(ChatsSoulmateTokens.HIDDEN_SOULMATE);
                LogUtils.LOGD(TAG, "soulmate empty 4");
            }
        } else {

            // Rewinds to before the first row, so the loop sees every row wherever the cursor was
            // left.
            cursor.moveToPosition(-1);
            HashSet<Integer> contactType = new HashSet<>();


            // If several rows are in soulmate state, jid ends up holding the last one in
            // raw_contact_id order.
            while (cursor.moveToNext()) {
                if (!contactType.contains(cursor.getInt(SoulmateQuery.CONTACT_STATE))) {
                    contactType.add(cursor.getInt(SoulmateQuery.CONTACT_STATE));
                }

                if (cursor.getInt(SoulmateQuery.CONTACT_STATE) == QuasafenContract.ContactStateType.MY_CONTACTS_SOULMATE) {
                    jid = cursor.getString(SoulmateQuery.JID);
                }
            }

            // A confirmed soulmate wins: the set is cut to that one state, so the request branches
            // below cannot fire. For example, the states {soulmate, request sent} become
            // {soulmate}.
            if(contactType.contains(QuasafenContract.ContactStateType.MY_CONTACTS_SOULMATE)){
                contactType.clear();
                contactType.add(QuasafenContract.ContactStateType.MY_CONTACTS_SOULMATE);
            }


            LogUtils.LOGD(TAG, "Existing contact types:" + contactType.toString());
            // The branches are tried in order. A non-empty soulmate jid that differs from the
            // cached id, ignoring case, replaces it and rebuilds the soulmate view.
            if (!TextUtils.isEmpty(jid) && !jid.equalsIgnoreCase(mSoulmateJabberId)) {
                prefRequest = 0;
                mSoulmateJabberId = jid;
                handler.sendEmptyMessage(ChatsSoulmateTokens.NON_EMPTY_SOULMATE);
                LogUtils.LOGD(TAG, "soulmate empty 01");
            } else if (TextUtils.isEmpty(mSoulmateJabberId) && contactType.contains(QuasafenContract.ContactStateType.MY_CONTACTS_SOULMATE)) {
                prefRequest = 0;
                mSoulmateJabberId = jid;
                handler.sendEmptyMessage(ChatsSoulmateTokens.NON_EMPTY_SOULMATE);
                LogUtils.LOGD(TAG, "soulmate empty 1");
            } else if (!TextUtils.isEmpty(mSoulmateJabberId) && !contactType.contains(QuasafenContract.ContactStateType.MY_CONTACTS_SOULMATE)) {
                prefRequest = 0;
                mSoulmateJabberId = jid;
                PrefUtils.setPrefUserSoulmateJabberId(this.getApplicationContext(), null);
                handler.sendEmptyMessage(ChatsSoulmateTokens.EMPTY_SOULMATE);
                LogUtils.LOGD(TAG, "soulmate empty 2");
            } else if (contactType.contains(QuasafenContract.ContactStateType.MY_CONTACTS_SOULMATE_REQUEST_RECEIVED) && prefRequest != QuasafenContract.ContactStateType.MY_CONTACTS_SOULMATE_REQUEST_RECEIVED) {
                LogUtils.LOGD(TAG, "soulmate empty 31");
                mSoulmateJabberId = jid;
                prefRequest = QuasafenContract.ContactStateType.MY_CONTACTS_SOULMATE_REQUEST_RECEIVED;
                handler.sendEmptyMessage(ChatsSoulmateTokens.CHECK_FRAGMENT_REFRESH);
            } else if (contactType.contains(QuasafenContract.ContactStateType.MY_CONTACTS_SOULMATE_REQUEST_SENT) && prefRequest != QuasafenContract.ContactStateType.MY_CONTACTS_SOULMATE_REQUEST_SENT) {
                LogUtils.LOGD(TAG, "soulmate empty 32");
                // Same as the received branch but for a sent request. mSoulmateJabberId is set to
                // the null jid, so the handler's initSoulmateView(false) saves an empty id.
                prefRequest = QuasafenContract.ContactStateType.MY_CONTACTS_SOULMATE_REQUEST_SENT;
                mSoulmateJabberId = jid;
                handler.sendEmptyMessage(ChatsSoulmateTokens.CHECK_FRAGMENT_REFRESH);
            } else if (contactType.isEmpty() && prefRequest != 0) {
                mSoulmateJabberId = jid;
                handler.sendEmptyMessage(ChatsSoulmateTokens.EMPTY_SOULMATE);
                prefRequest = 0;
                LogUtils.LOGD(TAG, "soulmate empty 33");
            }
        }
    }

    /**
     * Reads the first soulmate row and compares each value with its cached field. A new location
     * starts an address lookup. A new avatar redraws the image and fetches the full one. A new
     * online state recolours the border, and the name and days-together texts are set. The
     * snapshot goes to mSoulmateFragmentCallback here only when neither the location nor the
     * avatar changed. Otherwise setLocationName, or getSoulmateBitmap when it runs, sends it.
     */
    private void updateSoulmateUi(Cursor cursor) {
        Utils.checkCursor(cursor, "chats activity soulmate");

        if (cursor != null && cursor.getCount() >= 1) {
            cursor.moveToFirst();
            // These locals shadow the fields with the same names. "this." marks the cached copies
            // they are compared with.
            long daysTogetherTimeStamp = cursor.getLong(ChatsSoulmateQuery.SOULMATE_SERVER_CREATED_TIMESTAMP);
            double latitude = cursor.getDouble(ChatsSoulmateQuery.LOCATION_LATITUDE);
            double longitude = cursor.getDouble(ChatsSoulmateQuery.LOCATION_LONGITUDE);
            long locationTimestamp = cursor.getLong(ChatsSoulmateQuery.LOCATION_TIMESTAMP);
            String SoulmateName = UIUtils.removeHashFromDisplayName(cursor.getString(ChatsSoulmateQuery.DISPLAY_NAME));
            String avatarName = cursor.getString(ChatsSoulmateQuery.AVATAR);
            int onlineState = cursor.getInt(ChatsSoulmateQuery.IS_ONLINE);
            int contactId = cursor.getInt(ChatsSoulmateQuery.SOULMATE_REFERENCE_CONTACT_ID);

            boolean needsUpdate = true;
            //update location if changes:
            if (latitude != this.latitude || longitude != this.longitude) {
                // The coordinates and timestamp are cached before the lookup returns, so
                // setLocationName sends the new values. Example: cached (0.0, 0.0) and a row at
                // (12.5, 77.6) start a lookup and suppress the direct callback.
                runGetAddressTask(latitude, longitude);
                this.latitude = latitude;
                this.longitude = longitude;
                this.locationTimestamp = locationTimestamp;
                needsUpdate = false;
            }

            /* get profile picture if changed */
            if (!TextUtils.isEmpty(avatarName) && !avatarName.equalsIgnoreCase(this.avatarName)) {
                // The bitmap from getProfileImage is shown at once. this.avatarName is set before
                // getSoulmateBitmap runs, because that method reads the field. If the view is
                // null, the avatar stays uncached and the next row tries again.
                if (mSoulmateCircularImageView != null) {
                    mSoulmateCircularImageView.setImageBitmap(QuasafenContact.getProfileImage(SoulmateName, avatarName, 384, this));
                    this.avatarName = avatarName;
                    getSoulmateBitmap();
                }

                // The content fragment hears of the avatar change even when the header view is not
                // bound.
                if (mChatsContentFragmentCallback != null) {
                    mChatsContentFragmentCallback.onSoulmateCursorUpdate(SoulmateName, avatarName);
                }
                needsUpdate = false;
            } else {
                // The avatar is the same but the name is new. The generated image is drawn again,
                // because getProfileImage also takes the name.
                if (!TextUtils.isEmpty(SoulmateName) && !SoulmateName.equalsIgnoreCase(this.SoulmateName)) {
                    if (mSoulmateCircularImageView != null) {
                        mSoulmateCircularImageView.setImageBitmap(QuasafenContact.getProfileImage(SoulmateName, avatarName, 384, this));
                    }
                }
            }
            // The border colour comes from the online state, so it is recomputed only when that
            // state differs from the cached one.
            if (onlineState != this.onlineState) {
                if (mSoulmateCircularImageView != null) {
                    mSoulmateCircularImageView.setBorderColor(getResources().getColor(UIUtils.getOnlineStatusBorderColor(onlineState)));

                }

                this.onlineState = onlineState;
            }

            /* update ui */

            if (!TextUtils.isEmpty(SoulmateName) && !SoulmateName.equalsIgnoreCase(this.SoulmateName)) {
                // The name is compared ignoring case, so a change in letter case alone leaves the
                // label as it was.
                mSoulmateName.setText(SoulmateName);

            }
            // The label is rebuilt only when the timestamp changed. TimeUtils turns it into the
            // days-together text.
            if (daysTogetherTimeStamp != this.daysTogetherTimeStamp) {
                mSoulmateDaysTogether.setText(TimeUtils.getDaysTogetherTime(this, daysTogetherTimeStamp));
                this.daysTogetherTimeStamp = daysTogetherTimeStamp;
            }
            this.daysTogetherTimeStamp = daysTogetherTimeStamp;
            /* update instance variables */
            this.SoulmateName = SoulmateName;
            this.onlineState = onlineState;
            this.contactId = contactId;
            // needsUpdate is still true only when neither the location branch nor the avatar
            // branch ran.
            if (needsUpdate && mSoulmateFragmentCallback != null) {
                mSoulmateFragmentCallback.onSoulmateCursorUpdate(latitude, longitude, LocationName, SoulmateName,
                        daysTogetherTimeStamp, locationTimestamp, avatarName, onlineState, contactId);

            }
        }
    }

    /**
     * Gets the full-quality soulmate avatar. A stored file larger than 1024 bytes is used as it
     * is. Otherwise the image is downloaded with Ion into a temp file and kept only if it is
     * larger than 1024 bytes. Both success paths load the image into the header and send the
     * cached snapshot to mSoulmateFragmentCallback.
     */
    private void getSoulmateBitmap() {
        LogUtils.LOGD(TAG, "getSoulmateBitmap start");
        File check = FileUtils.returnProfileImageFile(avatarName);

        if (check.exists() && (check.length() > 1024)) {

            LogUtils.LOGD(TAG, "getSoulmateBitmap file exist not downloading");
            if (mSoulmateCircularImageView != null) {
                runLoadImageTask(Uri.parse(FileUtils.getHqProfileImagePath(avatarName)));
            }

            if (mSoulmateFragmentCallback != null) {
                mSoulmateFragmentCallback.onSoulmateCursorUpdate(latitude, longitude, LocationName,
                        SoulmateName, daysTogetherTimeStamp, locationTimestamp, avatarName, onlineState, contactId);
            }
        } else {
            LogUtils.LOGD(TAG, "getSoulmateBitmap in.quasafen.conversations.Config.MediaDownload.returnProfileImageUrl(avatarName)" + Config.MediaDownload.returnProfileImageUrl(avatarName));
            // The download goes to a temp file first, and moveHqProfileImageTo runs only after the
            // size check, so a failed or short download never takes the place of a stored image.
            final File imageStored = FileUtils.returnTempDownloadFile(this);
            Ion
                    .with(this)
                    .load(Config.MediaDownload.returnProfileImageUrl(avatarName))
                    .write(imageStored)
                    .setCallback(new FutureCallback<File>() {
                                     @Override
                                     public void onCompleted(Exception e, File result) {
                                         // On error, the partial temp file is deleted and nothing
                                         // else changes.
                                         if (e != null) {
                                             imageStored.delete();
                                         } else {
                                             Log.d("getSoulmateBitmap result in:", result.toString());
                                             if (imageStored.length() > 1024) {
                                                 // Once moved, the file is read from its final path,
                                                 // the same one the cached-file branch uses.
                                                 FileUtils.moveHqProfileImageTo(imageStored, avatarName);
                                                 if (mSoulmateCircularImageView != null) {
                                                     runLoadImageTask(Uri.parse(FileUtils.getHqProfileImagePath(avatarName)));
                                                 }

                                                 if (mSoulmateFragmentCallback != null) {
                                                     mSoulmateFragmentCallback.onSoulmateCursorUpdate(latitude, longitude, LocationName,
                                                             SoulmateName, daysTogetherTimeStamp, locationTimestamp, avatarName, onlineState, contactId);
                                                 }
                                             } else {
                                                 // download too small to be a valid image
                                                 LogUtils.LOGD(TAG, "getSoulmateBitmap 404 file present");

                                                 imageStored.delete();
                                             }
                                         }
                                     }
                                 }
                    );
        }
    }

    /**
     * Only the picker loaders hand their cursors to adapters, so only they need swapCursor(null)
     * to release them before the loader closes the data.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

        switch (cursorLoader.getId()) {

            case ChatsSoulmateTokens.FRIENDS:
                if (mAddSoulmate != null && mCustomDialogView != null) {
                    mAddSoulmate.swapCursor(null);
                }

                LogUtils.LOGD(TAG, "onLoaderReset:" + (mAddSoulmate != null)
                        + (mCustomDialogView == null ? false : true));
                break;

            case ChatsSoulmateTokens.MTF:
                if (mAddMtf != null && mCustomDialogView != null) {
                    mAddMtf.swapCursor(null);
                }
                LogUtils.LOGD(TAG, "onLoaderReset:" + (mAddMtf != null) + (mCustomDialogView == null ? false : true));
                break;
            default:
                break;
        }

    }

    /**
     * Required by the listener interface; no preference key is handled here.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }


    @Override
    public void onClick(
            View v) {
        // Only the no-soulmate heart button is handled. initSoulmateView gives it this listener
        // only when prefRequest is 0.
        switch (v.getId()) {
            case R.id.view_navigation_drawer_avatar_no_soulmate_add_heart:
                showAddSoulmateDialogView();
                mDrawerLayout.closeDrawer(linearDrawer);
                break;
            default:
                break;
        }
    }


    /**
     * show add soulmate view
     */
    public void showAddSoulmateDialogView() {
        // The dialog is stored before the loader restarts. onLoadFinished swaps the FRIENDS cursor
        // in only while mCustomDialogView is non-null.
        if (mAddSoulmate == null) {
            mAddSoulmate = new ChatsAddSoulmateAdapter(this, null);
        }
        mCustomDialogView = showAddSoulmateDialog();
        getSupportLoaderManager().restartLoader(ChatsSoulmateTokens.FRIENDS, null, this);
    }

    /**
     * show add mtf view
     */
    public void showAddMtfDialogView() {
        // Same order as the soulmate picker, with the mtf adapter and the MTF loader.
        if (mAddMtf == null) {
            mAddMtf = new ChatsAddSoulmateAdapter(this, null);
        }
        mCustomDialogView = showAddMtfDialog();
        getSupportLoaderManager().restartLoader(ChatsSoulmateTokens.MTF, null, this);
    }

    /**
     * A picker dialog bound to mAddSoulmate. Picking a row closes it and opens a confirmation for
     * that contact. Done only closes it.
     */
    private CustomDialogView showAddSoulmateDialog() {

        final CustomDialogView d = new CustomDialogView(
                this,
                CustomDialogView.TYPE_NORMAL_NO_OUTSIDE_TOUCH_WITH_LIST_VIEW);
        d.getTitle().setText(getString(R.string.dialog_add_soulmate_title));
        d.getPositive().setText(R.string.done);
        d.getPositive().setOnClickListener(
                new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        d.dismiss();
                    }
                });
        d.getNegative().setText(R.string.cancel);
        ListView listView = d.getListview();
        d.setNegativeAsCancel(CustomDialogView.TYPE_CANCEL_NO_EXIT);
        listView.setAdapter(mAddSoulmate);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(
                    AdapterView<?> adapterView,
                    View view,
                    int position,
                    long id) {
                LogUtils.LOGD(TAG, "itemClick");

                // On a cursor-backed list, getItemAtPosition returns the cursor moved to that row.
                // The jid and name are copied out before the dialog is dismissed.
                Cursor c = (Cursor) adapterView.getItemAtPosition(position);
                final String jId = c.getString(ChatsAddSoulmateQuery.JID);
                final String friendsDisplayName = UIUtils.removeHashFromDisplayName(c.getString(ChatsAddSoulmateQuery.DISPLAY_NAME));
                d.dismiss();
                showAddSoulmateDialog(friendsDisplayName, jId);
            }
        });

        d.show();
        return d;
    }

    /**
     * Same as the soulmate picker, but bound to mAddMtf, and a pick leads to the mtf confirmation.
     */
    private CustomDialogView showAddMtfDialog() {

        final CustomDialogView d = new CustomDialogView(
                this,
                CustomDialogView.TYPE_NORMAL_NO_OUTSIDE_TOUCH_WITH_LIST_VIEW);
        d.getTitle().setText(getString(R.string.dialog_add_mtf_title));
        d.getPositive().setText(R.string.done);
        d.getPositive().setOnClickListener(
                new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        d.dismiss();
                    }
                });
        d.getNegative().setText(R.string.cancel);
        ListView listView = d.getListview();
        d.setNegativeAsCancel(CustomDialogView.TYPE_CANCEL_NO_EXIT);
        listView.setAdapter(mAddMtf);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(
                    AdapterView<?> adapterView,
                    View view,
                    int position,
                    long id) {
                LogUtils.LOGD(TAG, "itemClick");
                Cursor c = (Cursor) adapterView.getItemAtPosition(position);
                final String jId = c.getString(ChatsAddSoulmateQuery.JID);
                final String friendsDisplayName = UIUtils.removeHashFromDisplayName(c.getString(ChatsAddSoulmateQuery.DISPLAY_NAME));
                d.dismiss();
                showAddMtfDialog(friendsDisplayName, jId);
            }
        });

        d.show();
        return d;
    }

    /**
     * A confirmation dialog with the contact's name put into the message by String.format. Only
     * the positive button sends the request, and the negative button cancels.
     */
    public void showAddSoulmateDialog(final String friendsDisplayName, final String jabberID) {

        final CustomDialogView d = new CustomDialogView(
                this,
                CustomDialogView.TYPE_NORMAL_NO_OUTSIDE_TOUCH);
        d.getTitle().setText(getString(R.string.dialog_add_soulmate_title));
        String dialogMessage = String.format(
                getString(R.string.dialog_add_soulmate_message),
                friendsDisplayName);
        d.getMessage().setText(
                dialogMessage);

        d.getPositive().setText(R.string.send);
        d.getNegative().setText(R.string.dismiss);

        d.setNegativeAsCancel(CustomDialogView.TYPE_CANCEL_NO_EXIT);

        d.getPositive().setOnClickListener(
                new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The request is sent before the dialog closes. Its result is shown later
                        // as a notice, separate from this dialog.
                        performAddSoulmateTask(friendsDisplayName, jabberID);
                        d.dismiss();
                    }
                });
        d.show();
    }

    public void showAddMtfDialog(final String friendsDisplayName, final String jabberID) {

        final CustomDialogView d = new CustomDialogView(
                this,
                CustomDialogView.TYPE_NORMAL_NO_OUTSIDE_TOUCH);
        d.getTitle().setText(getString(R.string.dialog_add_mtf_title));
        String dialogMessage = String.format(
                getString(R.string.dialog_add_mtf_message),
                friendsDisplayName);
        d.getMessage().setText(
                dialogMessage);

        d.getPositive().setText(R.string.send);
        d.getNegative().setText(R.string.dismiss);

        d.setNegativeAsCancel(CustomDialogView.TYPE_CANCEL_NO_EXIT);

        d.getPositive().setOnClickListener(
                new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Sends the mtf request for the chosen jid and closes the confirmation.
                        // The result is reported later as a notice.
                        performAddMtfTask(friendsDisplayName, jabberID);
                        d.dismiss();
                    }
                });
        d.show();
    }

    /**
     * Sends the add-mtf request through the Volley socket. A success response marks the contact as
     * mtf-request-sent and shows a done notice. A failure, error or other-error response, or a
     * network error, shows an error notice. Any other response code is ignored.
     */
    private void performAddMtfTask(final String friendsDisplayName, final String jabberID) {
        VolleyServiceSocket volleyServiceSocket = VolleyServiceSocketFactory.create(
                this,
                new Response.Listener<Object>() {
                    @Override
                    public void onResponse(Object response) {
                        String responseString = response.toString();
                        LogUtils.LOGD(TAG, responseString);
                        // Utils.checkResponseString maps the raw response text to one of the
                        // QuasafenUtils result codes that the switch handles.
                        int responseInt = Utils.checkResponseString(responseString);
                        switch (responseInt) {
                            case QuasafenUtils.INT_SUCCESS:
                                updateAddMTFDatabase(jabberID);
                                String message = String.format(
                                        getString(R.string.crouton_mtf_add_done),
                                        friendsDisplayName);
                                CroutonUtils.showCrouton(
                                        ChatsActivity.this,
                                        message,
                                        CroutonUtils.CROUTON_MTF_ADD_DONE);
                                break;

                            case QuasafenUtils.INT_FAILURE:
                            case QuasafenUtils.INT_ERROR:
                            case QuasafenUtils.INT_OTHER_ERROR:
                                String messageError = String.format(
                                        getString(R.string.crouton_mtf_add_error),
                                        friendsDisplayName);
                                CroutonUtils.showCrouton(
                                        ChatsActivity.this,
                                        messageError,
                                        CroutonUtils.CROUTON_MTF_ADD_ERROR);
                                break;
                            default:
                                break;
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CroutonUtils.showCrouton(
                                ChatsActivity.this,
                                String.format(getString(R.string.crouton_mtf_add_error), friendsDisplayName),
                                CroutonUtils.CROUTON_MTF_ADD_ERROR);
                    }
                }
        );
        // The request for this jid is set up first, and processVolleyServiceRequest then
        // dispatches it.
        volleyServiceSocket.sendAddMtfRequest(jabberID);
        volleyServiceSocket.processVolleyServiceRequest();
    }

    /**
     * Updates the contact row found by jid: its state becomes MY_CONTACTS_MTF_REQUEST_SENT and its
     * external import hashcode is set to an empty string.
     */
    private void updateAddMTFDatabase(final String jabberID) {

        ContentValues dataToInsert = new ContentValues(2);
        dataToInsert.put("contact_state", Integer.valueOf(QuasafenContract.ContactStateType.MY_CONTACTS_MTF_REQUEST_SENT));
        dataToInsert.put("contact_external_import_hashcode", "");

        getContentResolver().update(QuasafenContract.Contacts.buildJIdUri(jabberID), dataToInsert, null, null);
    }

    /**
     * Same flow as the mtf request, except that INT_ERROR gets its own "already" message. Failure
     * and other-error share the general error text.
     */
    private void performAddSoulmateTask(final String friendsDisplayName, final String jabberID) {
        VolleyServiceSocket volleyServiceSocket = VolleyServiceSocketFactory.create(
                this,
                new Response.Listener<Object>() {
                    @Override
                    public void onResponse(Object response) {
                        String responseString = response.toString();
                        LogUtils.LOGD(TAG, responseString);
                        int responseInt = Utils.checkResponseString(responseString);
                        switch (responseInt) {
                            case QuasafenUtils.INT_SUCCESS:
                                updateAddSoulmateDatabase(jabberID);

                                String message = String.format(
                                        getString(R.string.crouton_soulmate_add_done),
                                        friendsDisplayName);

                                CroutonUtils.showCrouton(
                                        ChatsActivity.this,
                                        message, CroutonUtils.CROUTON_SOULMATE_ADD_DONE);

                                break;

                            case QuasafenUtils.INT_ERROR:
                                String messageAlreadyError = String.format(
                                        getString(R.string.crouton_soulmate_already_error),
                                        friendsDisplayName);
                                CroutonUtils.showCrouton(
                                        ChatsActivity.this,
                                        messageAlreadyError,
                                        CroutonUtils.CROUTON_SOULMATE_ADD_ERROR);
                                break;
                            case QuasafenUtils.INT_FAILURE:
                            case QuasafenUtils.INT_OTHER_ERROR:
                                String messageError = String.format(
                                        getString(R.string.crouton_soulmate_add_error),
                                        friendsDisplayName);
                                CroutonUtils.showCrouton(
                                        ChatsActivity.this,
                                        messageError,
                                        CroutonUtils.CROUTON_SOULMATE_ADD_ERROR);
                                break;
                            default:
                                break;
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CroutonUtils.showCrouton(
                                ChatsActivity.this,
                                String.format(getString(R.string.crouton_soulmate_add_error), friendsDisplayName),
                                CroutonUtils.CROUTON_SOULMATE_ADD_ERROR);
                    }
                }
        );
        volleyServiceSocket.sendAddSoulmateRequest(jabberID);
        volleyServiceSocket.processVolleyServiceRequest();
    }

    /**
     * The request-sent state puts the contact inside the SOULMATE_CONTACT selection. When that
     * query next delivers, CheckSoulmateAvailabilityInstance can switch the header to the sent
     * prompt.
     */
    private void updateAddSoulmateDatabase(final String jabberID) {

        ContentValues dataToInsert = new ContentValues(2);
        dataToInsert.put("contact_state", Integer.valueOf(QuasafenContract.ContactStateType.MY_CONTACTS_SOULMATE_REQUEST_SENT));
        dataToInsert.put("contact_external_import_hashcode", "");
        getContentResolver().update(QuasafenContract.Contacts.buildJIdUri(jabberID), dataToInsert, null, null);
    }

    /**
     * Callback from the address task. An empty name is ignored and the previous label stays. A
     * real name updates the header label, if it is bound, and sends the snapshot with the
     * coordinates updateSoulmateUi cached before the lookup started.
     */
    @Override
    public void setLocationName(String locationName) {
        if (!TextUtils.isEmpty(locationName)) {
            LocationName = locationName;
            if (mSoulmateLocation != null) {
                mSoulmateLocation.setText(LocationName);
            }
            if (mSoulmateFragmentCallback != null) {
                mSoulmateFragmentCallback.onSoulmateCursorUpdate(latitude, longitude, LocationName, SoulmateName,
                        daysTogetherTimeStamp, locationTimestamp, avatarName, onlineState, contactId);
            }
        }
    }

    /**
     * Callback from LoadImageAsyncTask. The bitmap is dropped if the header view was released in
     * the meantime.
     */
    @Override
    public void loadImage(Bitmap bitmap) {
        if (mSoulmateCircularImageView != null) {
            mSoulmateCircularImageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Interface for notifying sync status changes
     */
    public interface onSyncStatusObserverListener {
        void onSyncStatusChanged(boolean isSyncDone);
    }

    /**
     * onSoulmateCursorUpdate always receives the whole cached snapshot, not just the field that
     * changed. onSoulmatePreferenceChanged receives the id after each initSoulmateView run,
     * including null or empty ids.
     */
    public static interface SoulmateFragmentCallback {
        void onSoulmateCursorUpdate(
                double latitude,
                double longitude,
                String locationName,
                String SoulmateName,
                long daysTogetherTimeStamp,
                long locationTimestamp, String avatarName, int onlineState, int contactId);

        void onSoulmatePreferenceChanged(String soulmateJabberId);
    }

    /**
     * onSoulmatePreferenceChanged is told after each initSoulmateView run whether an id exists.
     * onSoulmateCursorUpdate gets only the name and avatar, and only when the avatar changed.
     */
    public static interface ChatsContentFragmentCallback {
        void onSoulmatePreferenceChanged(boolean soulmateJidNonEmpty);

        void onSoulmateCursorUpdate(String soulmateName, String avatarName);
    }

    /**
     * Loader ids and handler message codes
     */
    private interface ChatsSoulmateTokens {
        /**
         * Loader ids and Message.what codes are separate number spaces.
         */
        int SOULMATE = 31;
        int NOTIFICATIONS = 32;
        int FRIENDS = 33;
        int SOULMATE_CONTACT = 34;
        int MTF = 35;
        /**
         * handleMessage handles only these four codes. Any other what value falls to its default
         * case and is ignored.
         */
        int NON_EMPTY_SOULMATE = 0;
        int EMPTY_SOULMATE = 1;
        int CHECK_FRAGMENT_REFRESH = 2;
        int HIDDEN_SOULMATE = 5;
    }

    /**
     * Sort order for the soulmate contact query
     */
    private interface FriendsSortOrder {
        /**
         * Ascending raw_contact_id decides which soulmate row's jid
         * CheckSoulmateAvailabilityInstance keeps when several rows match: the last one.
         */
        String DEFAULT_SORT_ORDER_ID_ASC = "raw_contact_id ASC";
    }

    /**
     * Columns read from the soulmate table
     */
    private interface ChatsSoulmateQuery {

        /**
         * The index constants below are positions in this array. _id sits at 0 and has no
         * constant.
         */
        String[] PROJECTION = {
                "_id",
                "jid",
                "latitude",
                "longitude",
                "location_timestamp",
                "display_name_concat_quasafen_name",
                "soulmate_server_created_timestamp",
                "avatar",
                "is_online",
                "soulmate_contact_base_id"
        };

        int JID = 1;

        int LOCATION_LATITUDE = 2;

        int LOCATION_LONGITUDE = 3;

        int LOCATION_TIMESTAMP = 4;

        int DISPLAY_NAME = 5;

        int SOULMATE_SERVER_CREATED_TIMESTAMP = 6;

        int AVATAR = 7;

        int IS_ONLINE = 8;

        int SOULMATE_REFERENCE_CONTACT_ID = 9;

        int TOKEN = ChatsSoulmateTokens.SOULMATE;


    }

    private interface ChatsNotificationQuery {

        /**
         * Only _id and max_timestamp are queried. The index constant below refers to a position in
         * this array.
         */
        String[] PROJECTION = {
                "_id",
                "max_timestamp",
        };

        int COUNT_NOTIFICATIONS = 1;

        int TOKEN = ChatsSoulmateTokens.NOTIFICATIONS;


    }

    /**
     * {@link android.provider.BaseColumns#_ID} is always required by {@link android.content.CursorAdapter}
     */
    private interface ChatsAddSoulmateQuery {

        /**
         * The constants below are not declared in array order, so check each one against its
         * position. For example, JID is 4, the fifth entry "jid", and CONTACT_STATE is 5.
         */
        String[] PROJECTION = {
                "_id",
                "display_name_concat_quasafen_name",
                "photo_url",
                "is_online",
                "jid",
                "contact_state",
                "avatar",
                "quasafen_name"
        };

        int ID = 0;

        int CONTACT_STATE = 5;

        int DISPLAY_NAME = 1;

        int PHOTO_URL = 2;

        int IS_ONLINE = 3;

        int JID = 4;

        int AVATAR = 6;

        int QUASAFEN_NAME = 7;

        int TOKEN = ChatsSoulmateTokens.FRIENDS;

    }

    /**
     * {@link android.provider.BaseColumns#_ID} is always required by {@link android.content.CursorAdapter}
     */
    private interface ChatsAddMtfQuery {

        /**
         * Identical to ChatsAddSoulmateQuery column for column and index for index, so the shared
         * adapter reads MTF rows correctly.
         */
        String[] PROJECTION = {
                "_id",
                "display_name_concat_quasafen_name",
                "photo_url",
                "is_online",
                "jid",
                "contact_state",
                "avatar",
                "quasafen_name"
        };

        int ID = 0;

        int CONTACT_STATE = 5;

        int DISPLAY_NAME = 1;

        int PHOTO_URL = 2;

        int IS_ONLINE = 3;

        int JID = 4;

        int AVATAR = 6;

        int QUASAFEN_NAME = 7;

        int TOKEN = ChatsSoulmateTokens.MTF;

    }

    private interface SoulmateQuery {

        //add id field for cursoradapter usage
        String[] PROJECTION = {
                "_id",

                "contact_state",

                "jid"
        };

        /**
         * The indexes follow the projection: 0 is _id, 1 is contact_state, 2 is jid.
         */
        int CONTACT_STATE = 1;

        int JID = 2;

        int TOKEN = ChatsSoulmateTokens.SOULMATE_CONTACT;
    }

    /**
     * Hands each drawer row click to selectItem by position; the row id is not used.
     */
    private class DrawerItemClickListener implements
            ListView.OnItemClickListener {
        @Override
        public void onItemClick(
                AdapterView<?> parent,
                View view,
                int position,
                long id) {
            selectItem(position);
        }
    }

    /** Handles a click on a drawer item */
    private void selectItem(int position) {

        // Positions follow the order of mDrawerItems built in onCreate. 0 is Notifications, 1 My
        // Profile, 2 Tutorial, 3 T&C and 4 About Us.
        switch (position) {
            case 0:
                // Starts SidebarActionsActivity with no fragment-type extra. The profile and about
                // rows pass INTENT_FRAGMENT_TYPE to choose their screen.
                Intent notificationsIntent = new Intent(this, SidebarActionsActivity.class);
                startActivity(notificationsIntent);
                break;

            case 1:
                Intent profileIntent = new Intent(this, SidebarActionsActivity.class);
                profileIntent.putExtra(SidebarActionsActivity.INTENT_FRAGMENT_TYPE, SidebarActionsActivity.TYPE_MY_PROFILE_SETUP);
                startActivity(profileIntent);
                break;

            case 2:
                // The tutorial and T&C rows open a web address in whatever app handles
                // ACTION_VIEW. startActivity throws if no app can.
                Intent tutorialIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/tutorial"));
                startActivity(tutorialIntent);
                break;

            case 3:
                Intent termsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/terms"));
                startActivity(termsIntent);
                break;

            case 4:
                Intent aboutIntent = new Intent(this, SidebarActionsActivity.class);
                aboutIntent.putExtra(SidebarActionsActivity.INTENT_FRAGMENT_TYPE, SidebarActionsActivity.TYPE_ABOUT_US);
                startActivity(aboutIntent);
                break;

            default:
                break;
        }

        // The row is marked checked even when it opened another screen. The drawer is then closed
        // if its container exists.
        mDrawerList.setItemChecked(position, true);
        if (linearDrawer != null) {
            mDrawerLayout.closeDrawer(linearDrawer);
        }

    }


    /**
     * Overridden with an empty body, so title calls such as the one in onCreate leave the action
     * bar title unchanged.
     */
    @Override
    public void setTitle(CharSequence title) {
    }

    /**
     * When using the ActionBarDrawerToggle, you must call it during onPostCreate() and onConfigurationChanged()...
     */

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes the new configuration to the toggle so its drawer indicator matches the new
        // configuration.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }


    /**
     * Reuses the fragment already tagged single_pane if there is one, and builds a new one only
     * otherwise, so the flag applies only to a new instance. Any exception, such as a commit after
     * state was saved, is logged and swallowed.
     */
    public void loadFrameContents(boolean isSoulmateJidNonEmpty) {
        try {
            ChatsContentFragment newFragment = (ChatsContentFragment) getSupportFragmentManager()
                    .findFragmentByTag("single_pane");
            if (newFragment == null) {
                newFragment = ChatsContentFragment.newInstance(isSoulmateJidNonEmpty);
            }

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.activity_chats_content_frame, newFragment, "single_pane")
                    .commit();
        } catch (Exception e) {
            LogUtils.LOGD(TAG, "loadFrameContents exception");
            e.printStackTrace();
        }
    }

    /**
     * Always builds a new fragment from the flag and puts it in place of whatever the frame holds.
     * The current fragment is looked up only for the log message.
     */
    public void refreshSoulmateFragmentsAndDataAndViews(boolean isSoulmateJidNonEmpty) {
        final ChatsContentFragment newFragment = ChatsContentFragment.newInstance(isSoulmateJidNonEmpty);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("single_pane");
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.activity_chats_content_frame, newFragment, "single_pane")
                .commit();
        if (fragment != null) {
            LogUtils.LOGD(TAG, "refreshSoulmateFragmentsAndDataAndViews fragment is not null removing fragment");
        } else {
            LogUtils.LOGD(TAG, "refreshSoulmateFragmentsAndDataAndViews fragment is null not removing fragment :P");
        }

    }
}
