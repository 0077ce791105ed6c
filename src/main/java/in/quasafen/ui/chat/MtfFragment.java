/*
 * Shows the MTF contacts query as an alphabetical list with pinned letter headers and fast-scroll
 * sections, loaded through a CursorLoader. onActivityCreated sets an empty MtfAdapter on the list
 * and starts the loader. Each finished load swaps the cursor into the adapter, which rebuilds its
 * AlphabetIndexer and letter sections, and the base class then decides whether the empty-state
 * view shows. Tapping a contact row opens ConversationActivity for that contact, and a row's
 * add-soulmate button passes the name and JID to ChatsActivity. While attached, the fragment is
 * stored in a callback field on ChatsActivity.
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
import in.quasafen.utils.Utils;

import java.util.SortedMap;
import java.util.TreeMap;

public class MtfFragment extends BaseMtfFriendsFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = LogUtils.makeLogTag(MtfFragment.class);
    /**
     * Written by every bindView call, so it holds only the picture bound most recently; each row
     * keeps its own picture in its holder for recycling.
     */
    Bitmap bitmap;
    /**
     * Created in onActivityCreated and used by the click listener and all loader callbacks, so
     * none of them may run before that point.
     */
    private MtfAdapter mAdapter;

    public MtfFragment() {
        // Empty constructor required for fragment subclasses

    }

    /**
     * The cast requires a ChatsActivity host; any other activity makes this throw
     * ClassCastException. The activity holds a reference to this fragment only between attach and
     * detach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((ChatsActivity) activity).mOnSyncStatusObserverListenerCallbackMtf = this;
    }

    /**
     * Clears the field before super.onDetach, while getActivity() still returns the host.
     */
    @Override
    public void onDetach() {
        ((ChatsActivity) getActivity()).mOnSyncStatusObserverListenerCallbackMtf = null;
        super.onDetach();

    }
    /**
     * The adapter must exist before initLoader, because a loader that already holds data can
     * deliver it to onLoadFinished, which calls mAdapter.swapCursor.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAdapter = new MtfAdapter(null);
        getListView().setAdapter(mAdapter);
        getLoaderManager().initLoader(MtfQuery.TOKEN, null, this);

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = null ;
        try {
            rootView = inflater.inflate(R.layout.fragment_friends_mtf, null);
        } catch (Exception e) {
        }
        return rootView;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only clicks whose adapter item is a Cursor open a conversation; any other item does
        // nothing.
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id) {
                Object item = mAdapter.getItem(position);
                if (item instanceof Cursor) {
                    Cursor cursor = (Cursor) item;
                    Intent intent = new Intent(getActivity(), ConversationActivity.class);
                    intent.putExtra("contactJid", cursor.getString(MtfQuery.JID));
                    intent.putExtra("contactId", cursor.getInt(MtfQuery.ID));
                    intent.putExtra("contactType", cursor.getInt(MtfQuery.CONTACT_STATE));
                    intent.putExtra("contactonlinestatus",cursor.getInt(MtfQuery.IS_ONLINE));
                    // The hash is stripped the same way bindView strips it, so the conversation
                    // shows the name the row showed.
                    intent.putExtra("contactdisplayname", UIUtils.removeHashFromDisplayName(cursor.getString(MtfQuery.DISPLAY_NAME)));
                    startActivity(intent);
                }


            }
        });
    }
    @Override
    public int returnSyncType() {
        return SyncHelper.SYNC_REMOTE_CONTACTS;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Rows come back distinct and ordered by display_name ignoring case; initializeSections
        // and the AlphabetIndexer assume names arrive grouped by first letter.
        return new CursorLoader(getActivity(),
                QuasafenContract.addDistinctParameter(
                        QuasafenContract.Messages.buildMtfContactsQueryUri()), MtfQuery.PROJECTION,
                null, null, "display_name COLLATE NOCASE ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        LogUtils.LOGD(TAG,"creating soulmate query loader finished");
        // The cursor is swapped before the empty check so the adapter reflects the new data
        // whatever the check decides.
        mAdapter.swapCursor(cursor);
        boolean isNoContent = doFinishedLoaderTask(cursor, R.drawable.mtf, R.string.no_mtf_title, R.string.no_mtf_explain_text);
        // When the list is empty, tapping the empty-state image opens the add-MTF dialog;
        // otherwise the listener is removed so the image does nothing.
        if (isNoContent) {
			mViewNoMessage.findViewById(R.id.no_content_message_image)
					.setOnClickListener(null);
			mViewNoMessage.findViewById(R.id.no_content_message_image)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// A tap can arrive after the fragment is detached, when getActivity()
							// is null and the cast would fail.
							if (getActivity() != null) {
								((ChatsActivity) getActivity())
										.showAddMtfDialogView();
							}
						}
					});
		} else {
			mViewNoMessage.findViewById(R.id.no_content_message_image)
					.setOnClickListener(null);
		}
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Drops the old cursor so the adapter keeps no reference to data the loader is releasing.
        mAdapter.swapCursor(null);
    }

    /**
     * Combines cursor rows with letter header rows. The sections map sets header positions, the
     * view type of each position, and which views PinnedSectionListView pins.
     */
    private class MtfAdapter extends CursorSectionAdapter implements SectionIndexer, PinnedSectionListView.PinnedSectionListAdapter {

        private static final int TYPE_ITEM = 0;
        private static final int TYPE_ITEM_BOTTOM = 1;
        private static final int TYPE_SEPARATOR = 2;
        /**
         * ListView needs every value getItemViewType returns to lie between 0 and
         * getViewTypeCount() - 1, so this stays one above the highest type.
         */
        private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;
        /**
         * Maps letters A to Z onto cursor positions in the display-name column for the fast-scroll
         * sections.
         */
        AlphabetIndexer mAlphabetIndexer;
        /**
         * Set by initializeSections once any row has a soulmate request sent or received; no shown
         * code resets it, so it stays true for the adapter's life.
         */
        boolean sentSoulmateRequest = false;

        public MtfAdapter(Cursor cursor) {
            // The indexer starts on a null cursor here and is rebuilt by swapCursor on the first
            // non-empty load.
            super(getActivity(), cursor);
            mCursor = cursor;
            initializeAlphabetIndexerAdapter(mCursor);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            return null;
        }

        @Override
        protected View newView(Context context, Cursor cursor, ViewGroup viewGroup, int position) {
            ListItemViewHolder mViewHolder = new ListItemViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(R.layout.list_item_friends_row, null);
            int type = getItemViewType(position);
            if (type==TYPE_ITEM_BOTTOM)
                v.findViewById(R.id.list_item_friends_bottom_border).setVisibility(View.GONE);
            // The soulmate preference is read when the view is created, not at bind time. Rows
            // made while a soulmate is stored hide the button and keep mtfAddSoulmate null, which
            // bindView checks.
            String soulmateJabberId = PrefUtils.getPrefUserSoulmateJabberId(context);
            if (soulmateJabberId==null) {
                mViewHolder.mtfAddSoulmate = (Button) v
                        .findViewById(R.id.list_item_friends_add_mtf_imageview);
                mViewHolder.mtfAddSoulmate.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.soulmate_icon_selector, 0, 0);

            } else {
                v.findViewById(R.id.list_item_friends_add_mtf_imageview)
                        .setVisibility(View.GONE);
            }
            mViewHolder.mtfCircularImage = (CircularImageView) v
                    .findViewById(R.id.list_item_friends_image);
            mViewHolder.mtfDisplayName = (TextView) v
                    .findViewById(R.id.list_item_friends_display_name);

            mViewHolder.mtfMessage = (TextView) v
                    .findViewById(R.id.list_item_friends_message_text_view);
            v.setTag(mViewHolder);
            return v;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The holder comes from newView, so every bound row view must have been created by the
            // position-taking newView.
            ListItemViewHolder mViewHolder = (ListItemViewHolder) view.getTag();
            // The online status picks a color resource, which is resolved into the avatar's border
            // color.
            int borderResourceId = UIUtils.getOnlineStatusBorderColor(cursor.getInt(MtfQuery.IS_ONLINE));
            int borderColor = getResources().getColor(borderResourceId);
            mViewHolder.mtfCircularImage.setBorderColor(borderColor);
            final String friendsDisplayName = UIUtils.removeHashFromDisplayName(cursor
                    .getString(MtfQuery.DISPLAY_NAME));
            // A new 70-size picture is made for each bind from the hash-stripped name and the
            // avatar column.
            bitmap = QuasafenContact.getProfileImage(friendsDisplayName,
                    cursor.getString(MtfQuery.AVATAR), 70, context);
            // Only the picture this row made at its last bind is recycled: before the first bind
            // the view shows the placeholder, whose bitmap every row shares.
            if (mViewHolder.contactImage != null) {
                mViewHolder.contactImage.recycle();
            }
            mViewHolder.mtfCircularImage.setImageBitmap(bitmap);
            mViewHolder.contactImage = bitmap;
            final String jabberID = cursor
                    .getString(MtfQuery.JID);
            // While no request is pending, the button opens ChatsActivity's add-soulmate dialog
            // with this row's name and JID. Once any row has a request, every button is disabled
            // instead.
            if (!sentSoulmateRequest) {
                if (mViewHolder.mtfAddSoulmate != null) {
                    mViewHolder.mtfAddSoulmate.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (getActivity() != null) {
                                ((ChatsActivity) getActivity()).showAddSoulmateDialog(friendsDisplayName, jabberID);

                            }
                        }
                    });
                }
            } else {
                if (mViewHolder.mtfAddSoulmate != null) {
                    mViewHolder.mtfAddSoulmate.setEnabled(false);
                }
            }
            mViewHolder.mtfDisplayName.setText(friendsDisplayName);
            String messageData = cursor.getString(MtfQuery.MESSAGE_DATA);
            int mediaType = cursor.getInt(MtfQuery.QUASAFEN_TYPE);
            // A text-type row with no message data shows the start-conversation prompt; every
            // other row is formatted by UIUtils.getMessageContent.
            String messageContent = (mediaType == QuasafenContract.MessageQuasafenType.TYPE_TEXT && messageData == null) ? getResources().getString(R.string.text_start_conversation) : UIUtils.getMessageContent(mediaType, messageData);
            mViewHolder.mtfMessage.setText(messageContent);
        }

        @Override
        protected void bindSeparatorView(View v, Context context, Object dataObject) {
            HeaderViewHolder mViewHolder = (HeaderViewHolder) v.getTag();
            // dataObject is cast to String, matching the letter values initializeSections stores.
            mViewHolder.text.setText((String) dataObject);
        }

        @Override
        protected View newSeparatorView(Context context, Object dataObject, ViewGroup viewGroup) {
            HeaderViewHolder mViewHolder = new HeaderViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(R.layout.header, null);
            mViewHolder.text = (TextView) v.findViewById(R.id.text1);
            v.setTag(mViewHolder);
            return v;
        }

        @Override
        public int getPositionForSection(int section) {
            // The indexer counts cursor rows only, so its position goes through
            // getFakeItemPosition before the list uses it.
            return getFakeItemPosition(mAlphabetIndexer.getPositionForSection(section));
        }

        @Override
        public int getSectionForPosition(int position) {
            int section = 0;
            try {
                section = mAlphabetIndexer.getSectionForPosition(getRealItemPositionForIndexer(position));
            } catch (Exception e) {
                e.printStackTrace();

            }
            return section;
        }

        @Override
        public Object[] getSections() {
            return mAlphabetIndexer.getSections();
        }

        @Override
        public Cursor swapCursor(Cursor cursor) {
            // A null or empty cursor keeps the previous indexer; only a cursor with rows rebuilds
            // it. The base class swap runs in every case.
            if (cursor != null && cursor.getCount() >= 1) {
                LogUtils.LOGD(TAG, "Cursor size is" + cursor.getCount());
                Utils.checkCursor(cursor, "friendsfragment");
                initializeAlphabetIndexerAdapter(cursor);
            }
            return super.swapCursor(cursor);
        }

        private void initializeAlphabetIndexerAdapter(Cursor cursor) {
            mAlphabetIndexer = new AlphabetIndexer(cursor, MtfQuery.DISPLAY_NAME, "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        }

        @Override
        protected SortedMap<Integer, ?> initializeSections(Cursor cursor) {
            LogUtils.LOGD(TAG, "initializeSectionscalled");
            TreeMap<Integer, String> sections = new TreeMap<Integer, String>();
            int currentPosition = 0;
            LogUtils.LOGD(TAG, "initializeSectionscalledCursorCount" + cursor.getCount() + "cursor position:" + cursor.getPosition());
            // The cursor may have been left anywhere by earlier use, so it is rewound to before
            // the first row for the moveToNext loop.
            cursor.moveToPosition(-1);
            String thisLetter = null;
            String prevLetter;
            while (cursor.moveToNext()) {
                thisLetter = cursor.getString(MtfQuery.DISPLAY_NAME).substring(0, 1).toUpperCase();
                if (cursor.getPosition() > 0) {
                    // Steps back to read the previous row's first letter, then forward again so
                    // the rest of the loop reads the current row.
                    if (cursor.moveToPrevious()) {
                        prevLetter = cursor.getString(MtfQuery.DISPLAY_NAME).substring(0, 1).toUpperCase();
                        cursor.moveToNext();
                    } else {
                        prevLetter = "";
                    }
                } else {
                    prevLetter = "";
                }
                // No header is added when the letter equals the previous row's letter or already
                // has a header, so each letter gets at most one header.
                if (prevLetter != "" && prevLetter.startsWith(thisLetter)) {
                } else if (sections.containsValue(thisLetter)) {
                } else {
                    // Each header already added shifts the list position of later rows by one
                    sections.put(currentPosition + sections.size(), thisLetter);


                }
                currentPosition++;
                // Only checked while false, so the first row with a sent or received request fixes
                // the flag to true.
                if (!sentSoulmateRequest) {
                    int contactState = cursor.getInt(MtfQuery.CONTACT_STATE);
                    if (contactState == QuasafenContract.ContactStateType.MY_CONTACTS_SOULMATE_REQUEST_SENT || contactState == QuasafenContract.ContactStateType.MY_CONTACTS_SOULMATE_REQUEST_RECEIVED) {
                        sentSoulmateRequest = true;
                    } else {
                        sentSoulmateRequest = false;
                    }
                }
            }
            return sections;
        }

        @Override
        protected boolean isSection(int position) {
            return getItemViewType(position) == TYPE_SEPARATOR;
        }

        @Override
        public int getItemViewType(int position) {
            // Without a sections map every position is a plain item. With headers at 0 and 3,
            // position 0 is a separator, position 2 is the bottom item before a header, and
            // position 1 is a plain item.
            int type = TYPE_ITEM;
            if (getSectionsMap() != null) {
                if (getSectionsMap().containsKey(position)) {
                    type = TYPE_SEPARATOR;
                } else if (getSectionsMap().containsKey(position + 1)) {
                    type = TYPE_ITEM_BOTTOM;
                } else {
                    type = TYPE_ITEM;
                }
            }
            return type;
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            // Only separator rows stick to the top of the list while scrolling.
            return viewType == TYPE_SEPARATOR;
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
        }
    }

    /**
     * Caches the row's child views so bindView avoids repeated findViewById calls.
     */
    private static class ListItemViewHolder {
        CircularImageView mtfCircularImage;
        TextView mtfDisplayName;
        TextView mtfMessage;
        Button mtfAddSoulmate;
        /**
         * The picture bound last time to this row, recycled at the next bind of the same view.
         */
        Bitmap contactImage;

    }

    private static class HeaderViewHolder {
        TextView text;
    }

    private interface MtfQuery {
        /**
         * These indexes must match the order of PROJECTION. Index 3 is quasafen_name, and index 5
         * (max_timestamp) has no constant.
         */
        int ID = 0;
        int DISPLAY_NAME = 1;
        int PHOTO_URL = 2;
        /**
         * The loader id given to initLoader; it shares the value 3 with QUASAFEN_NAME but is never
         * used as a column index in this code.
         */
        int TOKEN = 3;
        int QUASAFEN_NAME = 3;
        int MESSAGE_DATA = 4;
        int QUASAFEN_TYPE = 6;
        int IS_ONLINE = 7;
        int GENDER = 8;
        int JID = 9;
        int CONTACT_STATE = 10;
        int AVATAR = 11;


        /**
         * Column 1 is the concatenated name, which supplies the section letters, the indexer
         * column and the displayed name.
         */
        String[] PROJECTION = { "_id", "display_name_concat_quasafen_name",
                "photo_url", "quasafen_name", "message_data", "max_timestamp", "quasafen_type", "is_online", "gender", "jid", "contact_state", "avatar" };
    }

}
