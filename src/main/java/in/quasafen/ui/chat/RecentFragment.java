/*
 * Shows the recent conversations, one row per contact with its last message, grouped under pinned
 * day headers. The rows come from either the regular message store or the soulmate MTF store,
 * depending on a flag given at creation. The flag set by newInstance is read in onCreate, and
 * onActivityCreated starts the matching loader. onLoadFinished hands that loader's cursor to
 * RecentAdapter and uses it to show or hide an empty-state view. RecentAdapter scans the
 * newest-first cursor to map list positions to day timestamps, and gives each chat row a card
 * shape from where it sits between headers. A tap opens ConversationActivity for the row's
 * contact, and a long press offers a popup that deletes the chat's rows through the content
 * resolver.
 */
package in.quasafen.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import in.quasafen.R;
import in.quasafen.conversations.entities.QuasafenContact;
import in.quasafen.emoticons.EmojiconTextView;
import de.halfbit.pinnedsection.PinnedSectionListView;
import in.quasafen.provider.QuasafenContract;
import in.quasafen.ui.conversation.ConversationActivity;
import in.quasafen.ui.widget.CircularImageView;
import in.quasafen.utils.CursorSectionAdapter;
import in.quasafen.utils.LogUtils;
import in.quasafen.utils.TimeUtils;
import in.quasafen.utils.UIUtils;
import in.quasafen.utils.Utils;

import java.util.SortedMap;
import java.util.TreeMap;

import static in.quasafen.utils.LogUtils.LOGD;

/**
 * Recent Chats page
 */

