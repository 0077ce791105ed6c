/*
 * Lists the chats tied to the soulmate jabber id kept in preferences, newest first, grouped under
 * pinned date headers. In onActivityCreated an adapter with no cursor is attached to the list and
 * the loader is started. onCreateLoader queries the content provider for that id, and
 * onLoadFinished hands the cursor to the adapter, whose initializeSections works out where the
 * date headers go from each row's max_timestamp. Tapping a row opens ConversationActivity with
 * that contact's details. The options menu is refreshed after each load so that its group item
 * shows only while a cursor is present.
 */
package in.quasafen.ui.extras;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import in.quasafen.R;
import in.quasafen.conversations.entities.QuasafenContact;
import in.quasafen.emoticons.EmojiconTextView;
import de.halfbit.pinnedsection.PinnedSectionListView;
import in.quasafen.provider.QuasafenContract;
import in.quasafen.sync.contacts.SyncHelper;
import in.quasafen.ui.chat.BaseMtfFriendsFragment;
import in.quasafen.ui.conversation.ConversationActivity;
import in.quasafen.ui.widget.CircularImageView;
import in.quasafen.utils.CursorSectionAdapter;
import in.quasafen.utils.PrefUtils;
import in.quasafen.utils.TimeUtils;
import in.quasafen.utils.UIUtils;
import in.quasafen.utils.Utils;

import java.util.SortedMap;
import java.util.TreeMap;

import static in.quasafen.utils.LogUtils.LOGD;
import static in.quasafen.utils.LogUtils.makeLogTag;

