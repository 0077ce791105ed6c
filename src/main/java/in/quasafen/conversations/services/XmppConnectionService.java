/*
 * Runs the account's XMPP connection as an Android background service, keeps it alive with
 * alarm-driven wakeups, and carries chat, presence and IQ traffic while mirroring results into the
 * app's content provider. onCreate loads the account and a wake lock. onStartCommand is re-entered
 * by EventReceiver alarms that scheduleWakeupCall arms, and each time checks the network and the
 * connection's age, then connects, pings or reconnects. createConnection attaches the parsers and
 * the status and bind listeners; statusListener reacts to going online by joining groups,
 * re-sending queued messages and requesting presence, and to offline or error states by scheduling
 * a retry. UI listeners registered through the set/remove pairs decide whether the server is told
 * the client is active or inactive.
 */
package in.quasafen.conversations.services;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import in.quasafen.R;
import in.quasafen.conversations.Config;
import in.quasafen.conversations.entities.Account;
import in.quasafen.conversations.entities.Bookmark;
import in.quasafen.conversations.entities.GroupChat;
import in.quasafen.conversations.entities.QuasafenContact;
import in.quasafen.conversations.entities.QuasafenMessage;
import in.quasafen.conversations.entities.Muc;
import in.quasafen.conversations.generator.QuasafenMessageGenerator;
import in.quasafen.conversations.generator.IqGenerator;
import in.quasafen.conversations.generator.PresenceGenerator;
import in.quasafen.conversations.parser.IqParser;
import in.quasafen.conversations.parser.MessageParser;
import in.quasafen.conversations.parser.PresenceParser;
import in.quasafen.conversations.persistance.FileBackend;
import in.quasafen.conversations.utils.PRNGFixes;
import in.quasafen.conversations.xml.Element;
import in.quasafen.conversations.xmpp.OnBindListener;
import in.quasafen.conversations.xmpp.OnContactStatusChanged;
import in.quasafen.conversations.xmpp.OnIqPacketReceived;
import in.quasafen.conversations.xmpp.OnMessageAcknowledged;
import in.quasafen.conversations.xmpp.OnStatusChanged;
import in.quasafen.conversations.xmpp.XmppConnection;
import in.quasafen.conversations.xmpp.pep.Avatar;
import in.quasafen.conversations.xmpp.stanzas.IqPacket;
import in.quasafen.conversations.xmpp.stanzas.MessagePacket;
import in.quasafen.conversations.xmpp.stanzas.PresencePacket;
import in.quasafen.provider.QuasafenContract;
import in.quasafen.push.VolleyServiceSocket;
import in.quasafen.push.VolleyServiceSocketFactory;
import in.quasafen.ui.UiCallback;
import in.quasafen.utils.LogUtils;
import in.quasafen.utils.QuasafenUtils;
import in.quasafen.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class XmppConnectionService extends Service {

	public long startDate;

	private static final String TAG = LogUtils.makeLogTag(XmppConnectionService.class);

	/**
	 * onStartCommand answers this action with START_STICKY and leaves the connection untouched.
	 */
	private static String ACTION_MERGE_PHONE_CONTACTS = "merge_phone_contacts";

	/**
	 * Each parser is given this service; createConnection registers the message, presence and IQ
	 * parsers on every connection it builds.
	 */
	private MessageParser mMessageParser = new MessageParser(this);
	private PresenceParser mPresenceParser = new PresenceParser(this);
	private IqParser mIqParser = new IqParser(this);
	/**
	 * Also builds the avatar publish and retrieve packets used by publishAvatar, checkForAvatar
	 * and fetchAvatar.
	 */
	private IqGenerator mIqGenerator = new IqGenerator(this);

	private PowerManager pm;
	/**
	 * Partial wake lock acquired at the start of onStartCommand's maintenance branch and released
	 * at its end, so the CPU stays awake while the connection state is checked and acted on.
	 */
	private PowerManager.WakeLock wakeLock;
	private FileBackend fileBackend;
	/**
	 * Created in onCreate after PRNGFixes.apply(); supplies the reconnect jitter in statusListener
	 * and is handed out by getRNG.
	 */
	private SecureRandom mRandom;

	/**
	 * Loaded once in onCreate, so every other method assumes onCreate has already run; several
	 * methods use this field even when they are also passed an Account.
	 */
	Account account;

	/**
	 * Runs once the connection has bound its resource: clears cached presences, asks for the
	 * roster, announces our own presence, then refreshes the conversation UI.
	 */
	private OnBindListener mOnBindListener = new OnBindListener() {

		@Override
		public void onBind(Account account) {

			account.clearPresences();
			fetchRosterFromServer(account);
			sendPresencePacket(account, getPresencePacket(account));
			connectMultiModeConversations(account);
			updateConversationUi();

		}
	};

	/**
	 * Only builds the packet; callers have to pass it to sendPresencePacket for it to go out.
	 */
	public PresencePacket getPresencePacket(Account acc) {

		LogUtils.LOGD(TAG, "sending own presence packet");

		return mPresenceGenerator.sendPresence(acc);

	}

	private OnMessageAcknowledged mOnMessageAcknowledgedListener = new OnMessageAcknowledged() {

		@Override
		public void onMessageAcknowledged(Account account, String id) {

		}
	};

	private PresenceGenerator mPresenceGenerator = new PresenceGenerator(this);
	private QuasafenMessageGenerator mMessageGenerator = new QuasafenMessageGenerator(this);

	/**
	 * Sets is_online to OFFLINE on every contact row flagged as an app user; statusListener calls
	 * it whenever the account is not online, so no contact keeps showing as online while we are
	 * disconnected.
	 */
	private void makeAllContactsOffline() {

		ContentValues values = new ContentValues(1);
		values.put("is_online", QuasafenContract.ContactOnlineStatus.OFFLINE);

		getContentResolver().update(QuasafenContract.Contacts.CONTENT_URI, values, "is_quasafen_user = ? ", new String[] { String.valueOf(QuasafenContract.ContactIsQuasafenUser.YES) });
		getContentResolver().update(QuasafenContract.Contacts.CONTENT_URI, values, "is_quasafen_user = ? ", new String[] { String.valueOf(QuasafenContract.ContactIsQuasafenUser.YES) });
	}

	/**
	 * Each listener kind has its own registration counter; the matching listener field is cleared
	 * only when its counter drops back to zero.
	 */
	private int accountChangedListenerCount = 0;
	/**
	 * When a contact comes online, re-sends the plain and the group-info messages still waiting
	 * for that contact's jid.
	 */
	public OnContactStatusChanged onContactStatusChanged = new OnContactStatusChanged() {
		@Override
		public void onContactStatusChanged(final QuasafenContact contact, final boolean online) {

			if (online) {
				try {

					sendUnsendMessages(QuasafenMessage.getCursorFromQuery(getContentResolver(), QuasafenContract.MessageStatusType.STATUS_WAITING,
							contact.getJid()));
					sendUnsendMessages(QuasafenMessage.getCursorFromQuery(getContentResolver(),
							QuasafenContract.MessageStatusType.STATUS_GROUP_INFO_WAITING, contact.getJid()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	public FileBackend getFileBackend() {
		return fileBackend;
	}

	private int convChangedListenerCount = 0;
	private int rosterChangedListenerCount = 0;
	/**
	 * A null value means no screen has registered for that kind of update; checkListeners treats
	 * all three being null as the app being in the background.
	 */
	private OnConversationUpdate mOnConversationUpdate = null;
	private OnAccountUpdate mOnAccountUpdate = null;
	private OnRosterUpdate mOnRosterUpdate = null;
	private final IBinder mBinder = new XmppConnectionBinder();

	/**
	 * Single reusable ping Intent whose "time" extra records when the armed ping alarm is due;
	 * pendingPingIntent is the PendingIntent currently armed with it.
	 */
	private Intent pingIntent;

	private PendingIntent pendingPingIntent = null;

	/**
	 * For each contact whose state is not MY_CONTACTS_GROUP, sends a presence request, asks for
	 * avatar metadata and asks for the nickname; an empty or null cursor sends nothing, and the
	 * cursor is closed afterwards.
	 */
	public void requestPresenceFromSyncedContacts() {

		LogUtils.LOGD(TAG, "sending own presence packet requesting requestPresenceFromSyncedContacts");

		getPresencePacket(account);

		LogUtils.LOGD(TAG, "requestPresenceFromSyncedContacts");

		Cursor mCursor = getContentResolver().query(QuasafenContract.Contacts.CONTENT_URI, new String[] { "jid" },
				"contact_state !=?", new String[] { String.valueOf(QuasafenContract.ContactStateType.MY_CONTACTS_GROUP) }, null);

		if (mCursor != null) {

			if (mCursor.getCount() >= 1) {

				LogUtils.LOGD(TAG, "requestPresenceFromSyncedContacts" + mCursor.getCount());

				// Rewinds before the first row so the moveToNext loop visits every row, the first
				// one included.
				mCursor.moveToPosition(-1);
				while (mCursor.moveToNext()) {
					QuasafenContact contact = new QuasafenContact(mCursor.getString(0));

					sendPresencePacket(account, mPresenceGenerator.requestPresenceUpdatesFrom(contact));
					checkForAvatar(mCursor.getString(0));
					sendIqPacket(IqGenerator.requestNickname(mCursor.getString(0)), null);
				}

			}
		}

		if (mCursor != null) {

			mCursor.close();
		}

	}

	/**
	 * Local binder: clients bound in the same process use getService to call this service
	 * directly.
	 */
	public class XmppConnectionBinder extends Binder {
		public XmppConnectionService getService() {
			return XmppConnectionService.this;
		}
	}

	/**
	 * Acts only when the account is online or closing; in any other state the call does nothing.
	 */
	public void disconnect(Account account, boolean force) {

		if ((account.getStatus() == Account.STATUS_ONLINE) || (account.getStatus() == Account.STATUS_CLOSING)) {
			account.getXmppConnection().disconnect(force);
		}
	}

	/**
	 * Uses the "resource" preference, defaulting to "mobile" and lower-cased in the default
	 * locale, so "Mobile" becomes "mobile"; all listeners are attached before the caller starts
	 * the connection on a thread.
	 */
	public XmppConnection createConnection(Account account) {
		LogUtils.LOGD(TAG, "creating connection");
		account.setResource(getPreferences().getString("resource", "mobile").toLowerCase(
				Locale.getDefault()));
		XmppConnection connection = new XmppConnection(account, this);
		connection.setOnMessagePacketReceivedListener(this.mMessageParser);
		connection.setOnStatusChangedListener(this.statusListener);
		connection.setOnPresencePacketReceivedListener(this.mPresenceParser);
		connection.setOnUnregisteredIqPacketReceivedListener(this.mIqParser);
		connection.setOnBindListener(this.mOnBindListener);
		connection.setOnMessageAcknowledgeListener(this.mOnMessageAcknowledgedListener);

		return connection;
	}

	/**
	 * Arms one of two EventReceiver alarms on the elapsed-realtime clock, waking the device. The
	 * "ping" alarm is kept as a single alarm that is only re-armed when it has already fired or
	 * when the new time is earlier; the "ping_check" alarm is simply set.
	 */
	protected void scheduleWakeupCall(int seconds, boolean ping) {

		LogUtils.LOGD(TAG, "scheduleWakeupCall");

		long timeToWake = SystemClock.elapsedRealtime() + (seconds * 1000);
		Context context = getApplicationContext();
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		if (ping) {
			if (this.pingIntent == null) {
				this.pingIntent = new Intent(context,
						EventReceiver.class);
				this.pingIntent.setAction("ping");
				this.pingIntent.putExtra("time", timeToWake);
				this.pendingPingIntent = PendingIntent.getBroadcast(context,
						0, this.pingIntent, 0);
				alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
						timeToWake, this.pendingPingIntent);
			} else {
				// Example: a ping due at now+100 s and a new request for now+300 s leaves the
				// alarm alone, since it is neither past nor later than the request; had it already
				// fired, it would be re-armed for now+300 s.
				long scheduledTime = this.pingIntent.getLongExtra("time", 0);
				if ((scheduledTime < SystemClock.elapsedRealtime())
						|| (scheduledTime > timeToWake)) {
					this.pingIntent.putExtra("time", timeToWake);
					// The old alarm is cancelled before the updated time extra is armed, so only
					// one ping alarm stays pending.
					alarmManager.cancel(this.pendingPingIntent);
					this.pendingPingIntent = PendingIntent.getBroadcast(
							context, 0, this.pingIntent, 0);
					alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
							timeToWake, this.pendingPingIntent);
				}
			}
		} else {
			// Every call builds an equal PendingIntent (same component, action and request code
			// 0), so AlarmManager replaces an earlier pending ping_check instead of adding a
			// second one.
			Intent intent = new Intent(context, EventReceiver.class);
			intent.setAction("ping_check");
			PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0,
					intent, 0);
			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeToWake,
					alarmIntent);
		}
	}

	/**
	 * Called by the connection on every status change, and also directly by onStartCommand and
	 * updateAccount; the account UI is notified before any state-specific work.
	 */
	private OnStatusChanged statusListener = new OnStatusChanged() {

		@Override
		public void onStatusChanged(final Account account) {


			LogUtils.LOGD(TAG,"Connected Account"+account.getFullJid()+" Status Changed"+account.getStatus());

			XmppConnection connection = account.getXmppConnection();
			if (mOnAccountUpdate != null) {
				mOnAccountUpdate.onAccountUpdate();
			}
			if (account.getStatus() == Account.STATUS_ONLINE) {


				LogUtils.LOGD(TAG, "publishSharedGroup,add member");

				LogUtils.LOGD(TAG, "publishSharedGroup,add member Done");
				joinNewGroups();
				// With no UI listener registered the server is told the client is inactive,
				// otherwise active; this is sent only when the server advertises client state
				// indication.
				if ((connection != null) && (connection.getFeatures().csi())) {
					if (checkListeners()) {
						Log.d(TAG, account.getJid() + " sending csi//inactive");
						connection.sendInactive();
					} else {
						Log.d(TAG, account.getJid() + " sending csi//active");
						connection.sendActive();
					}
				}



				// Arms the keep-alive ping; onStartCommand uses it to judge whether the connection
				// still answers.
				scheduleWakeupCall(300, true);

				// Passes no contact jid here, where onContactStatusChanged passes the one contact
				// that came online.
				sendUnsendMessages(QuasafenMessage.getCursorFromQuery(getContentResolver(), QuasafenContract.MessageStatusType.STATUS_WAITING,null));
				sendUnsendMessages(QuasafenMessage.getCursorFromQuery(getContentResolver(),QuasafenContract.MessageStatusType.STATUS_GROUP_INFO_WAITING,null));

				LogUtils.LOGD(TAG, "sending own presence packet requesting");

				getPresencePacket(account);

				LogUtils.LOGD(TAG, "requestPresenceFromSyncedContacts online");
				requestPresenceFromSyncedContacts();

			} else if (account.getStatus() == Account.STATUS_OFFLINE) {

				resetSendingToWaiting(account);

				// nextInt(10) gives 0 to 9, so the reconnect wakeup lands 10 to 19 seconds later.
				int timeToReconnect = mRandom.nextInt(10) + 10;
				scheduleWakeupCall(timeToReconnect, false);

			} else if ((account.getStatus() != Account.STATUS_CONNECTING)
					&& (account.getStatus() != Account.STATUS_NO_INTERNET)) {
				if (connection != null) {
					int next = connection.getTimeToNextAttempt();
					Log.d(TAG, account.getJid() + ": error connecting account. try again in " + next + "s for the " + (connection.getAttempt() + 1) + " time");
					scheduleWakeupCall((int) (next * 1.2), false);
				}
			}

			// Runs after every branch above, so any status other than online marks all contacts
			// offline.
			if (account.getStatus() != Account.STATUS_ONLINE) {
				makeAllContactsOffline();
			}

		}
	};

	/**
	 * Fetches the member list of the group with the given jid over Volley and, on a success
	 * response, rewrites that group's membership rows in one batch; the row with contact id "-1"
	 * stands for our own membership, which joinNewGroups later reads.
	 */
	public void getGroupInfo(final String jid, final int id) {

		VolleyServiceSocket mVolleyServiceSocket = VolleyServiceSocketFactory.create(getApplicationContext(), new Response.Listener<Object>() {

			@Override
			public void onResponse(Object response) {

				String groupInfo = response.toString();

				LogUtils.LOGD(TAG, "groupinfo string:" + groupInfo);

				if (Utils.checkResponseString(groupInfo) == QuasafenUtils.INT_SUCCESS) {

					ContentValues values = new ContentValues(1);
					// Rows of this group that are not marked YES for admin are set to INACTIVE
					// before the member list is written back.
					values.put("is_admin", QuasafenContract.GroupChatAdminStatus.INACTIVE);

					getApplicationContext().getContentResolver().update(QuasafenContract.Groupchat.CONTENT_URI, values, "group_contacts_id =? AND is_admin !=? ", new String[] { String.valueOf(id), String.valueOf(QuasafenContract.GroupChatAdminStatus.YES) });

					String mResponseString[] = Utils.returnResponseStringArray(groupInfo, "success#|#");

					ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
					// Index 0 is skipped; members start at index 1, and only the entry at index 1
					// is marked admin.
					for (int i = 1; i < mResponseString.length; i++) {

						QuasafenContact mContact;
						LogUtils.LOGD(TAG, "contact position" + i + "reponse" + mResponseString[i]);
						if (mResponseString[i].equalsIgnoreCase(account.getJid())) {

							LogUtils.LOGD(TAG, "contact is myself");
							GroupChat mGroupChat = GroupChat.fromDatabaseForThisJId(getApplicationContext(), id, "-1");
							// the first participant in the response is the admin
							if (i == 1) {
								mGroupChat.setIsAdmin(true);
							} else {
								mGroupChat.setIsAdmin(false);
							}

							if (!mGroupChat.isExisting()) {
								// A new row gets the group jid plus the member's local part:
								// member "bob@host" in group "g@conf" gives "g@conf/bob".
								mGroupChat.setParticipantFullJid(jid + "/" + mResponseString[i].split("@")[0]);
							}
							operations.add(mGroupChat.buildGroupChatData());

						} else {
							LogUtils.LOGD(TAG, "contact is:" + mResponseString[i]);
							mContact = findOrCreateFriendsContact(mResponseString[i], false);
							LogUtils.LOGD(TAG, "contact is existing :" + mContact.isExistingContact());
							GroupChat mGroupChat;
							// Members without a stored contact get no row.
							if (mContact.isExistingContact()) {
								mGroupChat = GroupChat.fromDatabaseForThisJId(getApplicationContext(), id, mContact.getId());

								LogUtils.LOGD(TAG, "groupChat is existing :" + mGroupChat.isExisting() + "position" + i);

								if (i == 1) {
									mGroupChat.setIsAdmin(true);
								} else {
									mGroupChat.setIsAdmin(false);
								}

								if (!mGroupChat.isExisting()) {
									mGroupChat.setParticipantFullJid(jid + "/" + mResponseString[i].split("@")[0]);
								}
								operations.add(mGroupChat.buildGroupChatData());
							}

						}

					}
					applyBatchUpdate(operations);
				}
			}
		}, new Response.ErrorListener() {

			// On a failed request the stored group rows stay unchanged.
			@Override
			public void onErrorResponse(VolleyError error) {

			}
		});

		mVolleyServiceSocket.fetchGroupDataInBackground(jid);
		mVolleyServiceSocket.processVolleyServiceRequest();

	}

	/**
	 * Joins every distinct group jid that has a membership row for contact id "-1", the id
	 * getGroupInfo uses for our own membership, each with an empty nick.
	 */
	public void joinNewGroups() {
		Cursor mGroupCursor = getApplicationContext().getContentResolver().query(QuasafenContract.addDistinctParameter(QuasafenContract.Groupchat.buildGroupContactContactIdUri("-1")), new String[] { "jid" }, null, null, null);

		Utils.checkCursor(mGroupCursor, "JOIN muccursor");

		if (mGroupCursor != null) {

			if (mGroupCursor.getCount() >= 1) {
				mGroupCursor.moveToPosition(-1);
				while (mGroupCursor.moveToNext()) {
					LogUtils.LOGD(TAG, "JOIN muc JID:" + mGroupCursor.getString(0));

					joinMuc(new Muc(mGroupCursor.getString(0), ""));
				}
			}
		}

		mGroupCursor.close();

	}

	public Account getAccount() {
		return account;
	}

	/**
	 * Returns START_STICKY for the merge-contacts action and START_NOT_STICKY for shutdown without
	 * touching the connection. Any other intent, including the alarm broadcasts and a null intent,
	 * runs connection maintenance under the wake lock; the service stops itself when username,
	 * server or password is empty.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int startStatus;

		LogUtils.LOGD(TAG, "onStartCommand");

		if ((intent != null) && (ACTION_MERGE_PHONE_CONTACTS.equals(intent.getAction()))) {
			LogUtils.LOGD(TAG, "onStartCommand1");
			startStatus = START_STICKY;
		} else if ((intent != null) && (Intent.ACTION_SHUTDOWN.equals(intent.getAction()))) {
			LogUtils.LOGD(TAG, "onStartCommand2");

			startStatus = START_NOT_STICKY;
		} else {
			LogUtils.LOGD(TAG, "onStartCommand3");

			this.wakeLock.acquire();

			ConnectivityManager cm = (ConnectivityManager) getApplicationContext()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			boolean isConnected = (activeNetwork != null) && (activeNetwork.isConnected());

			LogUtils.LOGD(TAG, "onStartCommand4");

			LogUtils.LOGD(TAG, "onStartCommand5:" + account.getUsername() + " :s:" + account.getServer());

			if (!(TextUtils.isEmpty(account.getUsername())) && !(TextUtils.isEmpty(account.getServer()))
					&& !(TextUtils.isEmpty(account.getPassword()))) {

				LogUtils.LOGD(TAG, "onStartCommand6");

				// Without a network only the NO_INTERNET status is published; this branch
				// schedules no ping.
				if (!isConnected) {
					LogUtils.LOGD(TAG, "onStartCommand7");
					account.setStatus(Account.STATUS_NO_INTERNET);
					if (statusListener != null) {

						LogUtils.LOGD(TAG, "onStartCommand8");
						statusListener.onStatusChanged(account);
					}
				} else {

					LogUtils.LOGD(TAG, "onStartCommand9");

					// When the network returns, moving to OFFLINE lets the status listener
					// schedule a reconnect wakeup, and the offline branch below then starts
					// connecting at once.
					if (account.getStatus() == Account.STATUS_NO_INTERNET) {

						LogUtils.LOGD(TAG, "onStartCommand10");
						account.setStatus(Account.STATUS_OFFLINE);
						if (statusListener != null) {

							LogUtils.LOGD(TAG, "onStartCommand11");

							statusListener.onStatusChanged(account);
						}
					}

					// a connection that just came back up falls through to the offline branch below
					if (account.getStatus() == Account.STATUS_ONLINE) {

						LogUtils.LOGD(TAG, "onStartCommand12");

						// Example: last packet received at 100000 ms and ping sent at 112000 ms
						// gives 12000 ≥ 10000, so the ping went unanswered and the connection is
						// forcibly rebuilt.
						long lastReceived = account.getXmppConnection().getLastPacketReceived();
						long lastSent = account.getXmppConnection().getLastPingSent();
						if (lastSent - lastReceived >= 10 * 1000) {

							LogUtils.LOGD(TAG, "onStartCommand13");

							Log.d(TAG, account.getJid() + ": ping timeout");
							reconnectAccount(account, true);
						} else if (SystemClock.elapsedRealtime() - lastReceived >= 30 * 1000) {

							LogUtils.LOGD(TAG, "onStartCommand14");

							account.getXmppConnection().sendPing();
							scheduleWakeupCall(2, false);
						}
					} else if (account.getStatus() == Account.STATUS_OFFLINE) {
						LogUtils.LOGD(TAG, "onStartCommand15");

						// The connection is created lazily and then run on a fresh thread.
						if (account.getXmppConnection() == null) {

							LogUtils.LOGD(TAG, "onStartCommand16");
							account.setXmppConnection(createConnection(account));
						}
						new Thread(account.getXmppConnection()).start();
					} else if ((account.getStatus() == Account.STATUS_CONNECTING)
							&& ((SystemClock.elapsedRealtime() - account.getXmppConnection().getLastConnect()) / 1000 >= 90)) {
						LogUtils.LOGD(TAG, "onStartCommand17");

						Log.d(TAG, account.getJid() + ": time out during connect reconnecting");
						reconnectAccount(account, true);
					} else {
						LogUtils.LOGD(TAG, "onStartCommand18");
						// Remaining statuses reconnect only once the connection's back-off has run
						// out.
						if (account.getXmppConnection().getTimeToNextAttempt() <= 0) {

							LogUtils.LOGD(TAG, "onStartCommand19");

							reconnectAccount(account, true);
						}
					}
					LogUtils.LOGD(TAG, "onStartCommand20");

					// Every pass with a working network re-arms the 300-second ping alarm.
					scheduleWakeupCall(300, true);
				}

				if (this.mOnAccountUpdate != null) {
					LogUtils.LOGD(TAG, "onStartCommand21");

					mOnAccountUpdate.onAccountUpdate();
				}
				LogUtils.LOGD(TAG, "onStartCommand22");

				// The isHeld check and the caught RuntimeException keep a release of an already
				// released lock from crashing the service.
				if (this.wakeLock.isHeld()) {

					LogUtils.LOGD(TAG, "onStartCommand23");

					try {
						LogUtils.LOGD(TAG, "onStartCommand24");
						this.wakeLock.release();
					} catch (RuntimeException ignored) {

						LogUtils.LOGD(TAG, "onStartCommand25");
					}
				}
				startStatus = START_STICKY;
			} else {

				LogUtils.LOGD(TAG, "onStartCommand26");

				if (this.wakeLock.isHeld()) {

					LogUtils.LOGD(TAG, "onStartCommand27");
					try {
						LogUtils.LOGD(TAG, "onStartCommand28");
						this.wakeLock.release();
					} catch (RuntimeException ignored) {

						LogUtils.LOGD(TAG, "onStartCommand29");
					}
				}

				LogUtils.LOGD(TAG, "onStartCommand30");
				// START_NOT_STICKY tells the system not to restart the stopped service.
				stopSelf();

				LogUtils.LOGD(TAG, "onStartCommand31");

				startStatus = START_NOT_STICKY;
			}
		}
		return startStatus;
	}
	
	@SuppressLint("TrulyRandom")
	@Override
	public void onCreate() {
		LogUtils.LOGD(TAG, "backend service created");

		// Applied before the SecureRandom is constructed so the generator is created after the
		// fixes are in place.
		PRNGFixes.apply();
		this.mRandom = new SecureRandom();
		this.fileBackend = new FileBackend(getApplicationContext());
		this.account = Account.getAccount(getApplicationContext());
		this.pm = ((PowerManager) getSystemService(Context.POWER_SERVICE));
		this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"XmppConnectionService");
	}

	@Override
	public void onDestroy() {

		LogUtils.LOGD(TAG, "onDestroy");

		super.onDestroy();
		logoutAndSave();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {

		LogUtils.LOGD(TAG, "onTaskRemoved");
		// The superclass method is called only on API levels above 12; logoutAndSave runs on every
		// level.
		if (Build.VERSION.SDK_INT > 12) {
			super.onTaskRemoved(rootIntent);

		}

		logoutAndSave();

		LogUtils.LOGD(TAG, "onTaskRemoved1");
	}

	/**
	 * Disconnects without forcing, cancels both alarm kinds so no later wakeup restarts the
	 * connection, then stops the service; both onDestroy and onTaskRemoved end here.
	 */
	private void logoutAndSave() {
		if (this.account.getXmppConnection() != null) {
			disconnect(this.account, false);
		}
		Context context = getApplicationContext();
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
		// The alarms are told apart by their action, so each one is cancelled with its own.
		Intent intent = new Intent(context, EventReceiver.class);
		intent.setAction("ping");
		alarmManager.cancel(PendingIntent.getBroadcast(context, 0, intent, 0));
		intent.setAction("ping_check");
		alarmManager.cancel(PendingIntent.getBroadcast(context, 0, intent, 0));
		Log.d(TAG, "good bye");
		stopSelf();
	}

	public void replyWithNotAcceptable(Account account, MessagePacket packet) {
		if (account.getStatus() == Account.STATUS_ONLINE) {
		}
	}

	public QuasafenMessageGenerator getMessageGenerator() {
		return this.mMessageGenerator;
	}

	/**
	 * Synchronized so concurrent sends are handled one at a time. When online, the packet is built
	 * and sent; when offline the message is only marked waiting for later re-sending. Unless its
	 * status is NO_LOG, the message is then written to the provider.
	 */
	public synchronized void sendMessage(QuasafenMessage message) {
		MessagePacket packet = null;

		boolean addToConversation = false;

		if (account.getStatus() == Account.STATUS_ONLINE) {
				if (message.isMtfMessage()) {
					// An MTF message may yield a "messageslist" element with several message
					// children; the one addressed to the message's own contact is recorded as this
					// message's packet, and the others are sent immediately.
					Element mConversation = mMessageGenerator.generateMtfChat(message);
					LogUtils.LOGD(TAG, "mtf packets:" + mConversation.toString());

					if (mConversation.getName().equalsIgnoreCase("messageslist")) {

						for (Element mChildElement : mConversation.getChildren()) {
							LogUtils.LOGD(TAG, "mtf message children name" + mChildElement.getName());
							if (mChildElement.getName().equalsIgnoreCase("message")) {
								LogUtils.LOGD(TAG, "mtf message children name" + mChildElement.getAttribute("to"));
								if (mChildElement.getAttribute("to").equalsIgnoreCase(message.getContactJId())) {
									packet = (MessagePacket) mChildElement;

									addToConversation = true;
								} else {
									LogUtils.LOGD(TAG, "mtf message sending own packet");
									sendMessagePacket((MessagePacket) mChildElement);
									LogUtils.LOGD(TAG, "mtf message sending own packet sent");
								}
							}
						}
					} else {
						LogUtils.LOGD(TAG, "mtf message no child messages");
						packet = (MessagePacket) mConversation;
						addToConversation = true;
					}
				} else {
					packet = mMessageGenerator.generateChat(message);
					addToConversation = true;
				}

		} else {
			if (message.getStatus() != QuasafenContract.MessageStatusType.STATUS_GROUP_INFO) {
				message.setStatus(QuasafenContract.MessageStatusType.STATUS_WAITING);
			} else {
				message.setStatus(QuasafenContract.MessageStatusType.STATUS_GROUP_INFO_WAITING);
			}
		}

		if (addToConversation && (packet != null)) {
			sendMessagePacket(packet);
			LogUtils.LOGD(TAG, "send message status" + message.getStatus());

			// Group-info and NO_LOG messages keep their status after sending; all others become
			// SEND.
			if (message.getStatus() != QuasafenContract.MessageStatusType.STATUS_GROUP_INFO && message.getStatus() != QuasafenContract.MessageStatusType.STATUS_NO_LOG) {
					message.setStatus(QuasafenContract.MessageStatusType.STATUS_SEND);
			}
		} else if (!addToConversation) {
			message.setRemoteMsgId("");

		}

		LogUtils.LOGD(TAG, "send message status" + message.getStatus());

		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(1);

		if (message.getStatus() != QuasafenContract.MessageStatusType.STATUS_NO_LOG) {

				operations.add(message.buildMessageData());
				applyBatchUpdate(operations);

		}
	}

	/**
	 * Rebuilds and re-sends every message in the cursor, then writes the updated status only for
	 * those that produced a packet, all in one batch; the cursor is closed in every case.
	 */
	private void sendUnsendMessages(Cursor mUnsendCursor) {

		if ((mUnsendCursor != null) && (mUnsendCursor.getCount() >= 1)) {

			mUnsendCursor.moveToPosition(-1);
			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
			while (mUnsendCursor.moveToNext()) {

				QuasafenMessage mMessage = QuasafenMessage.fromCursor(mUnsendCursor);
				boolean messageisSent = resendMessage(mMessage);

				if (messageisSent) {

					operations.add(mMessage.buildMessageData());
				}

			}

			applyBatchUpdate(operations);

		} else {
			LogUtils.LOGD(TAG, "no messages to send ;)");
		}
		if (mUnsendCursor != null) {
			mUnsendCursor.close();
		}

	}

	/**
	 * Builds packets as sendMessage does but without checking the account status, and moves
	 * GROUP_INFO_WAITING to GROUP_INFO and anything else to SEND. Returns false only when no
	 * packet was chosen, such as an MTF list with no child addressed to the message's contact.
	 */
	private boolean resendMessage(QuasafenMessage message) {

		boolean messageSent = true;
		MessagePacket packet = null;

		if (message.isMtfMessage()) {
			Element mConversation = mMessageGenerator.generateMtfChat(message);
			LogUtils.LOGD(TAG, "mtf packets:" + mConversation.toString());

			if (mConversation.getName().equalsIgnoreCase("messageslist")) {

				for (Element mChildElement : mConversation.getChildren()) {
					LogUtils.LOGD(TAG, "mtf message children name" + mChildElement.getName());
					if (mChildElement.getName().equalsIgnoreCase("message")) {
						LogUtils.LOGD(TAG, "mtf message children name" + mChildElement.getAttribute("to"));
						if (mChildElement.getAttribute("to").equalsIgnoreCase(message.getContactJId())) {
							packet = (MessagePacket) mChildElement;

						} else {
							LogUtils.LOGD(TAG, "mtf message sending own packet");
							sendMessagePacket((MessagePacket) mChildElement);
							LogUtils.LOGD(TAG, "mtf message sending own packet sent");
						}
					}
				}
			} else {
				LogUtils.LOGD(TAG, "mtf message no child messages");
				packet = (MessagePacket) mConversation;

			}
		} else {
			packet = mMessageGenerator.generateChat(message, true);
		}

		if (packet != null) {

			sendMessagePacket(packet);
			if (message.getStatus() == QuasafenContract.MessageStatusType.STATUS_GROUP_INFO_WAITING) {
				message.setStatus(QuasafenContract.MessageStatusType.STATUS_GROUP_INFO);
			} else {
				message.setStatus(QuasafenContract.MessageStatusType.STATUS_SEND);
			}

		} else {
			messageSent = false;
		}
		return messageSent;
	}

	/**
	 * Sends the full bookmark list to private XML storage under storage:bookmarks with no response
	 * handler.
	 */
	public void pushBookmarks() {
		IqPacket iq = new IqPacket(IqPacket.TYPE_SET);
		Element query = iq.query("jabber:iq:private");
		Element storage = query.addChild("storage", "storage:bookmarks");
		for (Bookmark bookmark : this.account.getBookmarks()) {
			storage.addChild(bookmark.toElement());
		}
		sendIqPacket(iq, null);
	}

	public void sendMessagePacket(MessagePacket packet) {
		// Requires the account to already have a connection.
		account.getXmppConnection().sendMessagePacket(packet);
	}

	public boolean indicateReceived() {
		return getPreferences().getBoolean("indicate_received", true);
	}

	public PresenceGenerator getPresenceGenerator() {
		return this.mPresenceGenerator;
	}

	/**
	 * Re-publishes the current status to the listener, then starts a non-forced reconnect on a
	 * background thread.
	 */
	public void updateAccount(Account account) {
		statusListener.onStatusChanged(account);
		this.reconnectAccount(account, false);
	}

	/**
	 * Converts the image to an avatar in the configured format and saves it locally. The data IQ
	 * is published first and the metadata IQ only after the server accepts it; the account avatar
	 * is set and success reported only after both succeed. A conversion failure reports an error
	 * with a null avatar.
	 */
	public void publishAvatar(Account account, Uri image, int width, int height, final UiCallback<Avatar> callback) {
		LogUtils.LOGD(TAG, "avatar publish 0");
		Bitmap.CompressFormat format = Config.AVATAR_FORMAT;
		final Avatar avatar = getFileBackend().getPepAvatar(image, format);
		LogUtils.LOGD(TAG, "avatar publish 1");
		if (avatar != null) {
			LogUtils.LOGD(TAG, "avatar publish 2");
			avatar.height = height;
			avatar.width = width;
			// For a format that is neither JPEG nor PNG the type stays as getPepAvatar left it.
			if (format.equals(Bitmap.CompressFormat.JPEG)) {
				LogUtils.LOGD(TAG, "avatar publish 3");
				avatar.type = "image/jpeg";
			} else if (format.equals(Bitmap.CompressFormat.PNG)) {
				avatar.type = "image/png";
				LogUtils.LOGD(TAG, "avatar publish 4");
			}
			if (!getFileBackend().save(avatar)) {
				callback.error(R.string.error_saving_avatar, avatar);
				LogUtils.LOGD(TAG, "avatar publish 5");
			} else {
				LogUtils.LOGD(TAG, "avatar publish 6");
				IqPacket packet = this.mIqGenerator.publishAvatar(avatar);
				LogUtils.LOGD(TAG, "avatar publish 7" + packet);
				sendIqPacket(packet, new OnIqPacketReceived() {

					@Override
					public void onIqPacketReceived(Account account, IqPacket result) {
						LogUtils.LOGD(TAG, "avatar publish 8");
						if (result.getType() == IqPacket.TYPE_RESULT) {
							IqPacket metadataPacket = mIqGenerator.publishAvatarMetadata(avatar);
							sendIqPacket(metadataPacket, new OnIqPacketReceived() {

								@Override
								public void onIqPacketReceived(Account account, IqPacket result) {
									if (result.getType() == IqPacket.TYPE_RESULT) {
										XmppConnectionService.this.account.setAccountAvatar(getApplicationContext(), avatar.getFilename());
										callback.success(avatar);
									} else {
										callback.error(R.string.error_publish_avatar_server_reject, avatar);
									}
								}
							});
						} else {
							callback.error(R.string.error_publish_avatar_server_reject, avatar);
						}
					}
				});
				LogUtils.LOGD(TAG, "avatar publish 7a");
			}
		} else {
			LogUtils.LOGD(TAG, "avatar publish 9");
			callback.error(R.string.error_publish_avatar_converting, null);
		}
	}

	/**
	 * Callbacks registered by screens through the set/remove methods further down; whether any are
	 * registered decides the active or inactive signal sent to the server.
	 */
	public interface OnConversationUpdate {
		public void onConversationUpdate();
	}

	public interface OnAccountUpdate {
		public void onAccountUpdate();
	}

	public interface OnRosterUpdate {
		public void onRosterUpdate();
	}

	/**
	 * Applies the operations in a single applyBatch call to the app's authority, notifies every
	 * top-level path and clears the caller's list. An empty list skips the provider call but still
	 * notifies and returns true; either exception returns false without notifying and leaves the
	 * list intact.
	 */
	public boolean applyBatchUpdate(ArrayList<ContentProviderOperation> operationList) {
		int mContentProviderOperationsDone = 0;

		LogUtils.LOGD(TAG, "Total content provider operations: " + operationList.size());

		try {

			int operationSize = operationList.size();

			LogUtils
					.LOGD(TAG, "Applying " + operationList.size() + " content provider operations.");

			if (operationSize > 0) {
				getContentResolver().applyBatch("in.quasafen.authority", operationList);
			}

			LogUtils.LOGD(TAG, "Successfully applied " + operationSize + " content provider operations.");

			mContentProviderOperationsDone += operationSize;

		} catch (final RemoteException e) {
			LogUtils.LOGE(TAG,
					"RemoteException while applying content provider operations.");
			return false;
		} catch (final OperationApplicationException e) {
			LogUtils.LOGE(TAG, "OperationApplicationException while applying content provider operations.");
			return false;
		}

		LogUtils.LOGD(TAG, "Notifying changes on all top-level paths on Content Resolver.");

		ContentResolver resolver = getContentResolver();

		// A batch may touch several tables, so each top-level path is notified instead of the
		// individual rows.
		for (String toplevelpath : QuasafenContract.TOP_LEVEL_PATHS) {

			Uri toplevelpathuri = QuasafenContract.BASE_CONTENT_URI.buildUpon().appendPath(toplevelpath).build();

			resolver.notifyChange(toplevelpathuri, null);
		}

		operationList.clear();

		return true;
	}

	public PowerManager getPowerManager() {
		return this.pm;
	}

	public SecureRandom getRNG() {
		return this.mRandom;
	}

	/**
	 * Requests our own avatar metadata; a cached image is assigned to the account at once,
	 * otherwise it is fetched with the same callback. Any missing pubsub, items or metadata, or a
	 * non-result reply, ends in callback.error(0, null).
	 */
	public void checkForAvatar(final UiCallback<Avatar> callback) {

		LogUtils.LOGD(TAG, "checkForAvatar");
		IqPacket packet = mIqGenerator
				.retrieveAvatarMetaData(null);
		sendIqPacket(packet, new OnIqPacketReceived() {

			@Override
			public void onIqPacketReceived(Account account, IqPacket packet) {
				LogUtils.LOGD(TAG, "checkForAvatar  onIqPacketReceived:"+packet);
				if (packet.getType() == IqPacket.TYPE_RESULT) {
					Element pubsub = packet.findChild("pubsub",
							"http://jabber.org/protocol/pubsub");
					if (pubsub != null) {
						Element items = pubsub.findChild("items");
						if (items != null) {
							Avatar avatar = Avatar.parseMetadata(items);
							if (avatar != null) {
								avatar.owner = account.getJid();
								if (fileBackend.isAvatarCached(avatar)) {

									XmppConnectionService.this.account.setAccountAvatar(getApplicationContext(), avatar.getFilename());
									callback.success(avatar);
								} else {

									fetchAvatar(avatar, callback);
								}
								// Returning here keeps the error callback below from also firing
								// after success or a fetch has started.
								return;
							}
						}
					}
				}

				callback.error(0, null);
			}
		});
	}

	/**
	 * Requests a contact's avatar metadata and records a cached image on the account or on the
	 * contact; an image not yet cached is fetched without a callback, and failures report nothing.
	 */
	public void checkForAvatar(final String jid) {

		LogUtils.LOGD(TAG, "checkForAvatar");

		IqPacket packet = mIqGenerator
				.retrieveAvatarMetaData(jid);
		sendIqPacket(packet, new OnIqPacketReceived() {

			@Override
			public void onIqPacketReceived(Account account, IqPacket packet) {
				LogUtils.LOGD(TAG, "checkForAvatar  onIqPacketReceived" + packet);

				if (packet.getType() == IqPacket.TYPE_RESULT) {
					Element pubsub = packet.findChild("pubsub", "http://jabber.org/protocol/pubsub");
					if (pubsub != null) {
						Element items = pubsub.findChild("items");
						if (items != null) {
							Avatar avatar = Avatar.parseMetadata(items);
							if (avatar != null) {
								avatar.owner = packet.getFrom();

								if (fileBackend.isAvatarCached(avatar)) {
									LogUtils.LOGD(TAG, "checkForAvatar +avatar is cached");
									if (account.getJid().equals(avatar.owner)) {

										XmppConnectionService.this.account.setAccountAvatar(getApplicationContext(), avatar.getFilename());
									} else {
										// Only the part before the first "/" is looked up, so
										// "a@host/res" becomes "a@host"; an avatar for a jid with
										// no stored contact is dropped.
										QuasafenContact contact = findOrCreateFriendsContact(avatar.owner.split("/", 2)[0], false);
										if (!contact.isExistingContact()) {
											return;
										}

										contact.setAvatar(avatar.getFilename());
										ArrayList<ContentProviderOperation> operations = new ArrayList<>(1);
										try {
											operations.add(contact.buildContactData());
										} catch (Exception e) {
											e.printStackTrace();
										}
										applyBatchUpdate(operations);
									}

									Log.d(TAG, account.getJid() + ":checkforAvatar succesfully cached avatar for " + avatar.owner);
								} else {
									fetchAvatar(avatar, null);
								}
							}
						}
					}
				}
			}
		});
	}

	/**
	 * The account argument is not used; the avatar is fetched with no callback.
	 */
	public void fetchAvatar(Account account, Avatar avatar) {
		fetchAvatar(avatar, null);
	}

	/**
	 * Downloads the avatar data, saves it, and stores the filename on the account or on the
	 * matching contact. Success is reported only after the save; a parse failure, save failure or
	 * server error all reach callback.error(0, null), while an avatar for an unknown contact
	 * returns early with no callback.
	 */
	public void fetchAvatar(final Avatar avatar, final UiCallback<Avatar> callback) {
		LogUtils.LOGD(TAG, "fetchAvatar");

		IqPacket packet = mIqGenerator.retrieveAvatar(avatar);
		sendIqPacket(packet, new OnIqPacketReceived() {

			@Override
			public void onIqPacketReceived(Account account, IqPacket result) {
				final String ERROR = account.getJid() + ": fetching avatar for " + avatar.owner + " failed ";
				LogUtils.LOGD(TAG, "fetchAvatar  onIqPacketReceived:"+result);
				if (result.getType() == IqPacket.TYPE_RESULT) {
					avatar.image = mIqParser.avatarData(result);
					if (avatar.image != null) {
						if (getFileBackend().save(avatar)) {
							if (account.getJid().equals(avatar.owner)) {
								XmppConnectionService.this.account.setAccountAvatar(getApplicationContext(), avatar.getFilename());
							} else {
								QuasafenContact contact = findOrCreateFriendsContact(avatar.owner.split("/", 2)[0], false);
								if (!contact.isExistingContact()) {
									return;
								}

								contact.setAvatar(avatar.getFilename());
								ArrayList<ContentProviderOperation> operations = new ArrayList<>(1);
								try {
									operations.add(contact.buildContactData());
								} catch (Exception e) {
									e.printStackTrace();
								}
								applyBatchUpdate(operations);
							}

							if (callback != null) {
								callback.success(avatar);
							}
							Log.d(TAG, account.getJid()	+": succesfully fetched avatar for "	+ avatar.owner);
							return;
						}
					} else {
						Log.d(TAG, ERROR + "(parsing error)");
					}
				} else {
					Element error = result.findChild("error");
					if (error == null) {
						Log.d(TAG, ERROR + "(server error)");
					} else {
						Log.d(TAG, ERROR + error.toString());
					}
				}
				if (callback != null) {
					callback.error(0, null);
				}
			}
		});
	}

	public void sendIqPacket(IqPacket packet, OnIqPacketReceived callback) {
		LogUtils.LOGD(TAG, "packet" + packet.toString());
		// A null callback sends the IQ with no response handler.
		account.getXmppConnection().sendIqPacket(packet, callback);
	}

	public boolean confirmMessages() {

		return true;
	}

	/**
	 * The returned contact may not be stored yet; callers check isExistingContact before writing
	 * avatar or group data, while joinMuc stores a new room contact.
	 */
	public QuasafenContact findOrCreateFriendsContact(final String jid, final boolean muc) {
		return QuasafenContact.fromDatabase(getApplicationContext(), jid, muc);
	}

	public IqGenerator getIqGenerator() {
		return this.mIqGenerator;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * True when no UI listener of any kind is registered, which the service treats as the app
	 * being in the background.
	 */
	private boolean checkListeners() {
		return (this.mOnAccountUpdate == null)
				&& (this.mOnConversationUpdate == null)
				&& (this.mOnRosterUpdate == null);
	}

	public void setOnConversationListChangedListener(
			OnConversationUpdate listener) {
		// Checked before the listener is assigned, so only the first registration while in the
		// background sends the active signal.
		if (checkListeners()) {
			switchToForeground();
		}
		this.mOnConversationUpdate = listener;
		this.convChangedListenerCount++;
	}

	public void removeOnConversationListChangedListener() {
		// At zero the listener is dropped, and if no other kind remains registered the server is
		// told the client is inactive.
		this.convChangedListenerCount--;
		if (this.convChangedListenerCount == 0) {
			this.mOnConversationUpdate = null;
			if (checkListeners()) {
				switchToBackground();
			}
		}
	}

	public void setOnAccountListChangedListener(OnAccountUpdate listener) {
		if (checkListeners()) {
			switchToForeground();
		}
		this.mOnAccountUpdate = listener;
		this.accountChangedListenerCount++;
	}

	public void removeOnAccountListChangedListener() {
		// A removal when the count is already zero is ignored.
		if (this.accountChangedListenerCount != 0) {
			this.accountChangedListenerCount--;
			if (this.accountChangedListenerCount == 0) {
				this.mOnAccountUpdate = null;
				if (checkListeners()) {
					switchToBackground();
				}
			}
		}
	}

	public void setOnRosterUpdateListener(OnRosterUpdate listener) {
		if (checkListeners()) {
			switchToForeground();
		}
		this.mOnRosterUpdate = listener;
		this.rosterChangedListenerCount++;
	}

	public void removeOnRosterUpdateListener() {
		this.rosterChangedListenerCount--;
		if (this.rosterChangedListenerCount == 0) {
			this.mOnRosterUpdate = null;
			if (checkListeners()) {
				switchToBackground();
			}
		}
	}

	/**
	 * Sends the active signal only when online and the server supports client state indication;
	 * switchToBackground applies the same conditions for inactive.
	 */
	private void switchToForeground() {
		if (this.account.getStatus() == Account.STATUS_ONLINE) {
			XmppConnection connection = this.account.getXmppConnection();
			if ((connection != null) && (connection.getFeatures().csi())) {
				connection.sendActive();
				Log.d(TAG, this.account.getJid() + " sending csi//active");
			}
		}
	}

	private void switchToBackground() {
		if (this.account.getStatus() == Account.STATUS_ONLINE) {
			XmppConnection connection = this.account.getXmppConnection();
			if ((connection != null) && (connection.getFeatures().csi())) {
				connection.sendInactive();
				Log.d(TAG, this.account.getJid() + " sending csi//inactive");
			}
		}
	}

	public void resetSendingToWaiting(Account account) {
	}

	/**
	 * Writes the status onto messages found by remote id. STATUS_SEND_DISPLAYED changes only the
	 * newest local row with that remote id, and only when its status column equals 7, through a
	 * URI flagged as a displayed update; any other status updates every row with that remote id.
	 */
	public boolean markMessage(final Account account, final String recipient, final String remoteMsgId, final int status) {

		ContentResolver contentResolver = getContentResolver();

		ContentValues values = new ContentValues();

		values.put("status", status);

		final Uri remoteIdUri = QuasafenContract.Messages.buildMessagesQueryRemoteIdUri(remoteMsgId);

		switch (status) {
			case QuasafenContract.MessageStatusType.STATUS_SEND_DISPLAYED:

				Cursor mCursor = contentResolver.query(remoteIdUri, new String[] { "_id" }, null, null, "_id DESC");

				if (mCursor != null) {

					if (mCursor.getCount() >= 1) {

						mCursor.moveToFirst();

						final int id = mCursor.getInt(0);

						contentResolver.update(QuasafenContract.Messages.addCallerIsMessageDisplayedParameter(QuasafenContract.Messages.buildMessageIdUri(id)), values, "status = 7", null);

					}
					mCursor.close();

				}

				break;

			default:

				contentResolver.update(remoteIdUri, values, null, null);

				break;

		}

		return false;
	}

	/**
	 * Runs on a new thread: disconnects an existing connection, creates one if none is set, starts
	 * it on another thread and arms a ping_check wakeup 108 seconds later to verify the attempt.
	 */
	public void reconnectAccount(final Account account,
								 final boolean force) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				LogUtils.LOGD(TAG, "connecting account");

				if (account.getXmppConnection() != null) {
					disconnect(account, force);
				}
				if (account.getXmppConnection() == null) {
					account.setXmppConnection(createConnection(account));
				}

				Thread thread = new Thread(account.getXmppConnection());
				thread.start();
				scheduleWakeupCall(
						108,
						false);
			}
		}).start();
	}

	public SharedPreferences getPreferences() {

		return PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	}

	public void fetchRosterFromServer(Account account) {
		IqPacket iqPacket = new IqPacket(IqPacket.TYPE_GET);
		// The stored roster version is sent as the "ver" attribute; the log tells the empty
		// version apart from a real one.
		if (!"".equals(account.getRosterVersion())) {
			Log.d(TAG, account.getJid() + ": fetching roster version "
					+ account.getRosterVersion());
		} else {
			Log.d(TAG, account.getJid() + ": fetching roster");
		}
		iqPacket.query("jabber:iq:roster").setAttribute("ver",
				account.getRosterVersion());
		account.getXmppConnection().sendIqPacket(iqPacket,
				new OnIqPacketReceived() {
					@Override
					public void onIqPacketReceived(Account account,
							IqPacket packet) {
						packet.findChild("query");
					}
				});
	}

	/**
	 * Always sends through the service's own account connection; the account argument is not used.
	 */
	public void sendPresencePacket(Account account, PresencePacket packet) {
		this.account.getXmppConnection().sendPresencePacket(packet);
	}

	public void connectMultiModeConversations(Account account) {
	}

	public void updateConversationUi() {
		if (this.mOnConversationUpdate != null) {
			this.mOnConversationUpdate.onConversationUpdate();
		}
	}

	/**
	 * Removes the room from both pending lists first so it is not queued twice. When online, sends
	 * MUC presence to room/username with a history request; a room not yet stored gets a contact
	 * row with the current time and the conference nick. When offline the room is queued in
	 * pendingConferenceJoins.
	 */
	public void joinMuc(final Muc conference) {

		this.account.pendingConferenceJoins.remove(conference);
		this.account.pendingConferenceLeaves.remove(conference);
		QuasafenContact mContact = findOrCreateFriendsContact(conference.conferenceJId,true);
		if (account.getStatus() == Account.STATUS_ONLINE) {
			Log.d(TAG, "joining conversation " + conference.conferenceJId);
			PresencePacket packet = new PresencePacket();
			packet.setAttribute("to", conference.conferenceJId + "/" + this.account.getUsername());
			Element x = new Element("x");
			x.setAttribute("xmlns", "http://jabber.org/protocol/muc");

			if (mContact.isExistingContact()) {

				// Formats the history start as a UTC timestamp with milliseconds, independent of
				// the device locale and time zone.
				SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
				mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

				Cursor c = getContentResolver().query(
						QuasafenContract.addLimitParameter(QuasafenContract.Contacts.buildJIdUri(conference.conferenceJId), "1"),
						new String[] { "last_message_timestamp" }, null, null, null);

					// request history from just after the last stored message
					if (c != null && c.getCount()>=1) {

						Utils.checkCursor(c, "mucCursor");
						c.moveToFirst();

						LogUtils.LOGD(TAG, "joining muc: + timestamp" + c.getLong(0));
						// One second is added so the last stored message is not delivered again: a
						// stored 5000 ms gives a start of 6000 ms.
						Date lastmessagetime = new Date(c.getLong(0) + 1000);
						x.addChild("history").setAttribute("since", mDateFormat.format(lastmessagetime));

					} else {
						LogUtils.LOGD(TAG, "joining muc: timestamp null setting begining universe timestamp");

						// fall back to the last seven days of history
						long weekAgo = System.currentTimeMillis()-DateUtils.WEEK_IN_MILLIS;
						Date weekAgoDate = new Date(weekAgo);
						x.addChild("history").setAttribute("since", mDateFormat.format(weekAgoDate));

					}

					if (c != null) {
						c.close();
					}

			}
			packet.addChild(x);
			sendPresencePacket(account, packet);

			if(!mContact.isExistingContact()) {
				mContact.setLastMessageTimestamp(System.currentTimeMillis());
				mContact.setContactNickName(conference.nick);
				ArrayList<ContentProviderOperation> operations = new ArrayList<>(1);
				try {
					operations.add(mContact.buildContactData());
				} catch (Exception e) {
					e.printStackTrace();
				}
				applyBatchUpdate(operations);

			}
		} else {

			this.account.pendingConferenceJoins.add(conference);
		}
	}
}