public class RecentFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Argument key under which newInstance stores the data-source flag for onCreate to read back.
     */
    private static final String PARAM_IS_MTF_DATA = "param_mtf_data";
    private static final String TAG = LogUtils.makeLogTag(RecentFragment.class);
    /**
     * Created in onActivityCreated and set to null in onDestroyView; onLoaderReset checks for null
     * for that reason.
     */
    RecentAdapter mAdapter;
    /**
     * Empty-state layout found in onViewCreated and shown or hidden by onLoadFinished.
     */
    View mViewNoMessage;
    /**
     * True when this page lists soulmate MTF chats instead of regular ones; it picks the loader
     * and the delete target, and is passed on to the conversation screen.
     */
    boolean isMtfData;

    public RecentFragment() {
    }

    /**
     * Stores the flag in the arguments bundle rather than a field, so the framework keeps it when
     * it re-creates the fragment.
     */
    public static RecentFragment newInstance(boolean isMtfMessage) {

        RecentFragment fragment = new RecentFragment();
        Bundle args = new Bundle();
        args.putBoolean(PARAM_IS_MTF_DATA, isMtfMessage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Without arguments, as when the empty constructor is used directly, the page falls back
        // to regular recent chats.
        if (getArguments() != null) {
            isMtfData = getArguments().getBoolean(PARAM_IS_MTF_DATA, false);
        } else {
            isMtfData = false;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Starts with no cursor; rows appear once the loader delivers one to onLoadFinished.
        mAdapter = new RecentAdapter(null);
        getListView().setAdapter(mAdapter);
        // Only one of the two loaders is started per fragment; initLoader reuses an existing
        // loader with the same token and redelivers its last cursor instead of creating a new one.
        if(isMtfData){
            getLoaderManager().initLoader(RecentMTFQuery.TOKEN, null,this);
        }else{
            getLoaderManager().initLoader(RecentQuery.TOKEN, null, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGD(TAG, "creating view");
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_recent, null);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops view references and releases the cursor; a new adapter is built in
        // onActivityCreated when the view is created again.
        mViewNoMessage = null;
        if (mAdapter != null) {
            mAdapter.swapCursor(null);
            mAdapter = null;
        }
        LOGD(TAG, "creating  destroying view");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mViewNoMessage = view.findViewById(R.id.no_content_message_layout);
        ((PinnedSectionListView) getListView()).initShadow(false);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any failure while reading the row, such as an item that is not a cursor, is
                // caught and printed, so the tap is simply ignored.
                try {
                    // Column indices come from RecentQuery even for MTF data; this only works
                    // because RecentMTFQuery lists the same columns in the same order.
                    Cursor c = (Cursor) mAdapter.getItem(position);
                    LogUtils.LOGD(TAG, "cursor pos:" + c.getPosition() + "pos:" + position + "jid:" + c.getString(RecentQuery.JID));
                    Intent i = new Intent(getActivity(), ConversationActivity.class);
                    i.putExtra("contactJid", c.getString(RecentQuery.JID));
                    i.putExtra("contactId", c.getInt(RecentQuery.ID));
                    i.putExtra("contactType", c.getInt(RecentQuery.CONTACT_STATE));
                    i.putExtra("contactonlinestatus", c.getInt(RecentQuery.IS_ONLINE));
                    // Uses the same name helper as bindView, so the conversation title matches the
                    // name shown in the list row.
                    i.putExtra("contactdisplayname",UIUtils.removeHashFromDisplayName(c.getString(RecentQuery.DISPLAY_NAME)));
                    i.putExtra("is_soulmate_mtf_chat",isMtfData);
                    startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Only rows whose item is a cursor get the menu; for any other item false is
                // returned and the long press is not consumed.
                Object selectedItem = mAdapter.getItem(position);

                if (selectedItem instanceof Cursor) {
                    // Showing the popup is deferred with post, so it runs on the UI thread after
                    // the current touch event has been handled.
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            showPopupMenu(view, position);
                        }
                    });
                    return true;

                }

                return false;
            }
        });
    }

    /**
     * Builds the per-row popup, whose only handled action is delete. The cursor item is fetched
     * again for each query, so position must still point at the same row when the menu item is
     * tapped.
     */
    private void showPopupMenu(View view, final int position) {
        PopupMenu popup = new PopupMenu(getActivity(), view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_recent_items, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.delete:
                        // contact state 40 marks a group chat
                        if(((Cursor) mAdapter.getItem(position)).getInt(RecentQuery.CONTACT_STATE) == QuasafenContract.ContactStateType.MY_CONTACTS_GROUP){
                            // Group chats: deletes every message whose jid begins with the group's
                            // jid, because a trailing % is appended to the LIKE pattern.
                            getActivity().getContentResolver().delete(QuasafenContract.Messages.CONTENT_URI,"jid LIKE ? ", new String[]{((Cursor) mAdapter.getItem(position)).getString(RecentQuery.JID)+"%"});
                            // The row's _id is read as a string and used as the group_contacts_id
                            // key for the group's groupchat rows.
                            getActivity().getContentResolver().delete(QuasafenContract.Groupchat.CONTENT_URI, "group_contacts_id =? ", new String[]{String.valueOf(((Cursor) mAdapter.getItem(position)).getString(RecentQuery.ID))});
                            // The group's contact row is deleted last, after its messages and
                            // groupchat rows.
                            getActivity().getContentResolver().delete(QuasafenContract.Contacts.CONTENT_URI, "_id =? ", new String[]{String.valueOf(((Cursor) mAdapter.getItem(position)).getString(RecentQuery.ID))});
                        }else if(isMtfData){
                            // MTF chats keep their messages in a separate table, matched here by
                            // exact jid.
                            getActivity().getContentResolver().delete(QuasafenContract.SoulmateMtfMessages.CONTENT_URI, "jid =? ", new String[]{((Cursor) mAdapter.getItem(position)).getString(RecentQuery.JID)});
                        }
                        else{
                            // Regular chats: only that contact's messages are deleted, by exact
                            // jid, and the contact row is kept.
                            getActivity().getContentResolver().delete(QuasafenContract.Messages.CONTENT_URI, "jid =? ", new String[]{((Cursor) mAdapter.getItem(position)).getString(RecentQuery.JID)});
                        }
                        // Returns true for delete even when no rows matched, marking the click as
                        // handled.
                        return true;

                    default:
                        return false;
                }
            }
        });
        popup.show();
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // An id matching neither token falls through the switch and returns null.
        CursorLoader loader = null;

        switch (id) {
            case RecentQuery.TOKEN:
                // Both loaders sort newest first by max_timestamp. initializeSections relies on
                // this: it adds a day header only for a day it has not seen yet, so each day's
                // rows must come together.
                loader = new CursorLoader(getActivity(),
                        QuasafenContract.addDistinctParameter(QuasafenContract.Messages.buildRecentContactsQueryUri()),
                        RecentQuery.PROJECTION,
                        null,
                        null,
                        "max_timestamp DESC");
                break;
            case RecentMTFQuery.TOKEN:
                loader = new CursorLoader(getActivity(),
                        QuasafenContract.addDistinctParameter(QuasafenContract.SoulmateMtfMessages.buildRecentContactsQueryUri()),
                        RecentMTFQuery.PROJECTION,
                        null,
                        null,
                        "max_timestamp DESC");
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The cursor is swapped in before the empty checks, so the list reflects the new data
        // whichever way the empty-state view ends up.
        mAdapter.swapCursor(cursor);
        int loaderId = loader.getId();
        // A null cursor and a cursor with no rows get the same empty-state view; the loader id
        // picks between the MTF text and the welcome text.
        if (cursor == null) {
            if(loaderId == RecentMTFQuery.TOKEN){
                UIUtils.setNoMessageViewVisibility(mViewNoMessage, true, R.drawable.message_create, R.string.no_content_mtf, R.string.no_content_mtf_text);
            }else {
                UIUtils.setNoMessageViewVisibility(mViewNoMessage, true, R.drawable.message_create, R.string.no_content_welcome, R.string.no_content_welcome_text);
            }
        } else if (cursor.getCount() < 1) {
            if(loaderId == RecentMTFQuery.TOKEN){
                UIUtils.setNoMessageViewVisibility(mViewNoMessage, true, R.drawable.message_create, R.string.no_content_mtf, R.string.no_content_mtf_text);
            }else {
                UIUtils.setNoMessageViewVisibility(mViewNoMessage, true, R.drawable.message_create, R.string.no_content_welcome, R.string.no_content_welcome_text);
            }
        } else {
            // Zeros are passed because no icon or text is needed while the view is hidden.
            UIUtils.setNoMessageViewVisibility(mViewNoMessage, false, 0, 0, 0);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // mAdapter is null after onDestroyView, so a reset can arrive when there is nothing to
        // clear.
        if (mAdapter != null) {
            mAdapter.swapCursor(null);
        }
    }


    /**
     * Columns requested from the recent-contacts query. Each index constant below must equal the
     * column's place in PROJECTION, so reordering one means updating the other. TOKEN identifies
     * the regular loader.
     */
    private interface RecentQuery {

        int TOKEN = 1000;

        String[] PROJECTION = {
                "_id",
                "display_name_concat_quasafen_name",
                "unseen_msg_count",
                "avatar",
                "quasafen_name",
                "status",
                "message_data",
                "max_timestamp",
                "quasafen_type",
                "is_online",
                "jid",
                "contact_state",
        };

        /**
         * These indices are used by bindView, the click and delete handlers, and
         * initializeSections, for either loader's cursor.
         */
        int ID = 0;
        int DISPLAY_NAME = 1;
        int UNSEEN_MSG_COUNT = 2;
        int AVATAR = 3;
        int QUASAFEN_NAME = 4;
        int STATUS = 5;
        int MESSAGE_DATA = 6;
        int MAX_TIMESTAMP = 7;
        int QUASAFEN_TYPE = 8;
        int IS_ONLINE = 9;
        int JID = 10;
        int CONTACT_STATE = 11;
    }

    /**
     * Same columns as RecentQuery but with its own TOKEN, so onCreateLoader and onLoadFinished can
     * tell the MTF loader apart. MTF cursors are still read through RecentQuery's indices, so the
     * two projections must stay in step.
     */
    private interface RecentMTFQuery {

        int TOKEN = 2222;

        String[] PROJECTION = {
                "_id",
                "display_name_concat_quasafen_name",
                "unseen_msg_count",
                "avatar",
                "quasafen_name",
                "status",
                "message_data",
                "max_timestamp",
                "quasafen_type",
                "is_online",
                "jid",
                "contact_state",
        };

        int ID = 0;
        int DISPLAY_NAME = 1;
        int UNSEEN_MSG_COUNT = 2;
        int AVATAR = 3;
        int QUASAFEN_NAME = 4;
        int STATUS = 5;
        int MESSAGE_DATA = 6;
        int MAX_TIMESTAMP = 7;
        int QUASAFEN_TYPE = 8;
        int IS_ONLINE = 9;
        int JID = 10;
        int CONTACT_STATE = 11;
    }


    /**
     * Styles a row whose last message came in. The received dot is shown and the delivery icon
     * hidden, and the count text is set before setViewAsReadOrUnread decides whether the count is
     * visible (only when unread).
     */
    private void setReceivedView(boolean viewAsRead, String notificationCount, ItemViewHolder viewHolder) {

        viewHolder.recentItemReceivedDot.setVisibility(View.VISIBLE);
        viewHolder.recentNotificationCount.setText(notificationCount);
        viewHolder.recentMessageDeliveryImageView.setVisibility(View.GONE);
        setViewAsReadOrUnread(viewAsRead, viewHolder);
    }

    /**
     * Styles a row whose last message was sent. Read colours are applied first, then the dot is
     * made INVISIBLE so it still keeps its space. The count is hidden and the delivery icon shown;
     * callers may then hide the icon or set its image.
     */
    private void setSendView(ItemViewHolder viewHolder) {

        setViewAsReadOrUnread(true, viewHolder);
        LOGD(TAG, "setting send view");
        viewHolder.recentItemReceivedDot.setVisibility(View.INVISIBLE);
        viewHolder.recentNotificationCount.setVisibility(View.GONE);
        viewHolder.recentMessageDeliveryImageView.setVisibility(View.VISIBLE);
    }


    /**
     * Read rows use body_text_2 for time, name, message and dot and hide the count; unread rows
     * use body_text_1 and show the count.
     */
    private void setViewAsReadOrUnread(boolean viewAsRead, ItemViewHolder viewHolder) {

        viewHolder.recentNotificationCount.setVisibility((viewAsRead ? View.GONE : View.VISIBLE));
        viewHolder.recentTime.setTextColor(
                (viewAsRead ? getResources().getColor(R.color.body_text_2)
                        : getResources().getColor(R.color.body_text_1)));

        viewHolder.recentDisplayName.setTextColor(
                (viewAsRead ? getResources().getColor(R.color.body_text_2)
                        : getResources().getColor(R.color.body_text_1)));

        viewHolder.recentMessage.setTextColor(
                (viewAsRead ? getResources().getColor(R.color.body_text_2)
                        : getResources().getColor(R.color.body_text_1)));

        viewHolder.recentItemReceivedDot.setTextColor(
                (!viewAsRead ? getResources().getColor(R.color.body_text_1)
                        : getResources().getColor(R.color.body_text_2)));

    }


    /**
     * Holds a row's child views, found once in newView and stored as the view tag, so bindView
     * reads them without repeated lookups.
     */
    private static class ItemViewHolder {

        CircularImageView recentCircularImage;
        TextView recentNotificationCount;
        TextView recentDisplayName;
        TextView recentTime;
        TextView recentItemReceivedDot;
        EmojiconTextView recentMessage;
        ImageView recentMessageDeliveryImageView;
    }

    /**
     * Same pattern for day separators: built in newSeparatorView and read in bindSeparatorView.
     */
    private static class DateViewHolder {
        TextView dateText;
    }


    /**
     * Interleaves day separator rows with chat rows. initializeSections maps list positions to day
     * timestamps, and getItemViewType gives each chat row a card shape from its neighbours.
     */
    private class RecentAdapter extends CursorSectionAdapter implements PinnedSectionListView.PinnedSectionListAdapter {

        /**
         * Row shapes: TOP starts a block under a header, ITEM sits in the middle, BOTTOM ends a
         * block, and COMPLETE is a block of one row. TYPE_SEPARATOR marks day headers.
         */
        private static final int TYPE_ITEM_TOP = 0;
        private static final int TYPE_ITEM = 1;
        private static final int TYPE_ITEM_BOTTOM = 2;
        private static final int TYPE_ITEM_COMPLETE = 3;
        private static final int TYPE_SEPARATOR = 4;
        /**
         * Five view types, reported by getViewTypeCount, so the list reuses a recycled view only
         * for a row of the same type.
         */
        private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

        public RecentAdapter(Cursor cursor) {
            super(getActivity(), cursor);
        }

        /**
         * A position is a section exactly when getItemViewType marks it as a separator, that is,
         * when it is a key in the sections map.
         */
        @Override
        protected boolean isSection(int position) {

            return (getItemViewType(position) == TYPE_SEPARATOR);
        }


        /**
         * Walks the cursor once and returns a map from list position to the day timestamp of the
         * header placed there. The key headerCount + rowCount turns a cursor row into its list
         * position by counting the headers inserted before it. Example with days A, A, B: row 0
         * gets a header at key 0, row 1 gets none because A is already a value, and row 2 gets a
         * header at key 1 + 2 = 3.
         */
        @Override
        protected SortedMap<Integer, Long> initializeSections(Cursor cursor) {

            SortedMap<Integer, Long> sections = new TreeMap<Integer, Long>();

            Utils.checkCursor(cursor, "RECENT FRAGMENT");

            int headerCount = 0;
            int rowCount = 0;
            // Rewinds before the loop, since earlier use may have left the cursor moved.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {

                Long thisDate = TimeUtils.returnDateOnlyTimeStamp(getActivity(), cursor.getLong(RecentQuery.MAX_TIMESTAMP));
                Long previousDate = 0L;

                // Peeks at the previous row's day and then steps forward again, so the loop's
                // moveToNext continues from the right row.
                if (cursor.getPosition() > 0) {

                    boolean hasPrevious = cursor.moveToPrevious();
                    if (hasPrevious) {
                        previousDate = TimeUtils.returnDateOnlyTimeStamp(getActivity(), cursor.getLong(RecentQuery.MAX_TIMESTAMP));
                        cursor.moveToNext();
                    }

                }
                // The first row always opens a section because previousDate stays 0; containsValue
                // stops any day from getting a second header.
                if (previousDate == 0 || !(previousDate == thisDate)) {
                    if (!sections.containsValue(thisDate)) {
                        sections.put(headerCount + rowCount, thisDate);
                        headerCount++;
                    }
                }

                // Counts cursor rows only; headers are counted separately in headerCount.
                rowCount++;
            }

            return sections;
        }

        @Override
        public int getViewTypeCount() {

            return TYPE_MAX_COUNT;
        }

        /**
         * Builds a chat row for a given list position and fixes its shape in the view: background
         * drawable, middle border and vertical padding all depend on the type. This holds up
         * because views are only recycled within one type.
         */
        @Override
        protected View newView(Context context, Cursor cursor, ViewGroup parent, int viewPosition) {


            View view = LayoutInflater.from(context).inflate(R.layout.list_item_recent, parent, false);
            assert view != null;

            // Left and right padding from the layout are always kept. Top padding stays only for
            // TOP and COMPLETE rows and bottom padding only for BOTTOM and COMPLETE, so middle
            // rows have no vertical padding and a block reads as one card.
            int leftPadding = 0, topPadding = 0, rightPadding = 0, bottomPadding = 0;

            RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.list_item_recent_relative_layout);
            leftPadding = relativeLayout.getPaddingLeft();
            rightPadding = relativeLayout.getPaddingRight();

            switch (getItemViewType(viewPosition)) {
                case TYPE_ITEM_TOP:
                    topPadding = relativeLayout.getPaddingTop();
                    relativeLayout.setBackgroundResource(R.drawable.login_glass_top);
                    // The middle border is made visible on TOP and ITEM rows only; BOTTOM and
                    // COMPLETE rows leave it untouched.
                    view.findViewById(R.id.item_middle_border).setVisibility(View.VISIBLE);

                    break;
                case TYPE_ITEM:
                    relativeLayout.setBackgroundResource(R.drawable.login_glass_middle);
                    view.findViewById(R.id.item_middle_border).setVisibility(View.VISIBLE);
                    break;
                case TYPE_ITEM_BOTTOM:
                    bottomPadding = relativeLayout.getPaddingBottom();
                    relativeLayout.setBackgroundResource(R.drawable.login_glass_bottom);
                    break;
                case TYPE_ITEM_COMPLETE:
                    topPadding = relativeLayout.getPaddingTop();
                    bottomPadding = relativeLayout.getPaddingBottom();
                    relativeLayout.setBackgroundResource(R.drawable.login_glass_all);
                    break;
                // Any other type keeps the layout's background and gets zero vertical padding.
                default:
                    break;
            }

            relativeLayout.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);

            ItemViewHolder viewHolder = new ItemViewHolder();
            viewHolder.recentCircularImage = (CircularImageView) view.findViewById(R.id.list_item_recent_image);
            viewHolder.recentNotificationCount = (TextView) view.findViewById(R.id.list_item_recent_notification_count);
            viewHolder.recentDisplayName = (TextView) view.findViewById(R.id.list_recent_item_display_name);
            viewHolder.recentTime = (TextView) view.findViewById(R.id.list_recent_item_time);
            viewHolder.recentItemReceivedDot = (TextView) view.findViewById(R.id.list_item_recent_message_received_dot);
            viewHolder.recentMessage = (EmojiconTextView) view.findViewById(R.id.list_item_recent_message_text_view);
            viewHolder.recentMessageDeliveryImageView = (ImageView) view.findViewById(R.id.list_item_recent_message_delivery_status);
            view.setTag(viewHolder);

            return view;
        }

        @Override
        public int getItemViewType(int position) {

            // Without a sections map, every position is treated as a middle row.
            if (getSectionsMap() == null) return TYPE_ITEM;
            if (getSectionsMap().containsKey(position))
                return TYPE_SEPARATOR;

            // A row is COMPLETE when it is the list's only position, or when a header sits just
            // above it and another header or the list's end sits just below. With headers at 0 and
            // 3 in a five-position list, position 1 is TOP, position 2 is BOTTOM and position 4 is
            // COMPLETE.
            if ((position == 0 && (position == getCount() - 1)||(getSectionsMap().containsKey(position - 1)) && (getSectionsMap().containsKey(position + 1) || position == getCount() - 1)))
                return TYPE_ITEM_COMPLETE;

            if ((position == 0 || getSectionsMap().containsKey(position - 1)))
                return TYPE_ITEM_TOP;

            if ((position == (getCount() - 1) || getSectionsMap().containsKey(position + 1)))
                return TYPE_ITEM_BOTTOM;


            return TYPE_ITEM;
        }

        /**
         * Returns no view; rows here are inflated by the overload that also takes a view position.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            return null;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // When the display name is empty, the name and avatar are not updated and keep
            // whatever the recycled view showed before.
            ItemViewHolder viewHolder = (ItemViewHolder) view.getTag();
            if (!TextUtils.isEmpty(cursor.getString(RecentQuery.DISPLAY_NAME))) {

                String displayName = UIUtils.removeHashFromDisplayName(cursor.getString(RecentQuery.DISPLAY_NAME));
                //Display Name
                viewHolder.recentDisplayName.setText(displayName);

                //Image
                Bitmap userBitmap = QuasafenContact.getProfileImage(displayName, cursor.getString(RecentQuery.AVATAR), 70, context);
                viewHolder.recentCircularImage.setImageBitmap(userBitmap);

            }

            //Online status
            int onlineStatusInt = cursor.getInt(RecentQuery.IS_ONLINE);
            // The online flag picks a border colour resource for the avatar ring.
            int onlineStatusResourceColor = UIUtils.getOnlineStatusBorderColor(onlineStatusInt);
            int colorOfBorder = getResources().getColor(onlineStatusResourceColor);
            viewHolder.recentCircularImage.setBorderColor(colorOfBorder);

            //Last message
            String message = cursor.getString(RecentQuery.MESSAGE_DATA);

            int contentType = cursor.getInt(RecentQuery.QUASAFEN_TYPE);
            // The message type decides how the raw message data is turned into display text.
            viewHolder.recentMessage.setText(UIUtils.getMessageContent(contentType, message));

            //Last message time
            viewHolder.recentTime.setText(TimeUtils.formatHumanFriendlyTime(context, cursor.getLong(RecentQuery.MAX_TIMESTAMP)));

            //Message status
            int mCurrentStatus = cursor.getInt(RecentQuery.STATUS);

            LOGD(TAG, "status:" + mCurrentStatus);
            // Incoming and group-info states show the unseen count with read or unread styling,
            // and sent states show the delivery icon. A status not listed here leaves the row's
            // status views as they were.
            switch (mCurrentStatus) {
                case QuasafenContract.MessageStatusType.STATUS_RECEIVED:
                case QuasafenContract.MessageStatusType.STATUS_GROUP_INFO:
                case QuasafenContract.MessageStatusType.STATUS_GROUP_INFO_WAITING:
                    int unSeenCount = cursor.getInt(RecentQuery.UNSEEN_MSG_COUNT);

                    // A zero count styles the row as read, which also hides the count text.
                    if (unSeenCount == 0) {
                        setReceivedView(true, "0", viewHolder);
                    } else {

                        String unSeenCountString = String.valueOf(unSeenCount);
                        setReceivedView(false, unSeenCountString, viewHolder);
                    }

                    break;

                case QuasafenContract.MessageStatusType.STATUS_SEND:
                case QuasafenContract.MessageStatusType.STATUS_SEND_FAILED:
                case QuasafenContract.MessageStatusType.STATUS_WAITING:
                    setSendView(viewHolder);
                    // Sent, failed and waiting rows hide the delivery icon that setSendView has
                    // just shown.
                    viewHolder.recentMessageDeliveryImageView.setVisibility(View.GONE);

                    break;

                case QuasafenContract.MessageStatusType.STATUS_SEND_RECEIVED:
                    setSendView(viewHolder);
                    // Delivered and displayed states keep the icon visible and set its matching
                    // image.
                    viewHolder.recentMessageDeliveryImageView.setImageResource(R.drawable.delivered_grey);

                    break;
                case QuasafenContract.MessageStatusType.STATUS_SEND_DISPLAYED:
                    setSendView(viewHolder);
                    viewHolder.recentMessageDeliveryImageView.setImageResource(R.drawable.read_grey);
                    break;

            }

        }

        /**
         * Inflates the day header and keeps its text view in a DateViewHolder tag.
         */
        @Override
        protected View newSeparatorView(Context context, Object item, ViewGroup parent) {

            DateViewHolder viewHolder = new DateViewHolder();
            View view = LayoutInflater.from(context).inflate(R.layout.separator, null);
            viewHolder.dateText = (TextView) view.findViewById(R.id.textSeparator);
            view.setTag(viewHolder);
            return view;
        }

        @Override
        protected void bindSeparatorView(View v, Context context, Object item) {
            DateViewHolder viewHolder = (DateViewHolder) v.getTag();
            // The item is cast to Long, matching the day timestamps that initializeSections stores
            // as section values.
            viewHolder.dateText.setText(TimeUtils.formatHumanFriendlyDateWeekHavingOffset(context, ((Long) item).longValue()));

        }


        /**
         * Marks day separators as pinned, so the list keeps the current day's header at the top
         * while scrolling.
         */
        @Override
        public boolean isItemViewTypePinned(int viewType) {

            return viewType == TYPE_SEPARATOR;

        }
    }

}
