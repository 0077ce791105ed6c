/*
 * Shows a soulmate's dashboard as a list fragment: a header with name, avatar, online-status
 * border, days-together text and a landscape banner, above four fixed cards for location, the own
 * conversation, chats from the SoulmateMtfMessages table, and notifications. Data comes from the
 * host ChatsActivity, read once in onAttach and pushed later through onSoulmateCursorUpdate, and
 * from three cursor loaders whose rows are turned into LinearLayout containers kept in mData.
 * SoulmateAdapter moves those containers into its card frames and uses the dirty flags to decide
 * when a card must be redrawn. initializeAdapter needs an existing view; it rebuilds header,
 * adapter and loaders, or clears them all when no soulmate JID is set.
 */
package in.quasafen.ui.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import in.quasafen.R;
import in.quasafen.conversations.entities.Account;
import in.quasafen.conversations.entities.QuasafenContact;
import in.quasafen.emoticons.EmojiconTextView;
import in.quasafen.filemanager.utils.FileUtils;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;
import in.quasafen.provider.QuasafenContract;
import in.quasafen.task.LoadImageAsyncTask;
import in.quasafen.ui.conversation.ConversationActivity;
import in.quasafen.ui.extras.SidebarActionsActivity;
import in.quasafen.ui.widget.CircularImageView;
import in.quasafen.utils.LogUtils;
import in.quasafen.utils.PrefUtils;
import in.quasafen.utils.TimeUtils;
import in.quasafen.utils.UIUtils;
import in.quasafen.utils.Utils;

import java.util.HashMap;

/**
 * Serves as its own click listener, banner-image callback, loader callback and ChatsActivity
 * callback; onAttach registers it with the activity and onDetach removes it, so activity pushes
 * only arrive while attached.
 */
