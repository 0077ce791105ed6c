/*
 * Shows the user's friends as an alphabetical list with a pinned letter header above each group,
 * and opens a conversation when a row is tapped. A CursorLoader queries the friends URI sorted by
 * display name ignoring case, and onLoadFinished hands the cursor to FriendsAdapter through
 * swapCursor. The adapter rebuilds its AlphabetIndexer for fast scrolling, and its
 * initializeSections supplies a map from list position to header letter. getItemViewType reads
 * that map to pick between header, normal row and row-before-header. The fragment also registers
 * itself on its ChatsActivity while attached, so the activity can report sync status to it.
 */
package in.quasafen.ui.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.Button;
import android.widget.SectionIndexer;
import android.widget.TextView;

import in.quasafen.R;
import in.quasafen.conversations.entities.QuasafenContact;
import de.halfbit.pinnedsection.PinnedSectionListView;
import in.quasafen.provider.QuasafenContract;
import in.quasafen.sync.contacts.SyncHelper;
import in.quasafen.ui.conversation.ConversationActivity;
import in.quasafen.ui.widget.CircularImageView;
import in.quasafen.utils.CursorSectionAdapter;
import in.quasafen.utils.LogUtils;
import in.quasafen.utils.PrefUtils;
import in.quasafen.utils.UIUtils;
import in.quasafen.utils.UserProfileUtils;
import in.quasafen.utils.Utils;

import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A list fragment showing the user's friends in alphabetical order, with a
 * pinned header for each starting letter. Must be attached to a
 * {@link in.quasafen.ui.chat.ChatsActivity}.
 */
