/*
 * Shows the user's notifications as a list grouped under pinned date headers, fed by a
 * CursorLoader that queries the notifications content URI newest first. Rows holding soulmate or
 * MTF add requests get an action button that opens a confirm/deny dialog. The answer goes to the
 * server through a Volley socket, and the response listener then rewrites the contact's state, the
 * stored soulmate preference and the notification rows through the content resolver. Between
 * attach and detach the fragment registers itself on the host activity as its notifications
 * sync-status callback, and destroying the view marks rows with read status 2 as 1.
 */
package in.quasafen.ui.extras;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import in.quasafen.R;
import in.quasafen.conversations.entities.QuasafenContact;
import de.halfbit.pinnedsection.PinnedSectionListView;
import in.quasafen.provider.QuasafenContract;
import in.quasafen.push.VolleyServiceSocket;
import in.quasafen.push.VolleyServiceSocketFactory;
import in.quasafen.sync.contacts.SyncHelper;
import in.quasafen.ui.chat.BaseMtfFriendsFragment;
import in.quasafen.ui.widget.CircularImageView;
import in.quasafen.ui.widget.CustomDialogView;
import in.quasafen.utils.CroutonUtils;
import in.quasafen.utils.CursorSectionAdapter;
import in.quasafen.utils.LogUtils;
import in.quasafen.utils.PrefUtils;
import in.quasafen.utils.QuasafenUtils;
import in.quasafen.utils.TimeUtils;
import in.quasafen.utils.UIUtils;
import in.quasafen.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Acts as the callbacks of a single loader, identified by NotificationsQuery.TOKEN, and reports
 * its results through the base fragment's doFinishedLoaderTask.
 */