public class SoulmateFragment extends ListFragment implements View.OnClickListener,
        LoadImageAsyncTask.LoadImageAsyncTaskCallback,
        LoaderManager.LoaderCallbacks<Cursor>,
        ChatsActivity.SoulmateFragmentCallback {

    private static final String TAG = LogUtils.makeLogTag(SoulmateFragment.class);

    /**
     * Start delay in milliseconds given to the swing-in animator before the first card slides in.
     */
    private static final int INITIAL_DELAY_MILLIS = 300;

    /**
     * Loaders live on the activity's LoaderManager rather than the fragment's, so these ids are
     * shared with anything else using that manager and are destroyed explicitly whenever the view
     * goes or the soulmate is cleared.
     */
    private static final int NOTIFICATION_LOADER_ID = 4;
    private static final int CONVERSATION_MESSAGE_LOADER_ID = 5;
    private static final int CONVERSATION_MTF_LOADER_ID = 6;

    /**
     * No-content panel from the fragment layout, shown in place of the list while no soulmate JID
     * is set.
     */
    View mViewNoMessage;

    //background task
    LoadImageAsyncTask mLoadImageAsyncTask;

    //adapter
    SoulmateAdapter mAdapter;
    /**
     * Card type to card data: TYPE_LOCATION maps to the Location object, the other three types map
     * to the LinearLayout containers built by the update methods; keys are the adapter's TYPE_
     * constants.
     */
    HashMap<Integer, Object> mData = new HashMap<Integer, Object>(SoulmateAdapter.TYPE_MAX_COUNT);
    /**
     * Soulmate JID; empty or null means none is set. It filters the message and MTF queries and is
     * passed to ConversationActivity.
     */
    String mSoulmateJid;
    /**
     * One Location instance, changed in place by onSoulmateCursorUpdate and put back under
     * TYPE_LOCATION, so the adapter always reads the latest values.
     */
    Location locationInfo = new Location();
    /**
     * Last header values shown; onSoulmateCursorUpdate compares incoming values against these so
     * only the parts that changed are redrawn.
     */
    SoulmateHeader soulmateHeaderInfo = new SoulmateHeader();
    /**
     * These dirty flags pair with the entries in mData. An update method sets its flag after
     * replacing the data and the list is told of the change; getView clears it once the card has
     * been redrawn. While a flag is false, a rebind keeps whatever the recycled card already shows,
     * but a new card, or one that does not hold its container, is filled all the same.
     */
    boolean locationUpdate = true;
    boolean mtfConversationUpdate = true;
    boolean myChatUpdate = true;
    boolean notificationUpdate = true;

    // View holder
    SoulmateHeaderViewHolder holder;


    /**
     * Public no-argument constructor, which the framework needs to re-create the fragment.
     */
    public SoulmateFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Inflates with a null root, so the layout is not attached here; the framework adds the
     * returned view to the container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.LOGD(TAG, "creating  view");
        return inflater.inflate(R.layout.fragment_soulmate, null);
    }

    /**
     * Stops the banner task so its result is not applied, frees both header bitmaps and drops the
     * holder, so later calls to loadImage or onSoulmateCursorUpdate see no header and skip header
     * work. A drawable that is not a BitmapDrawable throws here and is only logged.
     */
    @Override
    public void onDestroyView() {
        LogUtils.LOGD(TAG, "creating  destroying view");
        if (mLoadImageAsyncTask != null) {
            mLoadImageAsyncTask.setRunning(false);
            mLoadImageAsyncTask = null;
        }
        if (holder != null) {
            try {
                ((BitmapDrawable) holder.headerCircularImage.getDrawable()).getBitmap().recycle();
                ((BitmapDrawable) holder.headerLandscapeImage.getDrawable()).getBitmap().recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
            holder = null;
        }
        // The activity's loaders would go on delivering to this fragment; onViewCreated restarts them.
        getActivity().getSupportLoaderManager().destroyLoader(NOTIFICATION_LOADER_ID);
        getActivity().getSupportLoaderManager().destroyLoader(CONVERSATION_MTF_LOADER_ID);
        getActivity().getSupportLoaderManager().destroyLoader(CONVERSATION_MESSAGE_LOADER_ID);
        super.onDestroyView();
    }

    /**
     * Only one banner load is referenced at a time: the old task's running flag is cleared before
     * a new task starts, sized to the target view's current width and height. The new task reports
     * back through loadImage.
     */
    private void runLoadImageTask(View view, Uri mImageCaptureUri) {
        if (mLoadImageAsyncTask != null) {
            mLoadImageAsyncTask.setRunning(false);
            mLoadImageAsyncTask = null;
        }
        LogUtils.LOGD(TAG, "width:" + view.getWidth() + "height:" + view.getHeight());
        mLoadImageAsyncTask = new LoadImageAsyncTask(getActivity(), this, view.getWidth(), view.getHeight());
        mLoadImageAsyncTask.execute(mImageCaptureUri);
    }

    /**
     * The host must be a ChatsActivity; any other activity fails the cast. The soulmate's JID,
     * header and location values are copied before any view exists, so initializeAdapter can build
     * the header from them; the custom banner URI comes from preferences.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ChatsActivity chatsActivity = (ChatsActivity) activity;
        mSoulmateJid = chatsActivity.getmSoulmateJabberId();
        soulmateHeaderInfo.createDateTimeStamp = chatsActivity.getDaysTogetherTimeStamp();
        locationInfo.latitude = chatsActivity.getLatitude();
        locationInfo.longitude = chatsActivity.getLongitude();
        locationInfo.locationTimeStamp = chatsActivity.getLocationTimestamp();
        soulmateHeaderInfo.onlineStatus = chatsActivity.getOnlineState();
        soulmateHeaderInfo.soulmateName = chatsActivity.getSoulmateName();
        locationInfo.locationName = chatsActivity.getLocationName();
        soulmateHeaderInfo.avatarName = chatsActivity.getAvatarName();
        soulmateHeaderInfo.contactId = chatsActivity.getContactId();
        soulmateHeaderInfo.customBannerImageUrl = PrefUtils.getCustomSoulmateImageUri(getActivity());
        ((ChatsActivity) activity).mSoulmateFragmentCallback = this;
    }

    /**
     * Unregistering stops the activity from pushing soulmate updates into a fragment that is no
     * longer attached.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        ((ChatsActivity) getActivity()).mSoulmateFragmentCallback = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Looked up before initializeAdapter, which shows or hides this panel in both of its
        // branches.
        mViewNoMessage = view.findViewById(R.id.no_content_message_layout);
        initializeAdapter();
    }

    /**
     * Does nothing until the fragment has a view. It runs from onViewCreated and again on every
     * soulmate preference change, so each branch undoes whatever the other branch left behind: a
     * header, an adapter and running loaders, or the no-content panel.
     */
    private void initializeAdapter() {

        if (getView() != null) {
            //check if a soulmate is set

            if (TextUtils.isEmpty(mSoulmateJid)) {
                //No soulmate: remove the adapter, show the no-content message
                LogUtils.LOGD(TAG, "creating  not mSoulmateJid view");
                // The header bitmaps are freed and the header removed while the holder still
                // refers to them; after holder is set to null nothing can reach them.
                if (holder != null) {
                    try {
                        ((BitmapDrawable) holder.headerCircularImage.getDrawable()).getBitmap().recycle();
                        ((BitmapDrawable) holder.headerLandscapeImage.getDrawable()).getBitmap().recycle();
                    } catch (Exception e) {

                    }
                    getListView().removeHeaderView(holder.headerView);
                }
                holder = null;
                mAdapter = null;
                getListView().setAdapter(null);
                getListView().setVisibility(View.GONE);
                UIUtils.setNoMessageViewVisibility(mViewNoMessage, true, R.drawable.soulmateheart, R.string.no_soulmate_title, R.string.no_soulmate_explain_text);
                // With no soulmate the queries have no JID to filter on, so all three loaders
                // stop.
                getActivity().getSupportLoaderManager().destroyLoader(NOTIFICATION_LOADER_ID);
                getActivity().getSupportLoaderManager().destroyLoader(CONVERSATION_MTF_LOADER_ID);
                getActivity().getSupportLoaderManager().destroyLoader(CONVERSATION_MESSAGE_LOADER_ID);
                // Tapping the heart image opens the add-soulmate dialog, but only while the
                // activity's prefRequest is 0.
                mViewNoMessage.findViewById(R.id.no_content_message_image).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (((ChatsActivity) getActivity()).prefRequest == 0) {
                            ((ChatsActivity) getActivity()).showAddSoulmateDialogView();
                        }
                    }
                });

            } else {
                //Soulmate set: show the adapter, hide the no-content message
                LogUtils.LOGD(TAG, "creating   mSoulmateJid view");
                // The location card reads a shared object, so its entry is registered here; the
                // container cards get their entries only once their loaders deliver.
                mData.put(SoulmateAdapter.TYPE_LOCATION, locationInfo);
                UIUtils.setNoMessageViewVisibility(mViewNoMessage, false, 0, 0, 0);


                //Create a adapter
                if (mAdapter == null) {
                    // The adapter is kept across calls; only the no-soulmate branch clears it. The
                    // animation wrapper and header are rebuilt each time.
                    mAdapter = new SoulmateAdapter(getActivity());
                }
                ListView lv = getListView();
                getListView().setVisibility(View.VISIBLE);
                // The wrapper animates cards sliding in from the bottom; setAbsListView links it
                // to the list before its animator is read and given the start delay.
                SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(mAdapter);
                swingBottomInAnimationAdapter.setAbsListView(lv);
                assert swingBottomInAnimationAdapter.getViewAnimator() != null;
                swingBottomInAnimationAdapter.getViewAnimator().setInitialDelayMillis(INITIAL_DELAY_MILLIS);


                //Attach it to listview
                if (holder != null) {
                    // Removing the previous header first keeps repeated calls from stacking
                    // several headers above the cards.
                    lv.removeHeaderView(holder.headerView);
                    holder = null;

                }
                // The header is added before setAdapter, which ListView requires on releases
                // before KitKat.
                lv.addHeaderView(returnHeaderView());
                lv.setAdapter(swingBottomInAnimationAdapter);


                // restartLoader rather than initLoader makes each query run again with the current
                // mSoulmateJid, which onCreateLoader reads when it builds the URI.
                getActivity().getSupportLoaderManager().restartLoader(NOTIFICATION_LOADER_ID, null, this);
                getActivity().getSupportLoaderManager().restartLoader(CONVERSATION_MTF_LOADER_ID, null, this);
                getActivity().getSupportLoaderManager().restartLoader(CONVERSATION_MESSAGE_LOADER_ID, null, this);
                //Load the header banner
                loadLandscapeBanner();

            }
        }
    }


    /**
     * Each query asks for at most three rows ("3" is the limit passed to the URI helpers), newest
     * first: notifications by timestamp, messages and MTF messages by descending _id. The update
     * methods walk the cursors backwards, so each card lists its rows oldest to newest. An id not
     * handled here returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        CursorLoader cursorLoader = null;
        switch (id) {
            case NOTIFICATION_LOADER_ID:
                Uri notificationUri = QuasafenContract.addDistinctParameterWithLimit(QuasafenContract.Notifications.buildNotificationsQueryUri(false), "3");
                cursorLoader = new CursorLoader(getActivity()
                        , notificationUri
                        , NotificationsQuery.PROJECTION
                        , null,
                        null, "quasafen_notifications.notification_timestamp DESC "
                );
                break;
            case CONVERSATION_MESSAGE_LOADER_ID:
                Uri uri = QuasafenContract.addLimitParameter(QuasafenContract.Messages.buildMessagesQueryJIdUri(mSoulmateJid), "3");
                cursorLoader = new CursorLoader(getActivity(),
                        uri,
                        ConversationMessageQuery.PROJECTION, null, null, "_id DESC"
                );
                break;
            case CONVERSATION_MTF_LOADER_ID:
                Uri convsUri = QuasafenContract.addDistinctParameterWithLimit(QuasafenContract.SoulmateMtfMessages.buildMTFMessagesQueryUri(mSoulmateJid), "3");
                cursorLoader = new CursorLoader(getActivity(),
                        convsUri,
                        ConversationMtfQuery.PROJECTION, null, null, "quasafen_mtf_messages._id DESC"
                );
                break;
        }
        return cursorLoader;
    }

    /**
     * Each loader id has one update method. That method rebuilds the matching container in mData
     * and marks its card dirty; the list then redraws its cards.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        switch (cursorLoader.getId()) {
            case CONVERSATION_MTF_LOADER_ID:
                updateMtfConversation(cursor);
                break;
            case CONVERSATION_MESSAGE_LOADER_ID:
                updateMessages(cursor);
                break;
            case NOTIFICATION_LOADER_ID:
                updateNotifications(cursor);
                break;

        }
        // notifyDataSetChanged is skipped when the no-soulmate branch has already cleared the
        // adapter.
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
    }


    /**
     * Reuses the container already in mData, emptied first, or inflates one on the first delivery;
     * because the same LinearLayout object stays in mData, the card holding it shows the new rows.
     * An empty or null cursor yields one placeholder text view instead of rows.
     */
    private void updateMtfConversation(Cursor cursor) {
        LinearLayout linearLayout = (LinearLayout) mData.get(SoulmateAdapter.TYPE_MTF_CHATS);
        if (linearLayout != null) {
            if (linearLayout.getChildCount() > 0)
                linearLayout.removeAllViews();
        } else {
            try {
                linearLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.linear_layout, null);
            } catch (Exception e) {
            }
        }

        if (cursor == null || cursor.getCount() < 1) {
            try {
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.textview, null);
                linearLayout.addView(view);
            } catch (Exception e) {
            }
        } else {
            // Placing the cursor one past the last row lets moveToPrevious land on the last row
            // first. With three rows sorted newest first, indices 2, 1 and 0 are visited, so the
            // oldest row is added at the top and the newest at the bottom.
            cursor.moveToPosition(cursor.getCount());
            while (cursor.moveToPrevious()) {
                // Each row has its own try, so a failure in one row, such as a placeholder
                // drawable that is not a BitmapDrawable, drops only that row.
                try {
                    View view = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_notification, null);
                    view.findViewById(R.id.list_item_notification_action_button).setVisibility(View.GONE);
                    CircularImageView notificationCircularImage = (CircularImageView) view.findViewById(R.id.list_item_notification_image);
                    String displayName = UIUtils.removeHashFromDisplayName(cursor.getString(ConversationMtfQuery.QUASAFEN_NAME));
                    // The avatar is built from the display name after removeHashFromDisplayName;
                    // the placeholder bitmap of the freshly inflated row is recycled just before
                    // it is replaced.
                    Bitmap profileImage = QuasafenContact.getProfileImage(displayName, cursor.getString(ConversationMtfQuery.AVATAR), 70, getActivity());
                    ((BitmapDrawable) notificationCircularImage.getDrawable()).getBitmap().recycle();
                    notificationCircularImage.setImageBitmap(profileImage);


                    ((TextView) view.findViewById(R.id.list_item_notification_title)).setText(displayName);

                    String messageData = cursor.getString(ConversationMtfQuery.MESSAGE_DATA);
                    // A row with null message data keeps the layout's default text.
                    if (messageData != null) {
                        EmojiconTextView emojiconTextView = (EmojiconTextView) view.findViewById(R.id.list_item_recent_message_text_view);
                        // getMessageContent receives the row's type with the raw data, so the text
                        // shown depends on the message type.
                        final String messageContent = UIUtils.getMessageContent(cursor.getInt(ConversationMtfQuery.QUASAFEN_TYPE), messageData);
                        emojiconTextView.setText(messageContent);
                    }
                    ((TextView) view.findViewById(R.id.list_item_notification_time)).setText(TimeUtils.formatHumanFriendlyTime(getActivity(), cursor.getLong(ConversationMtfQuery.MAX_TIMESTAMP)));
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                    linearLayout.addView(view, param);
                } catch (Exception e) {
                }
            }
        }
        // The dirty flag is set after the put so the next getView attaches this container even to
        // a card that already holds it.
        mData.put(SoulmateAdapter.TYPE_MTF_CHATS, linearLayout);
        mtfConversationUpdate = true;
    }

    /**
     * Same container reuse as the MTF method, but if the first container cannot be inflated the
     * method returns without touching mData or the flag. Received statuses become a left bubble
     * with the soulmate's avatar; sent statuses become a right bubble with the account's avatar
     * and a delivery icon; any other status adds nothing.
     */
    private void updateMessages(Cursor cursor) {
        LinearLayout linearLayout = (LinearLayout) mData.get(SoulmateAdapter.TYPE_MY_CONVERSATION);
        if (linearLayout != null) {
            if (linearLayout.getChildCount() > 0)
                linearLayout.removeAllViews();
        } else {
            try {
                linearLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.linear_layout, null);
            } catch (Exception e) {
                return;
            }
        }
        Utils.checkCursor(cursor
                , "mesagecursor");

        if (cursor == null || cursor.getCount() < 1) {
            try {
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.textview, null);
                linearLayout.addView(view);
            } catch (Exception e) {
            }
        } else {
            cursor.moveToPosition(cursor.getCount());

            while (cursor.moveToPrevious()) {
                // Once the fragment is detached getActivity returns null, and every inflation
                // needs it, so rows are skipped.
                if (getActivity() != null) {
                    // Read for every row, though only right-hand bubbles use the account's
                    // nickname and avatar.
                    Account account = Account.getAccount(getActivity());
                    View view = null;
                    String mMessageData = cursor.getString(ConversationMessageQuery.MESSAGE_DATA);
                    int type = cursor.getInt(ConversationMessageQuery.STATUS);
                    switch (type) {
                        case QuasafenContract.MessageStatusType.STATUS_RECEPTION_FAILED:
                        case QuasafenContract.MessageStatusType.STATUS_RECEIVED_OFFER:
                        case QuasafenContract.MessageStatusType.STATUS_RECEIVING:
                        case QuasafenContract.MessageStatusType.STATUS_RECEIVED:
                        case QuasafenContract.MessageStatusType.STATUS_OFFERED:
                            try {
                                view = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_chat_left, null);
                                CircularImageView ciw = ((CircularImageView) view.findViewById(R.id.list_item_chat_avatar));
                                if (soulmateHeaderInfo != null) {
                                    LogUtils.LOGD(TAG, "soulmateHeaderInfo.soulmateName:" + soulmateHeaderInfo.soulmateName);
                                    LogUtils.LOGD(TAG, "soulmateHeaderInfo.avatarName:" + soulmateHeaderInfo.avatarName);
                                    Bitmap bitmap = QuasafenContact.getProfileImage(soulmateHeaderInfo.soulmateName, soulmateHeaderInfo.avatarName, 128, getActivity());
                                    LogUtils.LOGD(TAG, "bitmap:" + bitmap+"recycle"+(bitmap != null && bitmap.isRecycled()));
                                    // Only a live bitmap is set; a null or recycled one leaves the
                                    // layout's own image in place.
                                    if (bitmap != null && !bitmap.isRecycled())
                                        ciw.setImageBitmap(bitmap);
                                    ciw.setBorderWidth(0);
                                }
                            } catch (Exception e) {

                            }
                            break;

                        case QuasafenContract.MessageStatusType.STATUS_UNSEND:
                        case QuasafenContract.MessageStatusType.STATUS_SEND:
                        case QuasafenContract.MessageStatusType.STATUS_SEND_FAILED:
                        case QuasafenContract.MessageStatusType.STATUS_SEND_REJECTED:
                        case QuasafenContract.MessageStatusType.STATUS_WAITING:
                        case QuasafenContract.MessageStatusType.STATUS_SEND_RECEIVED:
                        case QuasafenContract.MessageStatusType.STATUS_SEND_DISPLAYED:
                            try {
                                view = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_chat_right, null);
                                CircularImageView ciws = ((CircularImageView) view.findViewById(R.id.list_item_chat_avatar));
                                Bitmap bitmap = QuasafenContact.getProfileImage(account.getAccountNickname(getActivity()), account.getAvatar(), 128, getActivity());
                                LogUtils.LOGD(TAG, "bitmap:" + bitmap+"recycle"+(bitmap != null && bitmap.isRecycled()));
                                if (bitmap != null && !bitmap.isRecycled())
                                    ciws.setImageBitmap(bitmap);
                                ciws.setBorderWidth(0);
                            ImageView imageview = (ImageView) view.findViewById(R.id.list_item_recent_message_delivery_status);
                            // The delivery icon follows the same status value that chose the
                            // right-hand layout.
                            imageview.setImageResource(UIUtils.getDeliveryImageResource(cursor.getInt(ConversationMessageQuery.STATUS), false));

                            } catch (Exception e) {
                            }
                            break;

                        default:
                            break;

                    }
                    // view is null when the status fell in neither group or inflation itself
                    // threw; a bubble whose avatar step failed was already inflated and is still
                    // added with its text.
                    if (view != null) {
                        ((EmojiconTextView) view.findViewById(R.id.list_item_chat_message_data)).setText(UIUtils.getMessageContent(cursor.getInt(ConversationMessageQuery.QUASAFEN_TYPE), mMessageData));
                        ((TextView) view.findViewById(R.id.list_item_chat_message_data_timestamp)).setText(TimeUtils.formatHumanFriendlyDateTime(getActivity(), cursor.getLong(ConversationMessageQuery.MESSAGE_TIMESTAMP)));
                        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
                        linearLayout.addView(view, param);
                    }
                }
            }
            LogUtils.LOGD(TAG, "messages view added count:" + linearLayout.getChildCount());
        }
        // Unlike the empty-cursor case, a cursor whose rows all have other statuses leaves the
        // container with no children, and getView then hides the chat-now button.
        mData.put(SoulmateAdapter.TYPE_MY_CONVERSATION, linearLayout);
        myChatUpdate = true;
    }

    /**
     * Same shape as the MTF method, except that the first container is inflated outside any try,
     * so a failure there goes up to onLoadFinished. Title and message text come straight from the
     * notification row.
     */
    private void updateNotifications(Cursor cursor) {
        LogUtils.LOGD(TAG, "updateNotifications");
        LinearLayout linearLayout = (LinearLayout) mData.get(SoulmateAdapter.TYPE_NOTIFICATIONS);

        if (linearLayout != null) {
            LogUtils.LOGD(TAG, "updateNotifications not null");

            if (linearLayout.getChildCount() > 0) {
                LogUtils.LOGD(TAG, "updateNotifications removing views");
                linearLayout.removeAllViews();
            }
        } else {
            LogUtils.LOGD(TAG, "updateNotifications null");
            // Inflated without a parent; the adapter later adds it to a card frame.
            linearLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.linear_layout, null);
            LogUtils.LOGD(TAG, "updateNotifications 1");
            LogUtils.LOGD(TAG, "updateNotifications 2");
            LogUtils.LOGD(TAG, "updateNotifications 3");
            LogUtils.LOGD(TAG, "updateNotifications 4");
        }
        if (cursor == null || cursor.getCount() < 1) {
            LogUtils.LOGD(TAG, "updateNotifications else");
            try {
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.textview, null);
                LogUtils.LOGD(TAG, "updateNotifications else 1");
                linearLayout.addView(view);
                LogUtils.LOGD(TAG, "updateNotifications else2 ");
            } catch (Exception e) {
            }
        } else {
            LogUtils.LOGD(TAG, "updateNotifications sdas:" + cursor.getCount());
            cursor.moveToPosition(cursor.getCount());
            while (cursor.moveToPrevious()) {
                try {
                    LogUtils.LOGD(TAG, "updateNotifications move to prev" + cursor.getPosition());
                    View view = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_notification, null);
                    LogUtils.LOGD(TAG, "updateNotifications move to prev a");
                    view.findViewById(R.id.list_item_notification_action_button).setVisibility(View.GONE);
                    CircularImageView notificationCircularImage = (CircularImageView) view.findViewById(R.id.list_item_notification_image);
                    // The concatenated display-name column, read through QUASAFEN_NAME, is used
                    // only to build the avatar; the title comes from TITLE.
                    String displayName = cursor.getString(NotificationsQuery.QUASAFEN_NAME);
                    displayName = UIUtils.removeHashFromDisplayName(displayName);
                    Bitmap profileImage = QuasafenContact.getProfileImage(displayName, cursor.getString(NotificationsQuery.AVATAR), 70, getActivity());
                    ((BitmapDrawable) notificationCircularImage.getDrawable()).getBitmap().recycle();
                    notificationCircularImage.setImageBitmap(profileImage);

                    ((TextView) view.findViewById(R.id.list_item_notification_title)).setText(cursor.getString(NotificationsQuery.TITLE));
                    ((TextView) view.findViewById(R.id.list_item_recent_message_text_view)).setText(cursor.getString(NotificationsQuery.MESSAGE));
                    ((TextView) view.findViewById(R.id.list_item_notification_time)).setText(TimeUtils.formatHumanFriendlyTime(getActivity(), cursor.getLong(NotificationsQuery.TIMESTAMP)));
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                    linearLayout.addView(view, param);
                } catch (Exception e) {
                }
            }
        }
        LogUtils.LOGD(TAG, "updateNotifications move to put");
        mData.put(SoulmateAdapter.TYPE_NOTIFICATIONS, linearLayout);
        LogUtils.LOGD(TAG, "updateNotifications move to put a");
        notificationUpdate = true;
    }


    /**
     * Nothing to release: each update copies row values into views, so the containers in mData
     * keep no reference to the cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        switch (cursorLoader.getId()) {
            case CONVERSATION_MTF_LOADER_ID:
                break;
            case CONVERSATION_MESSAGE_LOADER_ID:
                break;

            case NOTIFICATION_LOADER_ID:
                break;

        }
    }

    /**
     * Builds a fresh header and stores its views in the fragment's holder, through which
     * loadLandscapeBanner, loadImage, onSoulmateCursorUpdate and onActivityResult reach the
     * header. The banner keeps its layout default here; loadLandscapeBanner fills it afterwards.
     */
    private View returnHeaderView() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.header_soulmate, null);
        holder = new SoulmateHeaderViewHolder();
        holder.headerView = view;
        holder.headerLandscapeImage = ((ImageView) view.findViewById(R.id.header_soulmate_landscape_image));
        holder.headerOverflowButton = ((Button) view.findViewById(R.id.header_soulmate_popup_button));
        holder.headerSoulmateName = ((TextView) view.findViewById(R.id.header_soulmate_display_name));
        holder.headerCircularImage = ((CircularImageView) view.findViewById(R.id.header_soulmate_circle_image));
        holder.headerDaysTogether = ((TextView) view.findViewById(R.id.header_soulmate_days_together));

        //Infill values
        ((BitmapDrawable) holder.headerCircularImage.getDrawable()).getBitmap().recycle();
        holder.headerCircularImage.setImageBitmap(QuasafenContact.getProfileImage(soulmateHeaderInfo.soulmateName, soulmateHeaderInfo.avatarName, 128, getActivity()));
        // UIUtils maps the online status to a colour resource, which becomes the avatar's border
        // colour.
        holder.headerCircularImage.setBorderColor(getResources().getColor(UIUtils.getOnlineStatusBorderColor(soulmateHeaderInfo.onlineStatus)));
        holder.headerSoulmateName.setText(soulmateHeaderInfo.soulmateName);
        holder.headerDaysTogether.setText(TimeUtils.getDaysTogetherTimeWithoutEnter(getActivity(), soulmateHeaderInfo.createDateTimeStamp));
        holder.headerOverflowButton.setOnClickListener(this);
        view.setTag(holder);
        return view;
    }

    /**
     * Chooses the banner source in order: the custom banner URI from preferences, then the
     * high-quality profile image file for avatarName, then the gradient drawable. A non-null
     * holder is needed; callers either check it or call right after returnHeaderView.
     */
    private void loadLandscapeBanner() {
        try {
            // If the current drawable is not a bitmap the cast throws, the image is neither
            // swapped nor freed, and the source selection below still runs.
            Bitmap b = ((BitmapDrawable) holder.headerLandscapeImage.getDrawable()).getBitmap();
            // The freed bitmap must not stay on screen while the new source loads.
            holder.headerLandscapeImage.setImageResource(R.drawable.gradient_blue);
            if (!b.isRecycled())
                b.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both URI branches load asynchronously, so the gradient set above stays visible until
        // loadImage delivers.
        if (!TextUtils.isEmpty(soulmateHeaderInfo.customBannerImageUrl)) {
            LogUtils.LOGD(TAG, "soulmateHeaderInfo.customBannerImageUrl:" + soulmateHeaderInfo.customBannerImageUrl);
            //Landscape image
            runLoadImageTask(holder.headerLandscapeImage, Uri.parse(soulmateHeaderInfo.customBannerImageUrl));

        } else if (!TextUtils.isEmpty(soulmateHeaderInfo.avatarName)) {
            LogUtils.LOGD(TAG, "soulmateHeaderInfo.avatarName:" + soulmateHeaderInfo.avatarName);
            runLoadImageTask(holder.headerLandscapeImage, Uri.parse(FileUtils.getHqProfileImagePath(soulmateHeaderInfo.avatarName)));
        } else {
            //Landscape image
            LogUtils.LOGD(TAG, "R.drawable.account_circle_blue");
            //noinspection deprecation
            holder.headerLandscapeImage.setImageDrawable(getResources().getDrawable(R.drawable.gradient_blue));
        }

    }


    /**
     * References into the current header view; a new holder is made for every header that
     * returnHeaderView inflates.
     */
    private static class SoulmateHeaderViewHolder {
        View headerView;
        TextView headerSoulmateName;
        TextView headerDaysTogether;
        ImageView headerLandscapeImage;
        CircularImageView headerCircularImage;
        Button headerOverflowButton;
    }

    /**
     * Location data for the location card; a locationTimeStamp of 0 is shown as no known location.
     */
    private static final class Location {

        double latitude;
        double longitude;
        long locationTimeStamp;
        String locationName;
    }

    private static final class SoulmateHeader {

        String soulmateName;
        long createDateTimeStamp;
        String avatarName;
        int onlineStatus;
        int contactId;
        String customBannerImageUrl;
    }

    /**
     * Per-card view references; soulmateInflatedView holds what the card's frame currently shows:
     * the WebView for the location card, otherwise the container last attached.
     */
    private static class SoulmateCardViewHolder {
        TextView soulmateTitleDrawableLeft;
        Button soulmateOverflowButton;
        FrameLayout soulmateFramelayout;
        TextView soulmateActionButtonDrawableLeft;
        View soulmateInflatedView;
        TextView soulmateLocationTime;
    }

    /**
     * ChatsActivity calls this with the soulmate's latest values. Any change in coordinates,
     * timestamp or location name (ignoring case) marks the location card dirty and redraws the
     * list. Header parts are redrawn only when their value differs; with no header the values are
     * just stored for the next returnHeaderView. One try covers every step, so a null name string
     * reaching equalsIgnoreCase throws and the remaining steps of that call are skipped.
     */
    @Override
    public void onSoulmateCursorUpdate(double latitude, double longitude, String locationName, String SoulmateName, long daysTogetherTimeStamp, long locationTimestamp, String avatarName, int onlineStaus, int contactId) {

        try {
            //Location
            if (locationInfo.latitude != latitude
                    || locationInfo.longitude != longitude
                    || locationInfo.locationTimeStamp != locationTimestamp
                    || !locationName.equalsIgnoreCase(locationInfo.locationName)) {
                locationInfo.latitude = latitude;
                locationInfo.longitude = longitude;
                locationInfo.locationTimeStamp = locationTimestamp;
                locationInfo.locationName = locationName;
                mData.put(SoulmateAdapter.TYPE_LOCATION, locationInfo);
                locationUpdate = true;
                if (mAdapter != null) mAdapter.notifyDataSetChanged();
            }

            //Header
            if (holder != null) {
                //User name
                if (!SoulmateName.equalsIgnoreCase(soulmateHeaderInfo.soulmateName)) {
                    // The name is stored before the avatar check, so getProfileImage there
                    // receives the new name.
                    holder.headerSoulmateName.setText(SoulmateName);
                    soulmateHeaderInfo.soulmateName = SoulmateName;
                }


                //Avatar
                if (!avatarName.equalsIgnoreCase(soulmateHeaderInfo.avatarName)) {
                    ((BitmapDrawable) holder.headerCircularImage.getDrawable()).getBitmap().recycle();
                    // The old avatar bitmap is recycled first, then replaced with one built from
                    // the new avatar name.
                    holder.headerCircularImage.setImageBitmap(QuasafenContact.getProfileImage(soulmateHeaderInfo.soulmateName, avatarName, 128, getActivity()));
                    soulmateHeaderInfo.avatarName = avatarName;
                    // Without a custom banner the banner comes from the avatar, so it is reloaded
                    // when the avatar changes.
                    if (TextUtils.isEmpty(soulmateHeaderInfo.customBannerImageUrl))
                        loadLandscapeBanner();
                }


                //Date created
                if (daysTogetherTimeStamp != soulmateHeaderInfo.createDateTimeStamp) {
                    holder.headerDaysTogether.setText(TimeUtils.getDaysTogetherTimeWithoutEnter(getActivity(), daysTogetherTimeStamp));
                    soulmateHeaderInfo.createDateTimeStamp = daysTogetherTimeStamp;
                }


                //Online status
                if (onlineStaus != soulmateHeaderInfo.onlineStatus) {
                    holder.headerCircularImage.setBorderColor(getResources().getColor(UIUtils.getOnlineStatusBorderColor(onlineStaus)));
                    soulmateHeaderInfo.onlineStatus = onlineStaus;
                }

                //Contactid
                if (contactId != soulmateHeaderInfo.contactId) {
                    // Kept for the conversation intent built by the my-conversation card.
                    soulmateHeaderInfo.contactId = contactId;
                }

            } else {
                // No header yet: the values are stored without comparison and shown when the
                // header is next built.
                soulmateHeaderInfo.createDateTimeStamp = daysTogetherTimeStamp;
                soulmateHeaderInfo.avatarName = avatarName;
                soulmateHeaderInfo.soulmateName = SoulmateName;
                soulmateHeaderInfo.onlineStatus = onlineStaus;
                soulmateHeaderInfo.contactId = contactId;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A new JID triggers a full rebuild; an empty one switches to the no-content panel.
     */
    @Override
    public void onSoulmatePreferenceChanged(String mSoulmateJID) {
        mSoulmateJid = mSoulmateJID;
        initializeAdapter();
    }

    /**
     * Result of LoadImageAsyncTask; ignored when it is null or when the view or header has gone by
     * the time it arrives.
     */
    @Override
    public void loadImage(Bitmap bitmap) {
        LogUtils.LOGD(TAG, "loadImage" + bitmap);
        if (bitmap != null && getView() != null && holder != null && holder.headerLandscapeImage != null) {
            holder.headerLandscapeImage.setImageBitmap(bitmap);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.header_soulmate_popup_button:
                // The popup is shown in a later message-queue pass rather than inside the click
                // dispatch.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        showPopupMenu(view);
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * The gallery item starts the image picker from the parent fragment with request code 3, the
     * code onActivityResult handles; the restore item clears the custom banner from preferences
     * and memory and reloads the banner from the avatar or gradient. Any exception while building
     * the menu is swallowed and no menu appears.
     */
    private void showPopupMenu(View view) {
        try {
            PopupMenu popup = new PopupMenu(getActivity(), view);
            MenuInflater menuInflater = popup.getMenuInflater();
            menuInflater.inflate(R.menu.popup_soulmate_image, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    boolean handled = false;
                    switch (menuItem.getItemId()) {
                        case R.id.from_gallery:
                            // Only restore reports the item as handled; this branch returns false.
                            getParentFragment().startActivityForResult(FileUtils.createGetImageFromGalleryIntent(), 3);
                            break;

                        case R.id.restore:

                            // Restore with no custom banner set changes nothing but still reports
                            // the item as handled.
                            if (!TextUtils.isEmpty(soulmateHeaderInfo.customBannerImageUrl)) {
                                soulmateHeaderInfo.customBannerImageUrl = null;
                                PrefUtils.setCustomSoulmateImageUri(getActivity(), null);
                                if (holder != null) {
                                    loadLandscapeBanner();
                                }
                            }
                            handled = true;


                            break;
                    }

                    return handled;
                }
            });
            popup.show();
        } catch (
                Exception e
                )

        {
        }
    }

    /**
     * For request 3 with RESULT_OK and data, the picked image is loaded into the banner and its
     * URI saved in preferences and in soulmateHeaderInfo, so later loadLandscapeBanner calls and
     * the next onAttach use it. With no header the pick is discarded and nothing is saved.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        System.out.println("onActivityResult2" + requestCode + resultCode);
        switch (requestCode) {

            case 3:

                if (resultCode == android.app.Activity.RESULT_OK) {
                    if (data != null) {
                        LogUtils.LOGD(TAG, "data not null");
                        if (holder != null) {
                            Uri uri = data.getData();
                            runLoadImageTask(holder.headerLandscapeImage, uri);
                            PrefUtils.setCustomSoulmateImageUri(getActivity(), uri.toString());
                            soulmateHeaderInfo.customBannerImageUrl = uri.toString();
                        }
                    } else {
                        LogUtils.LOGD(TAG, "data null");
                    }
                }
                break;
        }
    }


    /**
     * Always reports four items, one per card, whatever mData holds. Position equals view type, so
     * any recycled view passed to getView is a card of the same kind and its type-specific setup
     * from inflation still holds. getItem returns null; cards read their data from mData by type.
     */
    private class SoulmateAdapter extends ArrayAdapter<Integer> {

        private final Context mContext;
        /**
         * Each constant is at once a list position, a view type and an mData key; TYPE_MAX_COUNT
         * must stay one past the last of them.
         */
        public static final int TYPE_LOCATION = 0;
        public static final int TYPE_MY_CONVERSATION = 1;
        public static final int TYPE_MTF_CHATS = 2;
        public static final int TYPE_NOTIFICATIONS = 3;
        public static final int TYPE_MAX_COUNT = TYPE_NOTIFICATIONS + 1;

        public SoulmateAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
        }

        @Override
        public int getCount() {
            return TYPE_MAX_COUNT;
        }

        @Override
        public Integer getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * First builds or reuses the card shell, then fills its content. The location card reloads
         * its map when it is dirty or new. Each container card moves its LinearLayout from mData
         * into its frame when dirty or held elsewhere, and shows the action button only if the
         * container has children. Each branch clears its flag after drawing, so a rebind with
         * unchanged data skips the work.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final int type = getItemViewType(position);
            // A newly inflated card shows nothing yet: it is filled whatever the flags say.
            final boolean newCard = convertView == null;

            final SoulmateCardViewHolder holder;
            if (convertView == null) {
                LogUtils.LOGD(TAG, "convertview is null");
                holder = new SoulmateCardViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_soulmate_card_layout, null);
                holder.soulmateTitleDrawableLeft = (TextView) convertView.findViewById(R.id.list_item_soulmate_card_title_and_drawable_left_text_view);
                holder.soulmateOverflowButton = (Button) convertView.findViewById(R.id.list_item_soulmate_card_overflow_image_view);
                holder.soulmateFramelayout = (FrameLayout) convertView.findViewById(R.id.list_item_soulmate_card_element_frame_layout);
                holder.soulmateActionButtonDrawableLeft = (TextView) convertView.findViewById(R.id.list_item_soulmate_card_action_drawable_left_text_view);

                //If type webview then we have to customize
                switch (type) {
                    case TYPE_LOCATION:
                        holder.soulmateLocationTime = (TextView) convertView.findViewById(R.id.list_item_soulmate_card_title_and_drawable_location_time);
                        holder.soulmateLocationTime.setVisibility(View.VISIBLE);
                        holder.soulmateTitleDrawableLeft.setText(R.string.soulmate_card_location_title);
                        holder.soulmateTitleDrawableLeft.setCompoundDrawablesWithIntrinsicBounds(R.drawable.marker_session, 0, 0, 0);
                        holder.soulmateActionButtonDrawableLeft.setCompoundDrawablesWithIntrinsicBounds(R.drawable.location_med, 0, 0, 0);
                        holder.soulmateActionButtonDrawableLeft.setText(R.string.soulmate_card_location_loading);
                        // The WebView is added once per location card and kept in
                        // soulmateInflatedView; later refreshes load a new URL into the same
                        // WebView.
                        final WebView vw = (WebView) LayoutInflater.from(mContext).inflate(R.layout.webview, null);
                        holder.soulmateFramelayout.addView(vw);
                        holder.soulmateInflatedView = vw;
                        // While a finger is down on the map the list is told not to intercept
                        // touches, so drags pan the map instead of scrolling the list; lifting the
                        // finger gives touches back to the list. Returning false leaves the event
                        // to the WebView.
                        vw.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                    vw.getParent().requestDisallowInterceptTouchEvent(false);
                                } else {
                                    vw.getParent().requestDisallowInterceptTouchEvent(true);
                                }
                                return false;
                            }
                        });
                        break;

                    case TYPE_MTF_CHATS:
                        holder.soulmateActionButtonDrawableLeft.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_browse_normal, 0, 0, 0);
                        holder.soulmateTitleDrawableLeft.setText(R.string.soulmate_card_mtf_chats_title);
                        holder.soulmateTitleDrawableLeft.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_drawer_social_pink_big, 0, 0, 0);
                        holder.soulmateActionButtonDrawableLeft.setText(R.string.soulmate_card_view_all);
                        break;
                    case TYPE_MY_CONVERSATION:
                        holder.soulmateTitleDrawableLeft.setText(R.string.soulmate_card_my_conversation_title);
                        holder.soulmateTitleDrawableLeft.setCompoundDrawablesWithIntrinsicBounds(R.drawable.message_pink, 0, 0, 0);
                        holder.soulmateActionButtonDrawableLeft.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_browse_normal, 0, 0, 0);
                        holder.soulmateActionButtonDrawableLeft.setText(R.string.soulmate_card_chat_now);
                        break;
                    case TYPE_NOTIFICATIONS:
                        holder.soulmateTitleDrawableLeft.setText(R.string.soulmate_card_notifications_title);
                        holder.soulmateTitleDrawableLeft.setCompoundDrawablesWithIntrinsicBounds(R.drawable.notifications, 0, 0, 0);
                        holder.soulmateActionButtonDrawableLeft.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_browse_normal, 0, 0, 0);
                        holder.soulmateActionButtonDrawableLeft.setText(R.string.soulmate_card_view_all);
                        break;
                }
                convertView.setTag(holder);
            } else {
                holder = (SoulmateCardViewHolder) convertView.getTag();
                LogUtils.LOGD(TAG, "convertview is not null");

            }

            //Update the values
            switch (type) {
                case TYPE_LOCATION:

                    //Update location on webview
                    Location ls = (Location) mData.get(type);
                    // ls is null only when mData lacks TYPE_LOCATION, which initializeAdapter puts
                    // before the adapter is attached.
                    if ((locationUpdate || newCard) && ls != null) {
                        // A timestamp of 0 shows "Not Available" in both text views and a
                        // zoomed-out map with no marker; otherwise the map is centred on
                        // latitude,longitude with a marker, and the texts show the relative time
                        // and the location name.
                        if (ls.locationTimeStamp == 0) {
                            LogUtils.LOGD(TAG, "location default url");
                            holder.soulmateLocationTime.setText("Not Available");
                            holder.soulmateActionButtonDrawableLeft.setText("Not Available");
                            ((WebView) holder.soulmateInflatedView).loadUrl("http://maps.googleapis.com/maps/api/staticmap?zoom=1&size=600x400");
                        } else {
                            LogUtils.LOGD(TAG, "location timestamp:" + ls.locationTimeStamp);
                            LogUtils.LOGD(TAG, "location my url:" + "http://maps.googleapis.com/maps/api/staticmap?zoom=15&size=600x400&markers=color:0xff2881|label:Soulmate|" + ls.latitude + "," + ls.longitude);
                            ((WebView) holder.soulmateInflatedView).loadUrl("http://maps.googleapis.com/maps/api/staticmap?zoom=15&size=600x400&markers=color:0xff2881|label:Soulmate|" + ls.latitude + "," + ls.longitude);
                            holder.soulmateLocationTime.setText(TimeUtils.getTimeAgo(ls.locationTimeStamp, mContext));
                            holder.soulmateActionButtonDrawableLeft.setText(ls.locationName);
                        }
                        locationUpdate = false;
                        ((WebView) holder.soulmateInflatedView).setWebViewClient(new WebViewClient() {
                            // Set on every refresh: links followed inside the map load in the same
                            // WebView, and after each page load the view scrolls to a fixed
                            // offset.
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                view.loadUrl(url);
                                return true;
                            }

                            @Override
                            public void onPageFinished(WebView view, String url) {

                                super.onPageFinished(view, url);
                                view.scrollTo(300, 300);
                            }
                        });
                    }

                    break;
                case TYPE_MY_CONVERSATION:
                    //Update linearlayout
                    LinearLayout myConversationLayout = (LinearLayout) mData.get(type);
                    // Redrawn when the data is dirty or when the container is not in this card's
                    // frame, for example after the list inflated a new card while the container
                    // still sits in the old one.
                    if (myConversationLayout != null && (myChatUpdate || myConversationLayout.getParent() != holder.soulmateFramelayout)) {

                        LogUtils.LOGD(TAG, "holder.soulmateFramelayout.getChildCount():" + holder.soulmateFramelayout.getChildCount() + "count:");
                        // The frame's old content is cleared so only this container shows.
                        if (holder.soulmateFramelayout.getChildCount() > 0) {
                            holder.soulmateFramelayout.removeAllViews();
                            LogUtils.LOGD(TAG, "Removed all views:" + holder.soulmateFramelayout.getChildCount());
                        }

                        // A view can have only one parent, and addView throws
                        // IllegalStateException while the container is still in an earlier card's
                        // frame.
                        if (myConversationLayout.getParent() != null) {
                            LogUtils.LOGD(TAG, "l.getParent()!=null" + ((FrameLayout) myConversationLayout.getParent()).getChildCount());
                            ((FrameLayout) myConversationLayout.getParent()).removeView(myConversationLayout);
                        }
                        holder.soulmateFramelayout.addView(myConversationLayout);
                        holder.soulmateInflatedView = myConversationLayout;


                        // The empty-result placeholder counts as a child, so the button is hidden
                        // only when the container has no children at all.
                        if (myConversationLayout.getChildCount() >= 1) {
                            holder.soulmateActionButtonDrawableLeft.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Opens the conversation with the soulmate, passing the
                                    // header's contact id, online status and name.
                                    Intent intent = new Intent(getActivity(), ConversationActivity.class);
                                    intent.putExtra("contactJid", mSoulmateJid);
                                    intent.putExtra("contactId", soulmateHeaderInfo.contactId);
                                    intent.putExtra("contactType", QuasafenContract.ContactStateType.MY_CONTACTS_SOULMATE);
                                    intent.putExtra("contactonlinestatus", soulmateHeaderInfo.onlineStatus);
                                    intent.putExtra("contactdisplayname", soulmateHeaderInfo.soulmateName);
                                    startActivity(intent);
                                }
                            });
                            holder.soulmateActionButtonDrawableLeft.setVisibility(View.VISIBLE);
                        } else {
                            holder.soulmateActionButtonDrawableLeft.setOnClickListener(null);
                            holder.soulmateActionButtonDrawableLeft.setVisibility(View.GONE);
                        }
                        myChatUpdate = false;
                    }
                    break;
                case TYPE_MTF_CHATS:
                    //Update linearlayout
                    LinearLayout mtfChatsLayout = (LinearLayout) mData.get(type);
                    // Same attach rules as the my-conversation card, keyed on the MTF container
                    // and its own flag.
                    if (mtfChatsLayout != null && (mtfConversationUpdate || mtfChatsLayout.getParent() != holder.soulmateFramelayout)) {

                        if (holder.soulmateFramelayout.getChildCount() > 0)
                            holder.soulmateFramelayout.removeAllViews();
                        if (mtfChatsLayout.getParent() != null) {
                            LogUtils.LOGD(TAG, "l.getParent()!=null" + ((FrameLayout) mtfChatsLayout.getParent()).getChildCount());
                            ((FrameLayout) mtfChatsLayout.getParent()).removeView(mtfChatsLayout);
                        }
                        holder.soulmateFramelayout.addView(mtfChatsLayout);
                        holder.soulmateInflatedView = mtfChatsLayout;
                        // The view-all button opens SidebarActionsActivity on its MTF chats page.
                        if (mtfChatsLayout.getChildCount() >= 1) {
                            holder.soulmateActionButtonDrawableLeft.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(getActivity(), SidebarActionsActivity.class);
                                    intent.putExtra(SidebarActionsActivity.INTENT_FRAGMENT_TYPE, SidebarActionsActivity.TYPE_SOULMATE_MTF_CHATS);
                                    startActivity(intent);
                                }
                            });
                            holder.soulmateActionButtonDrawableLeft.setVisibility(View.VISIBLE);
                        } else {
                            holder.soulmateActionButtonDrawableLeft.setOnClickListener(null);
                            holder.soulmateActionButtonDrawableLeft.setVisibility(View.GONE);
                        }
                        mtfConversationUpdate = false;
                    }
                    break;
                case TYPE_NOTIFICATIONS:
                    //Update linearlayout
                    LinearLayout notificationsLayout = (LinearLayout) mData.get(type);
                    // Same attach rules again, keyed on the notifications container and its own
                    // flag.
                    if (notificationsLayout != null && (notificationUpdate || notificationsLayout.getParent() != holder.soulmateFramelayout)) {
                        if (holder.soulmateFramelayout.getChildCount() > 0)
                            holder.soulmateFramelayout.removeAllViews();
                        if (notificationsLayout.getParent() != null) {
                            LogUtils.LOGD(TAG, "l.getParent()!=null" + ((FrameLayout) notificationsLayout.getParent()).getChildCount());
                            ((FrameLayout) notificationsLayout.getParent()).removeView(notificationsLayout);
                        }
                        holder.soulmateFramelayout.addView(notificationsLayout);
                        holder.soulmateInflatedView = notificationsLayout;
                        // The view-all button opens SidebarActionsActivity on its notifications
                        // page.
                        if (notificationsLayout.getChildCount() >= 1) {
                            holder.soulmateActionButtonDrawableLeft.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(getActivity(), SidebarActionsActivity.class);
                                    intent.putExtra(SidebarActionsActivity.INTENT_FRAGMENT_TYPE, SidebarActionsActivity.TYPE_SOULMATE_NOTIFICATIONS);
                                    startActivity(intent);
                                }
                            });
                            holder.soulmateActionButtonDrawableLeft.setVisibility(View.VISIBLE);
                        } else {
                            holder.soulmateActionButtonDrawableLeft.setOnClickListener(null);
                            holder.soulmateActionButtonDrawableLeft.setVisibility(View.GONE);
                        }
                        notificationUpdate = false;
                    }
                    break;
            }
            return convertView;
        }
    }


    /**
     * Each index constant gives its column's position in PROJECTION, so reordering PROJECTION
     * means changing the constants; group_timestamp has no constant.
     */
    private interface ConversationMessageQuery {
        String[] PROJECTION = {
                "_id",
                "status",
                "message_data",
                "media_url",
                "quasafen_type",
                "media_size",
                "message_timestamp",
                "needs_push",
                "media_mime_type",
                "media_name",
                "resource",
                "media_duration",
                "raw_data",
                "group_timestamp"
        };

        int ID = 0;
        int STATUS = 1;
        int MESSAGE_DATA = 2;
        int MEDIA_URL = 3;
        int QUASAFEN_TYPE = 4;
        /**
         * TOKEN holds the loader id, not a column index.
         */
        int TOKEN = CONVERSATION_MESSAGE_LOADER_ID;
        int MEDIA_SIZE = 5;
        int MESSAGE_TIMESTAMP = 6;
        int NEEDS_PUSH = 7;
        int MEDIA_MIME_TYPE = 8;
        int MEDIA_NAME = 9;
        int RESOURCE = 10;
        int MEDIA_DURATION = 11;
        int RAW_DATA = 12;
    }

    /**
     * Indices follow PROJECTION order; DISPLAY_NAME is the concatenated name column and
     * QUASAFEN_NAME is the plain quasafen_name.
     */
    private interface ConversationMtfQuery {
        String[] PROJECTION = {
                "_id",
                "display_name_concat_quasafen_name",
                "contact_state",
                "avatar",
                "quasafen_name",
                "status",
                "message_data",
                "max_timestamp",
                "quasafen_type",
                "is_online",
                "jid"


        };
        int ID = 0;
        int DISPLAY_NAME = 1;
        int CONTACT_STATE = 2;
        int AVATAR = 3;
        int QUASAFEN_NAME = 4;
        int STATUS = 5;
        int TOKEN = CONVERSATION_MTF_LOADER_ID;
        int MESSAGE_DATA = 6;
        int MAX_TIMESTAMP = 7;
        int QUASAFEN_TYPE = 8;
        int IS_ONLINE = 9;
        int JID = 10;
    }

    /**
     * Indices follow PROJECTION order even where declared out of sequence; QUASAFEN_NAME points at
     * the concatenated display-name column, not at a quasafen_name column.
     */
    private interface NotificationsQuery {
        String[] PROJECTION = {
                "_id",
                "jid",
                "notification_type",
                "display_name_concat_quasafen_name",
                "notification_read_status",
                "notification_timestamp",
                "notification_title",
                "notification_message",
                "is_online",
                "avatar",
        };

        int _ID = 0;
        int JID = 1;
        int TYPE = 2;
        int QUASAFEN_NAME = 3;
        int TOKEN = NOTIFICATION_LOADER_ID;
        int TIMESTAMP = 5;
        int TITLE = 6;
        int MESSAGE = 7;
        /**
         * notification_read_status is the fifth column, so its index is 4 although it is declared
         * after MESSAGE.
         */
        int READ_STATUS = 4;
        int IS_ONLINE = 8;
        int AVATAR = 9;


    }

}