public class FriendsFragment extends BaseMtfFriendsFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = LogUtils.makeLogTag(FriendsFragment.class);

    /**
     * Created in onActivityCreated with no cursor, then fed by the loader callbacks; never
     * replaced afterwards.
     */
    private FriendsAdapter mAdapter;

    /**
     * Overwritten by every bindView call, so it only holds the image of the row bound most
     * recently.
     */
    Bitmap bitmap;

    @Override
    public void onAttach(final Activity activity) {
        // The cast throws ClassCastException if the host is not a ChatsActivity, so this fragment
        // can only live in that activity.
        super.onAttach(activity);
        ((ChatsActivity) activity).mOnSyncStatusObserverListenerCallbackFriends = this;
    }

    @Override
    public void onDetach() {
        ((ChatsActivity) getActivity()).mOnSyncStatusObserverListenerCallbackFriends = null;
        // The callback field is cleared before the detach finishes, so the activity stops
        // reporting sync status to a fragment it no longer hosts.
        super.onDetach();
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter starts without a cursor and shows nothing until onLoadFinished swaps in the
        // query result.
        mAdapter = new FriendsAdapter(null);
        getListView().setAdapter(mAdapter);
        // initLoader reuses a loader already registered under this id, for example after a
        // configuration change, instead of starting a new query.
        getLoaderManager().initLoader(FriendsQuery.TOKEN, null, this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_friends_mtf, null);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The adapter mixes header entries with cursor rows; headers are bound as Strings,
                // so only Cursor items open a conversation and taps on headers do nothing.
                final Object item = mAdapter.getItem(position);
                if (item instanceof Cursor) {
                    final Cursor c = (Cursor) item;
                    final Intent intent = new Intent(getActivity(), ConversationActivity.class);
                    intent.putExtra("contactJid", c.getString(FriendsQuery.JID));
                    intent.putExtra("contactId", c.getInt(FriendsQuery.ID));
                    intent.putExtra("contactType", c.getInt(FriendsQuery.CONTACT_STATE));
                    intent.putExtra("contactonlinestatus", c.getInt(FriendsQuery.IS_ONLINE));
                    // The display name is passed with its hash removed, the same form bindView
                    // shows in the row.
                    intent.putExtra("contactdisplayname", UIUtils.removeHashFromDisplayName(c.getString(FriendsQuery.DISPLAY_NAME)));
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public int returnSyncType() {
        // Tells the base class which sync to request; this list asks for SYNC_ALL.
        return SyncHelper.SYNC_ALL;
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // The case-insensitive sort on display_name is what initializeSections relies on to find
        // where each letter's group starts. The URI is wrapped with a distinct parameter before
        // the query runs.
        return new CursorLoader(getActivity(),
                QuasafenContract.addDistinctParameter(QuasafenContract.Messages.buildFriendsContactsQueryUri()),
                FriendsQuery.PROJECTION,
                null,
                null,
                "display_name COLLATE NOCASE ASC");
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> cursorLoader, final Cursor cursor) {
        mAdapter.swapCursor(cursor);
        // Passes the cursor along with a drawable and two strings for the no-friends case to the
        // shared base-class handling.
        doFinishedLoaderTask(cursor, R.drawable.friendshappy, R.string.no_friends_title, R.string.no_friends_explain_text);
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> cursorLoader) {
        // Drops the adapter's reference so rows are not bound from a cursor the loader is about to
        // close.
        mAdapter.swapCursor(null);
    }

    private interface FriendsQuery {
        /**
         * Loader id used by initLoader; it only needs to differ from other loaders in the same
         * LoaderManager.
         */
        int TOKEN = 2000;

        /**
         * Column order here fixes the indices below; adding or reordering columns means updating
         * those constants too.
         */
        String[] PROJECTION = {"_id",
                "display_name_concat_quasafen_name",
                "photo_url",
                "quasafen_name",
                "message_data",
                "max_timestamp",
                "quasafen_type",
                "is_online",
                "gender",
                "jid",
                "contact_state",
                "avatar",
                "number"};

        /**
         * These indices must match the order of PROJECTION. DISPLAY_NAME reads the
         * display_name_concat_quasafen_name column. Columns 3, 5 and 12 are loaded but not read
         * here.
         */
        int ID = 0;
        int DISPLAY_NAME = 1;
        int PHOTO_URL = 2;
        int MESSAGE_DATA = 4;
        int QUASAFEN_TYPE = 6;
        int IS_ONLINE = 7;
        int GENDER = 8;
        int JID = 9;
        int CONTACT_STATE = 10;
        int AVATAR = 11;
    }

    /**
     * Serves both header views and friend rows; header positions come from initializeSections, and
     * the base class is expected to map list positions to cursor rows around them.
     */
    private class FriendsAdapter extends CursorSectionAdapter implements SectionIndexer,
            PinnedSectionListView.PinnedSectionListAdapter {
        AlphabetIndexer mAlphabetIndexer;

        public FriendsAdapter(final Cursor cursor) {
            // The indexer is built on the same cursor, which is null when the fragment first
            // creates the adapter.
            super(getActivity(), cursor);
            mCursor = cursor;
            initializeAlphabetIndexerAdapter(cursor);
        }

        @Override
        public View newView(final Context context, final Cursor cursor, final ViewGroup viewGroup) {
            // Rows are created by the four-argument newView below, which also knows the list
            // position and so the view type.
            return null;
        }

        @Override
        protected View newView(final Context context, final Cursor cursor, final ViewGroup parent, final int position) {
            // Build a list item view
            final ListItemViewHolder holder = new ListItemViewHolder();

            View convertView = LayoutInflater.from(context).inflate(R.layout.list_item_friends_row, null);
            // A row directly before a header drops its bottom border so it does not double the
            // line the header draws.
            if (getItemViewType(position) == TYPE_ITEM_BOTTOM) {
                convertView.findViewById(R.id.list_item_friends_bottom_border).setVisibility(View.GONE);
            }

            holder.friendsCircularImage = (CircularImageView) convertView.findViewById(R.id.list_item_friends_image);
            holder.friendsAddMtf = (Button) convertView.findViewById(R.id.list_item_friends_add_mtf_imageview);
            holder.friendsDisplayName = (TextView) convertView.findViewById(R.id.list_item_friends_display_name);
            holder.friendsMessage = (TextView) convertView.findViewById(R.id.list_item_friends_message_text_view);
            convertView.setTag(holder);

            return convertView;
        }

        @Override
        public void bindView(final View view, final Context context, final Cursor cursor) {
            final ListItemViewHolder holder = (ListItemViewHolder) view.getTag();

            // The avatar's ring color follows the friend's online state.
            final int borderColor = getResources().getColor(UIUtils.getOnlineStatusBorderColor(cursor.getInt(FriendsQuery.IS_ONLINE)));
            holder.friendsCircularImage.setBorderColor(borderColor);

            final String friendsDisplayName = UIUtils.removeHashFromDisplayName(cursor.getString(FriendsQuery.DISPLAY_NAME));

            // Builds the avatar image at size 70 from the display name and avatar column.
            bitmap = QuasafenContact.getProfileImage(friendsDisplayName,
                    cursor.getString(FriendsQuery.AVATAR), 70, context);
            // Fill the prepared image into the ImageView
            holder.friendsCircularImage.setImageBitmap(bitmap);

            final String jabberID = cursor.getString(FriendsQuery.JID);
            final int userGender = PrefUtils.getPrefUserGender(context);
            final int friendGender = cursor.getInt(FriendsQuery.GENDER);
            LogUtils.LOGD(TAG, "my gender:" + userGender + "friend gender:" + friendGender + "friendname" + friendsDisplayName);
            boolean isOppositeGender = false;
            // Genders count as opposite only when both are defined and differ; if either side is
            // GENDER_NOT_DEFINED the add button stays hidden.
            if ((userGender != UserProfileUtils.GENDER_NOT_DEFINED && friendGender != UserProfileUtils.GENDER_NOT_DEFINED) && userGender != friendGender) {
                isOppositeGender = true;
            }

            final int cursorContactState = cursor.getInt(FriendsQuery.CONTACT_STATE);
            // Views are recycled, so every branch sets the button's visibility and the enabled
            // state is set wherever the button is shown.
            if (isOppositeGender && cursorContactState == QuasafenContract.ContactStateType.MY_CONTACTS_FRIENDS) {
                holder.friendsAddMtf.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View view) {

                        // the activity may already be gone when the button is clicked
                        if (getActivity() != null) {
                            ((ChatsActivity) getActivity()).showAddMtfDialog(friendsDisplayName, jabberID);
                        }
                    }
                });
                holder.friendsAddMtf.setEnabled(true);
                holder.friendsAddMtf.setVisibility(View.VISIBLE);
            } else if (isOppositeGender
                    && (cursorContactState == QuasafenContract.ContactStateType.MY_CONTACTS_MTF_REQUEST_SENT || cursorContactState == QuasafenContract.ContactStateType.MY_CONTACTS_MTF_REQUEST_RECEIVED)) {
                // A request already sent or received keeps the button visible but disabled, so no
                // second request can be started from this row.
                holder.friendsAddMtf.setEnabled(false);
                holder.friendsAddMtf.setVisibility(View.VISIBLE);
            } else {
                holder.friendsAddMtf.setVisibility(View.GONE);
            }

            holder.friendsDisplayName.setText(friendsDisplayName);

            final String message = cursor.getString(FriendsQuery.MESSAGE_DATA);
            final int chatType = cursor.getInt(FriendsQuery.QUASAFEN_TYPE);
            // A text-type row with no message shows the start-conversation hint; every other case
            // is formatted by UIUtils.getMessageContent.
            String messageContent = null == message && chatType == QuasafenContract.MessageQuasafenType.TYPE_TEXT ?
                    getResources().getString(R.string.text_start_conversation) :
                    UIUtils.getMessageContent(chatType, message);
            holder.friendsMessage.setText(messageContent);
        }

        @Override
        protected void bindSeparatorView(View v, Context context, Object item) {
            HeaderViewHolder holder = (HeaderViewHolder) v.getTag();
            // Separator items are the letter strings stored as values in the sections map.
            holder.text.setText((String) item);
        }

        @Override
        protected View newSeparatorView(Context context, Object item, ViewGroup parent) {
            HeaderViewHolder holder = new HeaderViewHolder();
            View convertView = LayoutInflater.from(context).inflate(R.layout.header, null);
            holder.text = (TextView) convertView.findViewById(R.id.text1);
            convertView.setTag(holder);

            return convertView;
        }

        @Override
        public int getPositionForSection(final int section) {
            // The indexer answers in cursor positions; the result goes through getFakeItemPosition
            // before the list sees it.
            return getFakeItemPosition(mAlphabetIndexer.getPositionForSection(section));
        }

        @Override
        public int getSectionForPosition(final int position) {

            try {
                // Any exception from converting or indexing the position is printed and section 0
                // is returned instead.
                return mAlphabetIndexer.getSectionForPosition(getRealItemPositionForIndexer(position));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;

        }

        @Override
        public Object[] getSections() {
            return mAlphabetIndexer.getSections();
        }

        @Override
        public Cursor swapCursor(final Cursor c) {
            // A null or empty cursor leaves the previous indexer in place, and the cursor is still
            // swapped in below.
            if (c != null && c.getCount() >= 1) {
                LogUtils.LOGD(TAG, "Cursor size is" + c.getCount());
                Utils.checkCursor(c, "friendsfragment");
                initializeAlphabetIndexerAdapter(c);
            }

            return super.swapCursor(c);
        }

        private void initializeAlphabetIndexerAdapter(final Cursor cursor) {
            // Sections are the 26 upper-case letters, matched against the display-name column.
            mAlphabetIndexer = new AlphabetIndexer(cursor, FriendsQuery.DISPLAY_NAME, "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        }

        @Override
        protected boolean isSection(int position) {
            // Header positions are exactly the keys of the sections map, through getItemViewType.
            return getItemViewType(position) == TYPE_SEPARATOR;
        }

        /**
         * The headers depend on rows being sorted by display name, ignoring case, so all rows
         * sharing a first letter are adjacent; the header shows that letter in upper case.
         */
        @Override
        protected SortedMap<Integer, ?> initializeSections(Cursor c) {

            LogUtils.LOGD(TAG, "initializeSectionscalled");
            String prevLetter = "";
            String thisLetter = "";
            int sectionCount = 0;
            int countlinesdrawn = 0;
            final TreeMap<Integer, String> sections = new TreeMap<Integer, String>();
            LogUtils.LOGD(TAG, "initializeSectionscalledCursorCount" + c.getCount() + "cursor position:" + c.getPosition());
            // Rewinds so the scan covers every row, whatever position the cursor had.
            c.moveToPosition(-1);
            while (c.moveToNext()) {
                String displayName = c.getString(FriendsQuery.DISPLAY_NAME);
                // Rows with an empty display name get no header and are not counted in
                // countlinesdrawn.
                if (!TextUtils.isEmpty(displayName)) {

                    thisLetter = displayName.substring(0, 1).toUpperCase();
                    // Steps back one row to read the previous first letter, then steps forward
                    // again so the loop continues from the same row.
                    if (c.getPosition() > 0 && c.moveToPrevious()) {
                        if (!TextUtils.isEmpty(c.getString(FriendsQuery.DISPLAY_NAME))) {
                            prevLetter = c.getString(FriendsQuery.DISPLAY_NAME).substring(0, 1).toUpperCase();
                        } else {
                            prevLetter = "";
                        }
                        c.moveToNext();
                    } else {
                        prevLetter = "";
                    }

                    // a header is placed before the first row of each letter; its
                    // position counts both the rows and the headers before it
                    if (!(prevLetter != "" && prevLetter.startsWith(thisLetter)) && !sections.containsValue(thisLetter)) {

                        // The key is rows counted so far plus headers already placed. For alice,
                        // Bob, bert, carl the keys are 0 for A, 2 for B and 5 for C, giving A,
                        // alice, B, Bob, bert, C, carl.
                        sections.put(countlinesdrawn + sectionCount, thisLetter);
                        // The containsValue check means each letter gets at most one header, even
                        // if rows for that letter are not adjacent.
                        sectionCount++;

                    }
                    countlinesdrawn++;
                }

            }

            return sections;
        }

        /**
         * Plain row, with its bottom border.
         */
        private static final int TYPE_ITEM = 0;

        /**
         * Row just before a header; with headers at 0, 2 and 5, rows at positions 1 and 4 get this
         * type.
         */
        private static final int TYPE_ITEM_BOTTOM = 1;

        private static final int TYPE_SEPARATOR = 2;

        /**
         * Count of view types reported to the list, so it must stay one more than the highest
         * type.
         */
        private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

        @Override
        public int getItemViewType(int position) {
            int type = TYPE_ITEM;
            if (getSectionsMap() != null) {
                // A header key wins over the next-position check, so a position is never both
                // separator and bottom row.
                if (getSectionsMap().containsKey(position)) {
                    type = TYPE_SEPARATOR;
                } else if (getSectionsMap().containsKey(position + 1)) {
                    type = TYPE_ITEM_BOTTOM;
                }
            }
            return type;
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            // Only header views stick at the top of the list while it scrolls.
            return viewType == TYPE_SEPARATOR;
        }

        @Override
        public int getViewTypeCount() {
            // The list keeps a separate recycled pool for each type, so a bottom row's hidden
            // border is never reused for a normal row.
            return TYPE_MAX_COUNT;
        }

    }

    /**
     * Cached on each row view through setTag, so bindView skips findViewById on recycled views.
     */
    private static class ListItemViewHolder {

        TextView friendsDisplayName;

        TextView friendsMessage;

        CircularImageView friendsCircularImage;

        Button friendsAddMtf;
    }

    /**
     * Same caching for header views; bindSeparatorView reads it back from the tag.
     */
    private static class HeaderViewHolder {

        TextView text;
    }

}