public class NotificationsFragment extends BaseMtfFriendsFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = LogUtils.makeLogTag(NotificationsFragment.class);
	NotificationsFragment f;
	private static final String PARAM_IS_MY_DATA =  "isMyData";
	/**
	 * Read from the arguments in onCreate and passed to buildNotificationsQueryUri, so it decides
	 * which notifications the query URI asks for.
	 */
	private boolean isMyData;
	/**
	 * Created in onActivityCreated before initLoader is called there, so the loader callbacks
	 * always find it set.
	 */
	private NotificationsAdapter mAdapter;
	// The answers to confirm and deny requests are applied through it, also after the screen is left.
	private Activity mActivity;

	public NotificationsFragment() {
	}

	/**
	 * The flag goes into the arguments bundle rather than a field because the framework restores
	 * arguments when it recreates the fragment.
	 */
	public static NotificationsFragment newInstance(boolean mydata) {
		NotificationsFragment fragment = new NotificationsFragment();
		Bundle args = new Bundle();
		args.putBoolean(PARAM_IS_MY_DATA, mydata);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The default of true applies only when the key is missing, which never happens for
		// instances made by newInstance.
		isMyData = getArguments().getBoolean(PARAM_IS_MY_DATA, true);
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host is cast to SidebarActionsActivity, so attaching this fragment to any other
		// activity throws ClassCastException.
		mActivity = activity;
		((SidebarActionsActivity)activity).mOnSyncStatusObserverListenerCallbackNotifications = this;
	}

	@Override
	public void onDetach() {
		((SidebarActionsActivity)getActivity()).mOnSyncStatusObserverListenerCallbackNotifications = null;
		// The callback is cleared before super.onDetach, while getActivity still returns the host.
		super.onDetach();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Runs after the list is gone, so rows only change colour the next time the screen is
		// opened.
		updateAllViewsAsRead();
	}

	/**
	 * Only rows whose read status is 2 become 1, and other values are left alone; bindView treats
	 * 1 as read. For example, a row stored with 2 is drawn in the unread colour now and in the
	 * read colour after the user leaves and comes back.
	 */
	private void updateAllViewsAsRead() {
		ContentValues values = new ContentValues(1);
		values.put("notification_read_status", 1);
		getActivity().getContentResolver().update(
				QuasafenContract.Notifications.CONTENT_URI, values,
				"notification_read_status = ?",
				new String[] { String.valueOf(2) });
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter starts with no cursor, so the list stays empty until onLoadFinished swaps
		// the loaded data in.
		mAdapter = new NotificationsAdapter(null);
		getListView().setAdapter(mAdapter);
		// initLoader reuses a loader already running under this token, for example after a
		// configuration change, and hands back its last cursor instead of querying again.
		getLoaderManager().initLoader(NotificationsQuery.TOKEN, null, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Needed so that onCreateOptionsMenu is called and the clear action appears.
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.fragment_friends_mtf, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public int returnSyncType() {
		// Tells the base fragment which kind of sync this screen belongs to.
		return SyncHelper.SYNC_NOTIFICATIONS;
	}

	/**
	 * Each index is the position of its column in PROJECTION, so index 3 reads
	 * display_name_concat_quasafen_name; adding or reordering a column means changing both. TOKEN
	 * is only the loader id.
	 */
	private interface NotificationsQuery {
		int TOKEN = 100001;
		int _ID = 0;
		int JID = 1;
		int TYPE = 2;
		int QUASAFEN_NAME = 3;
		int READ_STATUS = 4;
		int TIMESTAMP = 5;
		int TITLE = 6;
		int MESSAGE = 7;
		int IS_ONLINE = 8;
		int AVATAR = 9;

		String[] PROJECTION = { "_id",
				"jid",
				"notification_type",
				"display_name_concat_quasafen_name",
				"notification_read_status",
				"notification_timestamp",
				"notification_title",
				"notification_message", "is_online",
				"avatar" };
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle data) {
		// The URI chosen by isMyData is wrapped with the distinct parameter for the provider. The
		// descending timestamp order is what initializeSections relies on to keep each day's rows
		// next to each other.
		return new CursorLoader(getActivity(), // Parent activity context
				QuasafenContract.addDistinctParameter(QuasafenContract.Notifications
						.buildNotificationsQueryUri(isMyData)),
				NotificationsQuery.PROJECTION, // Select these columns and
												// consider only distinct values
				null, // No selection
				null, // No selection arguments
				"quasafen_notifications.notification_timestamp DESC "); // Sort order

	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The cursor is swapped in before doFinishedLoaderTask runs, so the empty-state handling
		// sees the same data the list shows; invalidating the menu makes it be prepared again.
		mAdapter.swapCursor(data);
		Utils.checkCursor(data, "notification fragment");
		getActivity().supportInvalidateOptionsMenu();
		
		//perform anything required to do update status/holding fragment/ empty text etc
		
		doFinishedLoaderTask(data,R.drawable.notifications_none,R.string.no_notifications,R.string.no_notifications_explain_text);
		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference so it no longer reads a cursor the loader is about to
		// close.
		mAdapter.swapCursor(null);
		
	}

	// This adapter now contains data elements from various tables. So we use
	// our own custom class view holder rather than that of viewhodlers used
	// elsewhere

	private static class ListItemViewHolder {
		private CircularImageView notificationCircularImage;
		private TextView notificationTitle;
		private TextView notificationTime;
		private Button notificationActionButton;
		private TextView notificationMessage;
		/**
		 * The bitmap set at this row's last bind, kept so the next bind can recycle it.
		 */
		private Bitmap contactImage;

	}

	/**
	 * Places date headers from initializeSections between cursor rows. A list position counts both
	 * rows and headers, and getRealItemPosition turns it back into a cursor position.
	 */
	private class NotificationsAdapter extends CursorSectionAdapter implements
			PinnedSectionListView.PinnedSectionListAdapter {
		
		private static final int TYPE_ITEM_INFO = 0;
		private static final int TYPE_ITEM_SOULMATE_ADD_REQUEST = 1;
		private static final int TYPE_ITEM_MTF_ADD_REQUEST = 2;
		private static final int TYPE_SEPARATOR = 3;
		/**
		 * Evaluates to 4 and is returned by getViewTypeCount; every value getItemViewType returns
		 * must stay below it.
		 */
		private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

		public NotificationsAdapter(Cursor cursor) {
			super(getActivity(), cursor);
			mCursor = cursor;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return null;
		}

		/**
		 * The row type decides the button setup: request rows keep the button in the holder, while
		 * info rows hide it and leave the holder's button null.
		 */
		@Override
		protected View newView(Context context, Cursor cursor,
				ViewGroup parent, int position) {

			final ListItemViewHolder holder = new ListItemViewHolder();

			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(R.layout.list_item_notification, null);

			// The position given here is a list position, headers included, and getItemViewType
			// handles the mapping.
			switch (getItemViewType(position)) {
			case TYPE_ITEM_SOULMATE_ADD_REQUEST: 
				holder.notificationActionButton = (Button) view
							.findViewById(R.id.list_item_notification_action_button);
				break;
			case TYPE_ITEM_MTF_ADD_REQUEST:
				holder.notificationActionButton = (Button) view
							.findViewById(R.id.list_item_notification_action_button);
				break;
			case TYPE_ITEM_INFO:
				view.findViewById(R.id.list_item_notification_action_button).setVisibility(View.GONE);
				break;
				
			}

			holder.notificationCircularImage = (CircularImageView) view
					.findViewById(R.id.list_item_notification_image);
			holder.notificationTitle = (TextView) view
					.findViewById(R.id.list_item_notification_title);
			holder.notificationTime = (TextView) view
					.findViewById(R.id.list_item_notification_time);

			holder.notificationMessage = (TextView) view
					.findViewById(R.id.list_item_recent_message_text_view);

			view.setTag(holder);

			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The holder is the one newView attached as the tag, so no view lookups are repeated
			// on bind.
			final ListItemViewHolder holder = (ListItemViewHolder) view
					.getTag();

			
			//Note: Online status color border set here
			int borderColor = getResources().getColor(
					UIUtils.getOnlineStatusBorderColor(cursor
							.getInt(NotificationsQuery.IS_ONLINE)));
			// The border colour follows the row's is_online value through UIUtils.
			holder.notificationCircularImage.setBorderColor(borderColor);

			// The name with the hash removed is used both to look up the profile image and as the
			// text of the dialogs and croutons.
			final String friendsDisplayName = UIUtils
					.removeHashFromDisplayName(cursor
							.getString(NotificationsQuery.QUASAFEN_NAME));

			// 70 is passed as the image size; a new bitmap is made on every bind.
			Bitmap bitmapProfile = QuasafenContact.getProfileImage(
					friendsDisplayName,
					cursor.getString(NotificationsQuery.AVATAR),
					70, context);
			// Only the picture this row made at its last bind is recycled: before the first bind
			// the view shows the placeholder, whose bitmap every row shares.
			if (holder.contactImage != null) {
				holder.contactImage.recycle();
			}
			holder.notificationCircularImage.setImageBitmap(bitmapProfile);
			holder.contactImage = bitmapProfile;

			holder.notificationTime.setText(TimeUtils.formatHumanFriendlyTime(
					context, cursor.getLong(NotificationsQuery.TIMESTAMP)));

			final String jabberID = cursor.getString(NotificationsQuery.JID);
			holder.notificationTitle.setText(cursor
					.getString(NotificationsQuery.TITLE));
			holder.notificationMessage.setText(cursor
					.getString(NotificationsQuery.MESSAGE));
			// Only a read status of exactly 1 counts as read; any other value is drawn as unread.
			setViewAsReadOrUnread(
					(cursor.getInt(NotificationsQuery.READ_STATUS) == 1), holder);

			// Type and id are held in finals so that the click listeners made in this bind act on
			// this row's request.
			final int type = cursor.getInt(NotificationsQuery.TYPE);
			final int id = cursor.getInt(NotificationsQuery._ID);
			// Rows with type 22 get the MTF icon and open the MTF dialog, rows with type 12 get
			// the soulmate icon and the soulmate dialog, and other rows get neither.
			if (type == 22) {
				holder.notificationActionButton
						.setCompoundDrawablesWithIntrinsicBounds(0,
								R.drawable.mtf_icon_selector, 0, 0);

				holder.notificationActionButton
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showConfirmMtfDialog(friendsDisplayName,
										jabberID, id);

							}
						});
			} else if (type == 12) {
				holder.notificationActionButton
						.setCompoundDrawablesWithIntrinsicBounds(0,
								R.drawable.soulmate_icon_selector, 0, 0);

				holder.notificationActionButton
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showAddSoulmateDialog(friendsDisplayName,
										jabberID, id);

							}
						});
			}

		}

		@Override
		protected void bindSeparatorView(View v, Context context, Object item) {
			((HeaderViewHolder) v.getTag()).text.setText(TimeUtils
					.formatHumanFriendlyDateWeekHavingOffset(context,
							(Long) item));
		}

		@Override
		protected View newSeparatorView(Context context, Object item,
				ViewGroup parent) {
			// The holder is kept as the tag so bindSeparatorView can set the header text without a
			// lookup.
			HeaderViewHolder holder = new HeaderViewHolder();
			LayoutInflater inflater = LayoutInflater.from(context);
			final View view = inflater.inflate(R.layout.header, null);
			// noinspection ConstantConditions
			holder.text = (TextView) view.findViewById(R.id.text1);
			view.setTag(holder);
			return view;
		}

		@Override
		protected SortedMap<Integer, Long> initializeSections(Cursor cursor) {
			// Example with rows dated D1, D1, D2, D3, D3: row 0 puts key 0 for D1; row 2 differs
			// from row 1 and puts key 2+1=3 for D2; row 3 puts 3+2=5 for D3. The list then reads
			// header, row, row, header, row, header, row, row, with headers at positions 0, 3 and
			// 5.
			TreeMap<Integer, Long> sections = new TreeMap<Integer, Long>();

			Utils.checkCursor(cursor, "NOTIFICATIONS FRAGMENT");

			// A section header is inserted before the first row of each new
			// date; its list position is shifted by the headers already added
			int currentSections = 0, i = 0;
			// Rewinds so the loop starts at the first row wherever earlier calls left the cursor.
			cursor.moveToPosition(-1);
			while (cursor.moveToNext()) {
				Long currentDate = TimeUtils.returnDateOnlyTimeStamp(
						getActivity(), cursor
								.getLong(NotificationsQuery.TIMESTAMP));
				Long lastDate;
				// The first row has no row before it, so lastDate is 0 and a header is always
				// added. Otherwise the cursor steps back to read the previous date, and moveToNext
				// restores its place so the while loop does not visit any row twice.
				if (cursor.getPosition() <= 0 || !cursor.moveToPrevious()) {
					lastDate = 0l;
				} else {
					lastDate = TimeUtils.returnDateOnlyTimeStamp(getActivity(),
							cursor.getLong(NotificationsQuery.TIMESTAMP));
					cursor.moveToNext();
				}
				if (lastDate == 0 || lastDate != currentDate) {
					// A date that already has a header gets no second one, even if its rows are
					// not adjacent.
					if (!sections.containsValue(currentDate)) {
						sections.put(i + currentSections, currentDate);
						currentSections++;
					}
				}
				i++;
			}

			return sections;
		}

		@Override
		protected boolean isSection(int position) {
			return (getItemViewType(position)) == TYPE_SEPARATOR;

		}

		@Override
		public int getItemViewType(int position) {
			// Before sections are built the position is used as a cursor position directly;
			// afterwards keys of the sections map are headers and every other position is mapped
			// back to its cursor row.
			return getSectionsMap() == null ? returnCursorItemType(position)
					: getSectionsMap().containsKey(position)?TYPE_SEPARATOR:returnCursorItemType(getRealItemPosition(position));
			

		}
		/**
		 * Moves the adapter's cursor as a side effect. A null cursor or an unlisted notification
		 * type yields TYPE_ITEM_INFO.
		 */
		private int returnCursorItemType(int position) {
			int type = TYPE_ITEM_INFO;
			Cursor cursor = getCursor();
			if (cursor != null) {
				cursor.moveToPosition(position);
				int cursorType = cursor.getInt(NotificationsQuery.TYPE);
				switch (cursorType) {
				case QuasafenContract.NotificationType.TYPE_SOULMATE_ADD_REQUEST:
					type = TYPE_ITEM_SOULMATE_ADD_REQUEST;
					break;

				case QuasafenContract.NotificationType.TYPE_MTF_ADD_REQUEST:
					type = TYPE_ITEM_MTF_ADD_REQUEST;
					break;

				}
			}
			return type;
		}
		

		@Override
		public boolean isItemViewTypePinned(int viewType) {
			// Only date headers stay pinned at the top of the PinnedSectionListView while the user
			// scrolls.
			return viewType == TYPE_SEPARATOR;
		}

		@Override
		public int getViewTypeCount() {
			return TYPE_MAX_COUNT;
		}

	}

	// holder class for separator
	private static class HeaderViewHolder {
		TextView text;
	}

	/**
	 * Read rows use body_text_2 and unread rows body_text_1, for both the title and the message.
	 */
	private void setViewAsReadOrUnread(boolean isRead, ListItemViewHolder holder) {
		holder.notificationTitle.setTextColor(getResources().getColor(
				isRead ? R.color.body_text_2 : R.color.body_text_1));
		holder.notificationMessage.setTextColor(getResources().getColor(
				isRead ? R.color.body_text_2 : R.color.body_text_1));

	}

	// -----------------------**************----------------------------
	// DIALOGS AND ITS TASKS

	private void showAddSoulmateDialog(final String friendsDisplayName,
			final String jabberID, final int id) {
		// Confirm and deny each pass the row's id along, so the matching notification can be
		// deleted once the answer is handled.
		final CustomDialogView dialog = new CustomDialogView(getActivity(),
				CustomDialogView.TYPE_NORMAL_NO_OUTSIDE_TOUCH);

		dialog.getTitle().setText(getString(R.string.dialog_confirm_soulmate_title));
		String dialogMessage = String.format(
				getString(R.string.dialog_confirm_soulmate_message),
				friendsDisplayName);
		dialog.getMessage().setText(dialogMessage);
		dialog.getPositive().setText(R.string.confirm);
		dialog.getNegative().setText(R.string.deny);

		dialog.getPositive().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Confirm only when no soulmate is set yet
				if (TextUtils.isEmpty(PrefUtils.getPrefUserSoulmateJabberId(getActivity()))) {
					performConfirmSoulmateTask(friendsDisplayName, jabberID,
							true, id);
				} else {
					String message = String.format(
							getString(R.string.crouton_soulmate_already),
							friendsDisplayName);
					CroutonUtils
							.showCrouton(
									getActivity(),
									message,
									CroutonUtils.CROUTON_SOULMATE_ADD_DONE);
					updateRemoveNotification(id);
				}
				dialog.dismiss();

			}
		});

		dialog.getNegative().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Deny is always sent to the server, whether or not a soulmate is already stored.
				performConfirmSoulmateTask(friendsDisplayName, jabberID, false,
						id);

				dialog.dismiss();

			}
		});

		dialog.show();

	}

	private void performConfirmSoulmateTask(final String friendsDisplayName,
			final String jabberID, final boolean confirm, final int id) {
		// On success the local change depends on confirm. Failure and other errors only show a
		// crouton, so the notification remains. INT_ERROR shows the already-a-soulmate message,
		// resets the contact to friends and deletes the notification.
		Response.Listener<Object> volleyResponseListener = new Response.Listener<Object>() {
			@Override
			public void onResponse(Object response) {
				String json = response.toString();
				LogUtils.LOGD(TAG, json);
				String message = null;
				switch (Utils.checkResponseString(json)) {
				case QuasafenUtils.INT_SUCCESS:
					if (confirm) {
						updateConfirmSoulmateDatabase(jabberID, id);
						message = String.format(
								mActivity.getString(R.string.crouton_soulmate_confirm_done),
								friendsDisplayName);
						CroutonUtils
								.showCrouton(
										mActivity,
										message,
										CroutonUtils.CROUTON_SOULMATE_ADD_DONE);
					} else {
						updateRemoveSoulmateDatabase(jabberID, id);
						message = String.format(
								mActivity.getString(R.string.crouton_soulmate_deny_done),
								friendsDisplayName);
						CroutonUtils
								.showCrouton(
										mActivity,
										message,
										CroutonUtils.CROUTON_SOULMATE_ADD_DONE);
					}
					break;

				case QuasafenUtils.INT_FAILURE:
				case QuasafenUtils.INT_OTHER_ERROR:
					message = String.format(mActivity.getString(R.string.crouton_error),
							friendsDisplayName);
					CroutonUtils.showCrouton(mActivity, message,
							CroutonUtils.CROUTON_SOULMATE_ADD_ERROR);
					break;
					
				case QuasafenUtils.INT_ERROR:
					message = String.format(
							mActivity.getString(R.string.crouton_soulmate_confirm_already_error),
							friendsDisplayName);
					CroutonUtils.showCrouton(mActivity, message,
							CroutonUtils.CROUTON_SOULMATE_ADD_ERROR);
					updateRemoveSoulmateDatabase(jabberID, id);
					break;
					

				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A transport error changes no data; the request row stays so it can be answered
				// again.
				CroutonUtils.showCrouton(mActivity, String.format(mActivity.getString(R.string.crouton_error),
						friendsDisplayName), CroutonUtils.CROUTON_SOULMATE_ADD_ERROR);
			}
		};

		VolleyServiceSocket volley = VolleyServiceSocketFactory.create(
				getActivity(), volleyResponseListener, errorListener);
		// The request is queued first and then processed; both calls are needed for anything to be
		// sent.
		volley.sendConfirmOrDenySoulmateRequest(jabberID, confirm);
		volley.processVolleyServiceRequest();

	}

	/**
	 * The contact becomes a soulmate and its import hash is cleared. Storing the jid in
	 * preferences makes later confirms take the already-set branch in the dialog. Every
	 * notification of type 12 is then deleted, and the row with this id is deleted as well.
	 */
	private void updateConfirmSoulmateDatabase(String jid, int id) {
		ContentValues dataToInsert = new ContentValues(2);
		dataToInsert.put("contact_state", QuasafenContract.ContactStateType.MY_CONTACTS_SOULMATE);
		dataToInsert.put("contact_external_import_hashcode", "");
		mActivity.getContentResolver().update(QuasafenContract.Contacts.buildJIdUri(jid),
				dataToInsert, null, null);

		PrefUtils.setPrefUserSoulmateJabberId(mActivity, jid);
		// delete any other requests of soulmate
		mActivity.getContentResolver().delete(
				QuasafenContract.Notifications.CONTENT_URI,
				"notification_type =? ",
				new String[] { String.valueOf(12) });

		updateRemoveNotification(id);

	}

	/**
	 * Returns the contact to the friends state, clears its import hash and deletes only this one
	 * notification.
	 */
	private void updateRemoveSoulmateDatabase(String jid, int id) {
		ContentValues dataToInsert = new ContentValues(2);
		dataToInsert.put("contact_state", QuasafenContract.ContactStateType.MY_CONTACTS_FRIENDS);
		dataToInsert.put("contact_external_import_hashcode", "");

		mActivity.getContentResolver().update(QuasafenContract.Contacts.buildJIdUri(jid),
				dataToInsert, null, null);

		updateRemoveNotification(id);

	}

	// -----------------------**************----------------------------
	// DIALOGS FOR MTF ADD REQUESTS
	// -----------------------**************----------------------------

	private void showConfirmMtfDialog(final String friendsDisplayName,
			final String jabberID, final int id) {
		final CustomDialogView dialog = new CustomDialogView(getActivity(),
				CustomDialogView.TYPE_NORMAL_NO_OUTSIDE_TOUCH);

		dialog.getTitle().setText(getString(R.string.dialog_confirm_mtf_title));
		String dialogMessage = String.format(
				getString(R.string.dialog_confirm_mtf_message),
				friendsDisplayName);
		dialog.getMessage().setText(dialogMessage);
		dialog.getPositive().setText(R.string.confirm);
		dialog.getNegative().setText(R.string.deny);

		dialog.getPositive().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performConfirmMtfTask(friendsDisplayName, jabberID, true, id);
				dialog.dismiss();

			}
		});

		dialog.getNegative().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				performConfirmMtfTask(friendsDisplayName, jabberID, false, id);
				dialog.dismiss();

			}
		});

		dialog.show();

	}

	private void performConfirmMtfTask(final String friendsDisplayName,
			final String jabberID, final boolean confirm, final int id) {
		// Same shape as the soulmate flow, except that INT_ERROR is handled like a failure: no
		// database change, and the request stays in the list.
		Response.Listener<Object> volleyResponseListener = new Response.Listener<Object>() {
			@Override
			public void onResponse(Object response) {
				String json = response.toString();
				LogUtils.LOGD(TAG, json);
				String message = null;
				switch (Utils.checkResponseString(json)) {
				case QuasafenUtils.INT_SUCCESS:
					if (confirm) {
						updateAddedMTFDatabase(jabberID, id);
						message = String.format(
								mActivity.getString(R.string.crouton_mtf_added_done),
								friendsDisplayName);
						CroutonUtils
								.showCrouton(
										mActivity,
										message,
										CroutonUtils.CROUTON_MTF_ADD_DONE);
					} else {
						updateRemoveMTFDatabase(jabberID, id);
						message = String.format(
								mActivity.getString(R.string.crouton_mtf_denied_done),
								friendsDisplayName);
						CroutonUtils
								.showCrouton(
										mActivity,
										message,
										CroutonUtils.CROUTON_MTF_ADD_DONE);
					}
					break;

				case QuasafenUtils.INT_FAILURE:
				case QuasafenUtils.INT_ERROR:
				case QuasafenUtils.INT_OTHER_ERROR:
					message = String.format(mActivity.getString(R.string.crouton_error),
							friendsDisplayName);
					CroutonUtils.showCrouton(mActivity, message,
							CroutonUtils.CROUTON_MTF_ADD_ERROR);
					break;

				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				CroutonUtils.showCrouton(mActivity, String.format(mActivity.getString(R.string.crouton_error),
						friendsDisplayName), CroutonUtils.CROUTON_MTF_ADD_ERROR);
			}
		};

		// The socket is built with getActivity, so a tap made after the fragment has detached
		// would pass null here.
		VolleyServiceSocket volley = VolleyServiceSocketFactory.create(
				getActivity(), volleyResponseListener, errorListener);
		volley.sendConfirmOrDenyMtfRequest(jabberID, confirm);
		volley.processVolleyServiceRequest();

	}

	/**
	 * Moves the contact to the MTF state, clears its import hash and removes the answered
	 * notification.
	 */
	private void updateAddedMTFDatabase(String jid, int id) {
		ContentValues dataToInsert = new ContentValues(2);
		dataToInsert.put("contact_state", QuasafenContract.ContactStateType.MY_CONTACTS_MTF);
		dataToInsert.put("contact_external_import_hashcode", "");
		mActivity.getContentResolver().update(QuasafenContract.Contacts.buildJIdUri(jid),
				dataToInsert, null, null);

		updateRemoveNotification(id);
	}

	/**
	 * A denied MTF request leaves the contact in the friends state and removes the notification.
	 */
	private void updateRemoveMTFDatabase(String jid, int id) {
		ContentValues dataToInsert = new ContentValues(2);
		dataToInsert.put("contact_state", QuasafenContract.ContactStateType.MY_CONTACTS_FRIENDS);
		dataToInsert.put("contact_external_import_hashcode", "");

		mActivity.getContentResolver().update(QuasafenContract.Contacts.buildJIdUri(jid),
				dataToInsert, null, null);

		updateRemoveNotification(id);

	}

	private void updateRemoveNotification(int id) {
		// Deletes one row through its id URI; whether the list refreshes depends on the provider
		// notifying the loader.
		Uri uri = QuasafenContract.Notifications.buildBaseColumnNotificationUri(id);
		mActivity.getContentResolver().delete(uri, null, null);

	}



	// ---------------------****************************---------------------
	// OPTIONS MENU METHODS
	// ---------------------****************************---------------------

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_notifications, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
		case R.id.action_clear: {
			// Clear all notifications
			getActivity().getContentResolver().delete(
					QuasafenContract.Notifications.CONTENT_URI, null, null);
			result = true;
			break;
		}

		default:
			// Any other item is left to the base fragment.
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

}