public class SoulmateMtfChatsFragment extends BaseMtfFriendsFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = makeLogTag(SoulmateMtfChatsFragment.class);
    /**
     * Created in onActivityCreated, so it is null before then. The loader callbacks and the click
     * handler dereference it, and only onPrepareOptionsMenu checks it for null.
     */
    private SoulmateMtfAdapter mAdapter;

    public static SoulmateMtfChatsFragment newInstance(String mSoulmateJid){
        return new SoulmateMtfChatsFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);


    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onDetach() {

        super.onDetach();
    }






    @Override
    public void onDestroyView() {

        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter starts without a cursor. It has to exist before initLoader, because
        // onLoadFinished may call swapCursor on it right away if the loader already holds data.
        mAdapter = new SoulmateMtfAdapter(null);

        getListView().setAdapter(mAdapter);
        getLoaderManager().initLoader(SoulmateMtfQuery.TOKEN, null, this);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This is needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called at all.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_friends_mtf,null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {

                    // The adapter returns its cursor moved to the clicked row, and every extra
                    // below is read from that row through the SoulmateMtfQuery column indexes.
                    Cursor c = (Cursor) mAdapter.getItem(position);
                    LOGD(TAG,"cursor pos:"+c.getPosition()+"pos:"+position+"jid:"+c.getString(SoulmateMtfQuery.JID));
                    Intent intent = new Intent(getActivity(), ConversationActivity.class);
                    intent.putExtra("contactJid", c.getString(SoulmateMtfQuery.JID));
                    intent.putExtra("contactId", c.getInt(SoulmateMtfQuery.ID));
                    // The flag tells ConversationActivity that this chat was opened from the
                    // soulmate list.
                    intent.putExtra("is_soulmate_mtf_chat",true);
                    intent.putExtra("contactType", c.getInt(SoulmateMtfQuery.CONTACT_STATE));
                    intent.putExtra("contactonlinestatus",c.getInt(SoulmateMtfQuery.IS_ONLINE));
                    intent.putExtra("contactdisplayname",UIUtils.removeHashFromDisplayName(c.getString(SoulmateMtfQuery.DISPLAY_NAME)));
                    startActivity(intent);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

    }


    @Override
    public int returnSyncType(){
        return SyncHelper.SYNC_REMOTE_CONTACTS;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {

        // The content URI is built from the soulmate jabber id stored in preferences at the moment
        // the loader is created. Sorting by max_timestamp DESC keeps rows of the same day next to
        // each other, which initializeSections relies on when it places one header per date.
        return new CursorLoader(getActivity(),
                QuasafenContract.addDistinctParameter(
                        QuasafenContract.SoulmateMtfMessages.buildMTFMessagesQueryUri(PrefUtils
                                .getPrefUserSoulmateJabberId(getActivity()))),
                SoulmateMtfQuery.PROJECTION, null, null, "max_timestamp DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        mAdapter.swapCursor(cursor);

        // The menu is refreshed so that onPrepareOptionsMenu can check again whether a cursor is
        // now present.
        getActivity().supportInvalidateOptionsMenu();


        doFinishedLoaderTask(cursor,R.drawable.notifications_none,R.string.no_notifications,
                R.string.no_notifications_explain_text);
    }



    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // The adapter drops its reference to the old cursor here, so it never reads a cursor the
        // loader is about to release.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu,
                                    final MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_notifications, menu);
        getActivity().supportInvalidateOptionsMenu();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        // The group action is visible only once a load has given the adapter a non-null cursor;
        // before the first load, or after a reset, it stays hidden.
        menu.findItem(R.id.action_create_group).setVisible(mAdapter != null && mAdapter.getCursor() != null);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_clear:
                // With a null selection, this delete removes every row under the Notifications
                // content URI.
                getActivity().getContentResolver().delete(QuasafenContract.Notifications.CONTENT_URI, null, null);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A cursor adapter that mixes chat rows with date header rows. initializeSections maps list
     * positions to dates, and those positions are then treated as separators by getItemViewType
     * and pinned by PinnedSectionListView.
     */
    private class SoulmateMtfAdapter extends CursorSectionAdapter implements PinnedSectionListView.PinnedSectionListAdapter {

        /**
         * The view type values must stay below getViewTypeCount. TYPE_MAX_COUNT is the separator
         * value plus one, so the types 0 and 3 both fall inside the range the list accepts.
         */
        private static final int TYPE_ITEM_INFO = 0;
        private static final int TYPE_SEPARATOR = 3;
        private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;





        public SoulmateMtfAdapter(Cursor cursor) {
            super(getActivity(), cursor);
            mCursor = cursor;

        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            return null;
        }

        @Override
        protected View newView(Context context, Cursor cursor, ViewGroup parent,int position) {


                ListItemViewHolder holder = new ListItemViewHolder();
                View view = LayoutInflater.from(context).inflate(
                        R.layout.list_item_notification, null);
                // Rows here reuse the notification layout, but its action button is always hidden.
                view.findViewById(R.id.list_item_notification_action_button).setVisibility(View.GONE);
                holder.notificationCircularImage = (CircularImageView) view.findViewById(R.id.list_item_notification_image);
                holder.notificationTitle = (TextView) view.findViewById(R.id.list_item_notification_title);
                holder.notificationTime = (TextView) view.findViewById(R.id.list_item_notification_time);
                holder.notificationMessage = (EmojiconTextView) view.findViewById(R.id.list_item_recent_message_text_view);

                view.setTag(holder);


                return view;



        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {


                // The holder is the one that the four-argument newView stored with setTag, so
                // views are looked up only once per row view.
                final ListItemViewHolder holder = (ListItemViewHolder) view.getTag();

                int onlineStatus = cursor.getInt(SoulmateMtfQuery.IS_ONLINE);
                // The online status is turned into a border colour resource by UIUtils and then
                // resolved to a colour value.
                int colorCode = getResources().getColor(UIUtils.getOnlineStatusBorderColor(onlineStatus));
                holder.notificationCircularImage.setBorderColor(colorCode);


                // The name with the hash removed is used both as the title and as the input to
                // getProfileImage, along with the avatar column and a size of 70.
                String friendsDisplayName = UIUtils.removeHashFromDisplayName(cursor.getString(SoulmateMtfQuery.QUASAFEN_NAME));
                Bitmap contactImage = QuasafenContact.getProfileImage(friendsDisplayName, cursor.getString(SoulmateMtfQuery.AVATAR),70, context);
                // Only the picture this row made at its last bind is recycled: before the first
                // bind the view shows the placeholder, whose bitmap every row shares.
                if (holder.contactImage != null) {
                    holder.contactImage.recycle();
                }
                holder.notificationCircularImage.setImageBitmap(contactImage);
                holder.contactImage = contactImage;


                String timeStampTEXT = TimeUtils.formatHumanFriendlyTime(context, cursor.getLong(SoulmateMtfQuery.MAX_TIMESTAMP));
                holder.notificationTime.setText(timeStampTEXT);

                String jid = cursor.getString(SoulmateMtfQuery.JID);
                holder.notificationTitle.setText(friendsDisplayName);


                String messagePreview = cursor.getString(SoulmateMtfQuery.MESSAGE_DATA);
                if(messagePreview!=null){
                    holder.notificationMessage.setText(messagePreview);
                } else {
                    // a reused row must not keep the preview of the row it showed before
                    holder.notificationMessage.setText(null);
                }


        }


        @Override
        protected void bindSeparatorView(View v, Context context, Object item) {

            final HeaderViewHolder holder = (HeaderViewHolder) v.getTag();

            // The item is one of the Long date values stored in the sections map, formatted here
            // as a day label.
            holder.text.setText(TimeUtils.formatHumanFriendlyDateWeekHavingOffset(context, (Long)item));
        }

        @Override
        protected View newSeparatorView(Context context, Object item, ViewGroup parent) {
            // Header rows inflate a separate layout and keep their own holder, so they never share
            // a holder with chat rows.
            HeaderViewHolder holder = new HeaderViewHolder();
            View rowView = LayoutInflater.from(context).inflate(R.layout.header, null);
            holder.text = (TextView)rowView.findViewById(R.id.text1);
            rowView.setTag(holder);

            return rowView;
        }

        @Override
        protected SortedMap<Integer,Long> initializeSections(Cursor cursor) {

            // Keys are positions in the combined list, which counts header rows too, and values
            // are each header's date.
            final TreeMap<Integer, Long> sections = new TreeMap<Integer, Long>() ;

            Utils.checkCursor(cursor,"NOTIFICATIONS FRAGMENT");

            int offset = 0;
            int i = 0;
            Long previous_date = 0L,date=0L;
            // The cursor is rewound before the scan so that it always starts from the first row,
            // wherever it was left earlier.
            cursor.moveToPosition(-1);

            while(cursor.moveToNext()){

                date = TimeUtils.returnDateOnlyTimeStamp(getActivity(), cursor.getLong(SoulmateMtfQuery.MAX_TIMESTAMP));
                if (cursor.getPosition() > 0) {
                    // The cursor steps back to read the date of the previous row and then forward
                    // again, so the loop's moveToNext keeps walking the rows in order.
                    if (cursor.moveToPrevious()) {
                        previous_date = TimeUtils.returnDateOnlyTimeStamp(getActivity(), cursor.getLong(SoulmateMtfQuery.MAX_TIMESTAMP));
                        cursor.moveToNext();
                    }
                }

                // A new section header starts at each date not seen before
                if (previous_date == 0 || previous_date != date) {
                    if (!sections.containsValue(date)) {
                        // offset counts the headers placed so far, so each header lands just ahead
                        // of its first row. For dates D1, D1, D2: row 0 gives put(0, D1) and
                        // offset becomes 1; row 1's date is already in the map, so nothing is
                        // added; row 2 gives put(2 + 1, D2). The list is then header, row, row,
                        // header, row.
                        sections.put(i + offset, date);
                        offset++;
                    }
                }
                i++;


            }

            return sections;

        }


        @Override
        protected boolean isSection(final int position) {
            // A position counts as a header only when it is a key in the sections map.
            return getItemViewType(position) == TYPE_SEPARATOR;
        }

        @Override
        public int getItemViewType(final int position) {
            LOGD(TAG, "getItemViewType position:" + position);

            // Before the sections map exists, every position is reported as a chat row.
            return getSectionsMap() != null && getSectionsMap().containsKey(position) ? TYPE_SEPARATOR : TYPE_ITEM_INFO;
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {

            // Only date headers are pinned to the top of the list while it scrolls.
            return viewType == TYPE_SEPARATOR;
        }


        @Override
        public int getViewTypeCount() {
            // This returns 4 and not 2, because the view type values go up to 3.
            return TYPE_MAX_COUNT;
        }


    };

    /**
     * PROJECTION and the index constants below must stay in the same order: each constant is the
     * position of its column in PROJECTION, and the code reads the cursor by these numbers, not by
     * column name. TOKEN is the loader id passed to initLoader.
     */
    private interface SoulmateMtfQuery {
        int TOKEN = 100002;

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
                "jid",

        };



        int ID = 0;
        int DISPLAY_NAME = 1;
        int CONTACT_STATE = 2;
        int AVATAR = 3;
        int QUASAFEN_NAME = 4;
        int STATUS = 5;
        int MESSAGE_DATA = 6;
        int MAX_TIMESTAMP = 7;
        int QUASAFEN_TYPE = 8;
        int IS_ONLINE = 9;
        int JID = 10;


    }

    /**
     * contactImage is the bitmap this row view received at its last bind. It is kept so that
     * bindView can recycle it before setting a new one, since the view may be reused for another
     * row.
     */
    private static class ListItemViewHolder {
        CircularImageView notificationCircularImage;
        TextView notificationTitle,notificationTime;
        EmojiconTextView notificationMessage;
        Button notificationActionButton;
        Bitmap contactImage;

    }

    /**
     * Holds the title view of a date header row, set in newSeparatorView and read in
     * bindSeparatorView.
     */
    private static class HeaderViewHolder {
        TextView text;
    }




}
