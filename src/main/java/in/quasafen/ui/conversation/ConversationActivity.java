/*
 * Shows and sends the messages of one conversation, chosen by the extras of the launching intent.
 * A single CursorLoader reads either the messages table or the soulmate MTF table by the contact's
 * JID, oldest first, into a two-layout CursorAdapter. Sending builds an unsent QuasafenMessage and
 * hands it to the bound XmppConnectionService. markDisplayed runs after every load, when the
 * service connects and on each account update. Once per newest received message it sends a chat
 * marker and clears the contact's unseen count. Every lifecycle callback also goes through a
 * shared NecessaryTaskMixin, which owns the service binding and the sync observer.
 */
package in.quasafen.ui.conversation;

import android.content.Context;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import in.quasafen.NecessaryTaskActivity;
import in.quasafen.NecessaryTaskMixin;
import in.quasafen.R;
import in.quasafen.emoticons.EmojiconTextView;
import in.quasafen.conversations.entities.Account;
import in.quasafen.conversations.entities.QuasafenContact;
import in.quasafen.conversations.entities.QuasafenMessage;
import in.quasafen.conversations.services.XmppConnectionService;
import in.quasafen.conversations.xmpp.stanzas.MessagePacket;
import in.quasafen.provider.QuasafenContract;
import in.quasafen.ui.contact.ContactDetailFragment;
import in.quasafen.ui.widget.CircularImageView;
import in.quasafen.utils.LogUtils;
import in.quasafen.utils.PrefUtils;
import in.quasafen.utils.TimeUtils;
import in.quasafen.utils.UIUtils;

import java.util.UUID;

/**
 * One conversation: the messages with one contact (or, for a soulmate's MTF chat, the soulmate's
 * messages with that MTF), a text field that sends over XMPP, and the contact's details.
 */
