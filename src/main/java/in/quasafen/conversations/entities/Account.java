package in.quasafen.conversations.entities;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import in.quasafen.conversations.xmpp.XmppConnection;
import in.quasafen.utils.PrefUtils;

/**
 * The user's one XMPP account, read from the preferences written by
 * PrefUtils.setPrefUserAccountData. getAccount hands out one shared instance per stored jid, so
 * the status the service sets is the status every screen reads.
 *
 * Status: -2 closing, -1 offline (connect again), 0 connecting, 1 online, 2 no network,
 * 3 unauthorized, 4 server not found, 5 stream error.
 */
public class Account {

	public static final int STATUS_CLOSING = -2;
	public static final int STATUS_OFFLINE = -1;
	public static final int STATUS_CONNECTING = 0;
	public static final int STATUS_ONLINE = 1;
	public static final int STATUS_NO_INTERNET = 2;
	public static final int STATUS_UNAUTHORIZED = 3;
	public static final int STATUS_SERVER_NOT_FOUND = 4;
	public static final int STATUS_STREAM_ERROR = 5;

	private static Account sAccount;

	private final String username;
	private final String server;
	private String password;
	private String resource;
	private String avatar;
	private String rosterVersion = "";
	private volatile int status = STATUS_OFFLINE;
	private XmppConnection xmppConnection = null;
	private final List<Bookmark> bookmarks = new CopyOnWriteArrayList<Bookmark>();
	private final CopyOnWriteArraySet<String> presences = new CopyOnWriteArraySet<String>();

	public final List<Muc> pendingConferenceJoins = new CopyOnWriteArrayList<Muc>();
	public final List<Muc> pendingConferenceLeaves = new CopyOnWriteArrayList<Muc>();

	private Account(String username, String server, String password) {
		this.username = username;
		this.server = server;
		this.password = password;
	}

	/**
	 * The shared account for the jid stored in the preferences; a different stored jid (a new
	 * sign-up) gives a fresh account in status -1.
	 */
	public static synchronized Account getAccount(Context context) {
		String username = PrefUtils.getPrefUserJabberId(context);
		String server = PrefUtils.getPrefUserJabberServer(context);
		if (sAccount == null || !TextUtils.equals(sAccount.username, username)
				|| !TextUtils.equals(sAccount.server, server)) {
			sAccount = new Account(username, server, PrefUtils.getPrefUserJabberIdKey(context));
		} else {
			sAccount.password = PrefUtils.getPrefUserJabberIdKey(context);
		}
		sAccount.avatar = PrefUtils.getPrefUserAvatar(context);
		return sAccount;
	}

	public String getUsername() {
		return username;
	}

	public String getServer() {
		return server;
	}

	public String getPassword() {
		return password;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	public String getResource() {
		return resource;
	}

	public String getJid() {
		return username + "@" + server;
	}

	public String getFullJid() {
		return getJid() + "/" + resource;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public XmppConnection getXmppConnection() {
		return xmppConnection;
	}

	public void setXmppConnection(XmppConnection connection) {
		this.xmppConnection = connection;
	}

	public List<Bookmark> getBookmarks() {
		return bookmarks;
	}

	public String getRosterVersion() {
		return rosterVersion == null ? "" : rosterVersion;
	}

	public void setRosterVersion(String version) {
		this.rosterVersion = version;
	}

	/**
	 * Other resources of this same account that are online.
	 */
	public void updatePresence(String resource) {
		presences.add(resource);
	}

	public void removePresence(String resource) {
		presences.remove(resource);
	}

	public void clearPresences() {
		presences.clear();
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAccountAvatar(Context context, String filename) {
		this.avatar = filename;
		PrefUtils.setPrefUserAccountAvatar(context, filename);
	}

	public String getAccountNickname(Context context) {
		return PrefUtils.getPrefUserNickName(context);
	}
}
