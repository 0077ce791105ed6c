package in.quasafen.conversations.parser;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;

import in.quasafen.conversations.entities.Account;
import in.quasafen.conversations.entities.QuasafenContact;
import in.quasafen.conversations.services.XmppConnectionService;
import in.quasafen.conversations.xml.Element;
import in.quasafen.conversations.xmpp.OnPresencePacketReceived;
import in.quasafen.conversations.xmpp.stanzas.PresencePacket;
import in.quasafen.provider.QuasafenContract;
import in.quasafen.push.VolleyServiceSocketFactory;

/**
 * Presence: a contact's availability goes to its is_online column (chat -1, online 0, away 1,
 * xa 2, dnd 3, offline 4) and to onContactStatusChanged; subscription requests are granted;
 * the account's own presence in a room marks the room contact online, and a room it just
 * created is unlocked with the default configuration and registered with the backend.
 */
public class PresenceParser implements OnPresencePacketReceived {

	private static final String NS_MUC_USER = "http://jabber.org/protocol/muc#user";

	private final XmppConnectionService mXmppConnectionService;

	public PresenceParser(XmppConnectionService service) {
		this.mXmppConnectionService = service;
	}

	@Override
	public void onPresencePacketReceived(Account account, PresencePacket packet) {
		String from = packet.getFrom();
		if (from == null) {
			return;
		}
		String[] fromParts = from.split("/", 2);
		String bareJid = fromParts[0];
		String resource = fromParts.length > 1 ? fromParts[1] : "";
		String type = packet.getAttribute("type");

		if (bareJid.equalsIgnoreCase(account.getJid())) {
			if (type == null) {
				account.updatePresence(resource);
			} else if (type.equals("unavailable")) {
				account.removePresence(resource);
			}
			return;
		}

		Element mucUser = packet.findChild("x", NS_MUC_USER);
		if (mucUser != null) {
			parseMucPresence(account, bareJid, resource, type, mucUser);
			return;
		}

		if (type == null) {
			setOnline(bareJid, onlineState(packet.findChildContent("show")), true);
		} else if (type.equals("unavailable")) {
			setOnline(bareJid, QuasafenContract.ContactOnlineStatus.OFFLINE, false);
		} else if (type.equals("subscribe")) {
			mXmppConnectionService.sendPresencePacket(account,
					mXmppConnectionService.getPresenceGenerator().sendPresenceUpdatesTo(bareJid));
		}
	}

	private void parseMucPresence(Account account, String roomJid, String nick, String type, Element mucUser) {
		boolean self = nick.equals(account.getUsername());
		boolean created = false;
		for (Element child : mucUser.getChildren()) {
			if (child.getName().equals("status")) {
				if ("110".equals(child.getAttribute("code"))) {
					self = true;
				} else if ("201".equals(child.getAttribute("code"))) {
					created = true;
				}
			}
		}
		if (!self) {
			return;
		}
		if (created) {
			mXmppConnectionService.sendIqPacket(
					mXmppConnectionService.getIqGenerator().instantRoomConfiguration(roomJid), null);
		}
		ContentValues values = new ContentValues(1);
		values.put("is_online", type == null ? QuasafenContract.ContactOnlineStatus.ONLINE
				: QuasafenContract.ContactOnlineStatus.OFFLINE);
		mXmppConnectionService.getContentResolver().update(QuasafenContract.Contacts.buildJIdUri(roomJid), values,
				null, null);
		if (type == null) {
			// In the room: its members are read from the backend, and a room just made is first
			// registered there (the account as admin and member, the room contact's name). The room
			// row is read on the main thread, after joinMuc has stored it; the registration blocks,
			// so it has a thread of its own.
			final boolean register = created;
			new Handler(Looper.getMainLooper()).post(() -> {
				final QuasafenContact room = mXmppConnectionService.findOrCreateFriendsContact(roomJid, true);
				new Thread(() -> {
					if (register) {
						VolleyServiceSocketFactory.create(mXmppConnectionService, null, error -> { })
								.addGroupOnSameThread(roomJid, account.getJid(), account.getJid(), room.getContactNickName(), 10);
					}
					mXmppConnectionService.getGroupInfo(roomJid, room.getId());
				}).start();
			});
		}
	}

	private void setOnline(String jid, int state, boolean online) {
		ContentValues values = new ContentValues(1);
		values.put("is_online", state);
		int rows = mXmppConnectionService.getContentResolver().update(QuasafenContract.Contacts.buildJIdUri(jid),
				values, null, null);
		if (rows > 0 && mXmppConnectionService.onContactStatusChanged != null) {
			mXmppConnectionService.onContactStatusChanged.onContactStatusChanged(new QuasafenContact(jid), online);
		}
	}

	private static int onlineState(String show) {
		if (show == null) {
			return QuasafenContract.ContactOnlineStatus.ONLINE;
		} else if (show.equals("chat")) {
			return QuasafenContract.ContactOnlineStatus.CHAT;
		} else if (show.equals("away")) {
			return QuasafenContract.ContactOnlineStatus.AWAY;
		} else if (show.equals("xa")) {
			return QuasafenContract.ContactOnlineStatus.XA;
		} else if (show.equals("dnd")) {
			return QuasafenContract.ContactOnlineStatus.DND;
		}
		return QuasafenContract.ContactOnlineStatus.ONLINE;
	}
}