public class ConversationActivity extends ActionBarActivity implements NecessaryTaskActivity,
        LoaderManager.LoaderCallbacks<Cursor>, XmppConnectionService.OnAccountUpdate {
    private static final String TAG = LogUtils.makeLogTag(ConversationActivity.class);

    /**
     * The contacts _id of the conversation in front, or -1 (ChatsActivity resets it on resume).
     */
    public static int columnId = -1;

    /**
     * Holds the service binding; check xmppConnectionServiceBound before touching
     * xmppConnectionService.
     */
    private final NecessaryTaskMixin mDelegate = new NecessaryTaskMixin();

    /**
     * contactJId keys the message query and is the address the displayed marker goes to.
     */
    String contactJId, contactDisplayName;
    /**
     * contactId is -1 when the extra is missing; it feeds columnId and the unseen-count update.
     * contactType decides group bubbles and the MTF soulmate JID.
     */
    int contactId, contactType;
    /**
     * Switches the loader to the MTF table and projection, hides the compose area and turns
     * markDisplayed into a no-op.
     */
    boolean isSoulmateMtfChat;

    MessagesAdapter mAdapter;
    EditText mEditText;
    /**
     * The remote id of the newest received message a displayed marker went out for.
     */
    String lastDisplayedRemoteId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        contactJId = getIntent().getStringExtra("contactJid");
        contactId = getIntent().getIntExtra("contactId", -1);
        contactType = getIntent().getIntExtra("contactType", 0);
        contactDisplayName = getIntent().getStringExtra("contactdisplayname");
        isSoulmateMtfChat = getIntent().getBooleanExtra("is_soulmate_mtf_chat", false);

        setContentView(R.layout.activity_conversation);

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(contactDisplayName);
        }

        mDelegate.onCreate(this);

        ListView listView = (ListView) findViewById(R.id.activity_conversation_list);
        // Both avatars are built once here with the same size argument: the contact's from the
        // display name with no image, and our own from the account nickname and stored avatar.
        Account account = Account.getAccount(this);
        // The adapter starts with no cursor; the group flag is fixed for its lifetime.
        mAdapter = new MessagesAdapter(this,
                QuasafenContact.getProfileImage(contactDisplayName, null, 128, this),
                QuasafenContact.getProfileImage(account.getAccountNickname(this), account.getAvatar(), 128, this),
                contactType == QuasafenContract.ContactStateType.MY_CONTACTS_GROUP);
        listView.setAdapter(mAdapter);

        mEditText = (EditText) findViewById(R.id.activity_conversation_edit_text);
        findViewById(R.id.activity_conversation_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendTextMessage();
            }
        });
        // The soulmate's MTF chats are only read here.
        if (isSoulmateMtfChat) {
            findViewById(R.id.activity_conversation_compose_layout).setVisibility(View.GONE);
        }

        // Loading is asynchronous, so the adapter has no cursor until onLoadFinished, a case
        // markDisplayed guards against.
        getSupportLoaderManager().initLoader(MessagesQuery.TOKEN, null, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mDelegate.onStart(this);
        // Binding happens on every start; onBackendServiceConnected follows once the service is
        // available.
        mDelegate.connectToBackend(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume, not only in onCreate, so coming back to this screen restores the
        // value after another screen has reset it.
        columnId = contactId;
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDelegate.onDestroy(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_conversation, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // Up only finishes this activity; it builds no parent task.
                finish();
                return true;
            case R.id.action_contact_details:
                showContactDetail();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * The details take the same keys the lists put into this activity's intent.
     */
    private void showContactDetail() {
        ContactDetailFragment fragment = new ContactDetailFragment();
        // The fragment receives the full intent extras, including contactJid and the type and name
        // keys.
        fragment.setArguments(getIntent().getExtras());
        // Added to the back stack, so Back first removes the details and only then leaves the
        // conversation.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.activity_conversation_detail_frame, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * The service sends it (as MTF fan-out for an MTF) or queues it while offline, and stores it;
     * the loader then shows it.
     */
    private void sendTextMessage() {
        String text = mEditText.getText().toString().trim();
        // The text is trimmed, so whitespace-only input sends nothing. While the service is
        // unbound the method returns before clearing the field, so the typed text stays.
        if (TextUtils.isEmpty(text) || !mDelegate.xmppConnectionServiceBound) {
            return;
        }
        // Only MTF contacts carry the soulmate's JID; every other message passes null.
        String soulmateJId = (contactType == QuasafenContract.ContactStateType.MY_CONTACTS_MTF) ? PrefUtils.getPrefUserSoulmateJabberId(this) : null;
        // Id -1, STATUS_UNSEND, the current time and a fresh random UUID describe a message the
        // service has not stored yet.
        QuasafenMessage message = new QuasafenMessage(-1, contactJId, System.currentTimeMillis(), text,
                QuasafenContract.MessageStatusType.STATUS_UNSEND, UUID.randomUUID().toString(),
                QuasafenContract.MessageQuasafenType.TYPE_TEXT, soulmateJId, contactType);
        mDelegate.xmppConnectionService.sendMessage(message);
        // The field is cleared only after the service has taken the message.
        mEditText.setText("");
    }

    /**
     * Tells the contact that the newest received message (and so every earlier one) was shown, and
     * clears the contact's unseen count. Runs once per newest received message, while online; not
     * for groups.
     */
    void markDisplayed() {
        Cursor cursor = mAdapter.getCursor();
        // Returns when reading MTF messages, in a group, before the first load, when unbound, or
        // while the account is not online. A later call after any of these changes can still mark.
        if (isSoulmateMtfChat || contactType == QuasafenContract.ContactStateType.MY_CONTACTS_GROUP || cursor == null || !mDelegate.xmppConnectionServiceBound
                || mDelegate.xmppConnectionService.getAccount().getStatus() != Account.STATUS_ONLINE) {
            return;
        }
        String remoteId = null;
        // The cursor is oldest first, so the walk starts at the bottom and stops at the first
        // received row with a remote id. Example statuses received(r1), sent, received(r2), sent
        // give i=3 sent, then i=2, which yields r2. A received row with a null id is skipped.
        for (int i = cursor.getCount() - 1; i >= 0 && remoteId == null; i--) {
            cursor.moveToPosition(i);
            if (cursor.getInt(MessagesQuery.STATUS) == QuasafenContract.MessageStatusType.STATUS_RECEIVED) {
                remoteId = cursor.getString(MessagesQuery.MESSAGE_REMOTE_ID);
            }
        }
        // A reload that adds no newer received message, such as after our own send, finds the same
        // id and does nothing again.
        if (TextUtils.isEmpty(remoteId) || remoteId.equals(lastDisplayedRemoteId)) {
            return;
        }
        // Recorded before sending, so the marker and the count reset happen once per newest id
        // even when markers are turned off.
        lastDisplayedRemoteId = remoteId;
        LogUtils.LOGD(TAG, "displayed up to " + remoteId);
        XmppConnectionService service = mDelegate.xmppConnectionService;
        // Markers go out only when confirmMessages() is true; the unseen count is cleared either
        // way.
        if (service.confirmMessages()) {
            // XEP-0333: displayed covers this message and every earlier one.
            MessagePacket packet = new MessagePacket();
            packet.setType(MessagePacket.TYPE_CHAT);
            packet.setTo(contactJId);
            packet.addChild("displayed", "urn:xmpp:chat-markers:0").setAttribute("id", remoteId);
            service.sendMessagePacket(packet);
        }
        // Only this contact's row is updated, matched by contactId.
        ContentValues values = new ContentValues(1);
        values.put("unseen_msg_count", 0);
        getContentResolver().update(QuasafenContract.Contacts.CONTENT_URI, values, "_id =? ",
                new String[]{String.valueOf(contactId)});
    }

    @Override
    public void onBackendServiceConnected() {
        // Registering here makes later account status changes, such as coming online, re-run
        // markDisplayed.
        mDelegate.xmppConnectionService.setOnAccountListChangedListener(this);
        markDisplayed();
    }

    /**
     * Called from the connection thread when the account status changes.
     */
    @Override
    public void onAccountUpdate() {
        // markDisplayed reads the adapter's cursor and must not race the UI thread, so the call is
        // posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                markDisplayed();
            }
        });
    }

    @Override
    public void onProceed() {
    }

    @Override
    public void initSyncObserverHandler() {
        mDelegate.initSyncObserverHandler(this);
    }

    @Override
    public void removeSyncStatusObserverHandler() {
        mDelegate.removeSyncObserverHandler(this);
    }

    @Override
    public void onSyncStatusChanged(boolean isSyncDone) {
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // The same JID selects rows in either table; the flag also picks the matching projection
        // and ascending sort.
        Uri uri = isSoulmateMtfChat
                ? QuasafenContract.SoulmateMtfMessages.buildMessagesQueryJIdUri(contactJId)
                : QuasafenContract.Messages.buildMessagesQueryJIdUri(contactJId);
        return new CursorLoader(this, uri,
                isSoulmateMtfChat ? MessagesQuery.MTF_PROJECTION : MessagesQuery.PROJECTION, null, null,
                isSoulmateMtfChat ? QuasafenContract.SoulmateMtfMessages.SORT_DEFAULT_ASC
                        : QuasafenContract.Messages.SORT_DEFAULT_ASC);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The loader owns the cursors and closes the old one; swapCursor only replaces it in the
        // adapter.
        mAdapter.swapCursor(cursor);
        // Each load, including one caused by a newly arrived message, may send a new marker.
        markDisplayed();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes its cursor.
        mAdapter.swapCursor(null);
    }

    /**
     * Oldest first, so the newest message is at the bottom. The MTF table has no remote id.
     */
    private interface MessagesQuery {
        /**
         * The loader id given to initLoader; onCreateLoader ignores it because this screen has
         * only one loader.
         */
        int TOKEN = 300;
        String[] PROJECTION = {"_id", "message_data", "status", "message_timestamp", "quasafen_type", "message_remote_id"};
        String[] MTF_PROJECTION = {"_id", "message_data", "status", "message_timestamp", "quasafen_type"};
        /**
         * The indices match both projections. MESSAGE_REMOTE_ID exists only in PROJECTION and is
         * read only by markDisplayed, which returns early for MTF chats.
         */
        int MESSAGE_DATA = 1;
        int STATUS = 2;
        int MESSAGE_TIMESTAMP = 3;
        int QUASAFEN_TYPE = 4;
        int MESSAGE_REMOTE_ID = 5;
    }

    /**
     * The bubbles of SoulmateFragment's conversation card: statuses 1 to 5, 7 and 8 were sent from
     * here (right, own avatar, delivery mark), the others received (left, the contact's avatar).
     */
    private static class MessagesAdapter extends CursorAdapter {
        /**
         * The avatars never change, so each view gets its avatar once, when it is inflated.
         */
        final Bitmap contactImage, ownImage;
        final boolean isGroupChat;

        MessagesAdapter(Context context, Bitmap contactImage, Bitmap ownImage, boolean isGroupChat) {
            super(context, null, 0);
            this.contactImage = contactImage;
            this.ownImage = ownImage;
            this.isGroupChat = isGroupChat;
        }

        /**
         * Example: status 7 is sent, while 6 and 0 count as received.
         */
        static boolean isSent(int status) {
            return (status >= 1 && status <= 5) || status == 7 || status == 8;
        }

        @Override
        public int getViewTypeCount() {
            // Sent rows return type 1 and received rows type 0. The ListView therefore recycles a
            // view only for a row of the same side, so a recycled view keeps the right layout and
            // avatar.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // getItem moves the adapter's cursor to the given position and returns it.
            Cursor cursor = (Cursor) getItem(position);
            return isSent(cursor.getInt(MessagesQuery.STATUS)) ? 1 : 0;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            boolean sent = isSent(cursor.getInt(MessagesQuery.STATUS));
            View view = LayoutInflater.from(context).inflate(
                    sent ? R.layout.list_item_chat_right : R.layout.list_item_chat_left, parent, false);
            CircularImageView avatar = (CircularImageView) view.findViewById(R.id.list_item_chat_avatar);
            // The avatar is set only here because recycling keeps the side fixed, so bindView need
            // not reset it.
            avatar.setImageBitmap(sent ? ownImage : contactImage);
            avatar.setBorderWidth(0);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            int status = cursor.getInt(MessagesQuery.STATUS);
            ((EmojiconTextView) view.findViewById(R.id.list_item_chat_message_data)).setText(
                    UIUtils.getMessageContent(cursor.getInt(MessagesQuery.QUASAFEN_TYPE), cursor.getString(MessagesQuery.MESSAGE_DATA)));
            ((TextView) view.findViewById(R.id.list_item_chat_message_data_timestamp)).setText(
                    TimeUtils.formatHumanFriendlyDateTime(context, cursor.getLong(MessagesQuery.MESSAGE_TIMESTAMP)));
            // Only sent bubbles look up the delivery image, using the group flag and the status.
            if (isSent(status)) {
                ((ImageView) view.findViewById(R.id.list_item_recent_message_delivery_status))
                        .setImageResource(UIUtils.getDeliveryImageResource(status, isGroupChat));
            }
        }
    }
}
