package in.quasafen.conversations.xmpp;

import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import in.quasafen.conversations.entities.Account;
import in.quasafen.conversations.services.XmppConnectionService;
import in.quasafen.conversations.xml.Element;
import in.quasafen.conversations.xml.Tag;
import in.quasafen.conversations.xml.TagWriter;
import in.quasafen.conversations.xml.XmlReader;
import in.quasafen.conversations.xmpp.stanzas.AbstractStanza;
import in.quasafen.conversations.xmpp.stanzas.IqPacket;
import in.quasafen.conversations.xmpp.stanzas.MessagePacket;
import in.quasafen.conversations.xmpp.stanzas.PresencePacket;
import in.quasafen.utils.LogUtils;

/**
 * The account's client-to-server connection (RFC 6120/6121): TCP to port 5222 of the host
 * setting (in.quasafen.Config.XMPP_HOST, else the account's domain), SASL PLAIN, resource bind,
 * session, stream management acknowledgements (XEP-0198) when offered, client state indication
 * (XEP-0352) and ping (XEP-0199). run() connects and then reads the stream until it ends; every
 * status change goes to the OnStatusChanged listener.
 */
public class XmppConnection implements Runnable {

	private static final String TAG = LogUtils.makeLogTag(XmppConnection.class);
	private static final int PORT = 5222;
	private static final String NS_SM = "urn:xmpp:sm:3";
	private static final String NS_CSI = "urn:xmpp:csi:0";

	private final Account account;
	private final XmppConnectionService mXmppConnectionService;
	private final TagWriter tagWriter = new TagWriter();
	private final Features features = new Features(this);

	private Socket socket;
	private XmlReader tagReader;
	private Element streamFeatures;
	private boolean shouldAuthenticate = true;
	private boolean shouldBind = true;
	private boolean disconnectRequested = false;

	private boolean smEnabled = false;
	private int stanzasReceived = 0;
	private int stanzasSent = 0;
	private final TreeMap<Integer, String> messageReceipts = new TreeMap<Integer, String>();

	private long lastConnect = 0;
	private long lastPingSent = 0;
	private long lastPacketReceived = 0;
	private int attempt = 0;

	private final Hashtable<String, OnIqPacketReceived> packetCallbacks = new Hashtable<String, OnIqPacketReceived>();
	private OnPresencePacketReceived presenceListener = null;
	private OnIqPacketReceived unregisteredIqListener = null;
	private OnMessagePacketReceived messageListener = null;
	private OnStatusChanged statusListener = null;
	private OnBindListener bindListener = null;
	private OnMessageAcknowledged acknowledgedListener = null;

	public XmppConnection(Account account, XmppConnectionService service) {
		this.account = account;
		this.mXmppConnectionService = service;
	}

	private void changeStatus(final int nextStatus) {
		if (account.getStatus() != nextStatus) {
			account.setStatus(nextStatus);
			if (statusListener != null) {
				statusListener.onStatusChanged(account);
			}
		}
	}

	private boolean isErrorStatus() {
		return account.getStatus() == Account.STATUS_UNAUTHORIZED || account.getStatus() == Account.STATUS_STREAM_ERROR;
	}

	private synchronized boolean isCurrent(Socket s) {
		return s == this.socket && !disconnectRequested;
	}

	protected void connect() {
		Log.d(TAG, account.getJid() + ": connecting");
		Socket s = new Socket();
		synchronized (this) {
			closeSocket();
			this.socket = s;
			this.disconnectRequested = false;
		}
		lastConnect = SystemClock.elapsedRealtime();
		lastPingSent = lastConnect;
		lastPacketReceived = lastConnect;
		attempt++;
		shouldAuthenticate = true;
		shouldBind = true;
		streamFeatures = null;
		smEnabled = false;
		stanzasReceived = 0;
		stanzasSent = 0;
		synchronized (messageReceipts) {
			messageReceipts.clear();
		}
		try {
			changeStatus(Account.STATUS_CONNECTING);
			String host = in.quasafen.Config.XMPP_HOST != null ? in.quasafen.Config.XMPP_HOST : account.getServer();
			s.connect(new InetSocketAddress(host, PORT), 20000);
			tagReader = new XmlReader();
			tagWriter.setOutputStream(s.getOutputStream());
			tagReader.setInputStream(s.getInputStream());
			sendStartStream();
			Tag nextTag;
			while ((nextTag = tagReader.readTag()) != null) {
				if (nextTag.isStart("stream:stream")) {
					processStream(nextTag);
					break;
				} else if (!nextTag.isText()) {
					throw new IOException("unknown tag on connect: " + nextTag);
				}
			}
			// The stream ended; a refused log-in or a stream error keeps its own status.
			s.close();
			if (isCurrent(s) && !isErrorStatus()) {
				changeStatus(Account.STATUS_OFFLINE);
			}
		} catch (UnknownHostException e) {
			if (isCurrent(s)) {
				changeStatus(Account.STATUS_SERVER_NOT_FOUND);
			}
		} catch (ConnectException e) {
			if (isCurrent(s)) {
				changeStatus(Account.STATUS_SERVER_NOT_FOUND);
			}
		} catch (IOException e) {
			Log.d(TAG, account.getJid() + ": connection ended: " + e.getMessage());
			if (isCurrent(s) && !isErrorStatus()) {
				changeStatus(Account.STATUS_OFFLINE);
			}
		} catch (XmlPullParserException e) {
			Log.d(TAG, account.getJid() + ": stream parse error: " + e.getMessage());
			if (isCurrent(s)) {
				changeStatus(Account.STATUS_OFFLINE);
			}
		} finally {
			try {
				s.close();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	public void run() {
		connect();
	}

	private void processStream(final Tag currentTag) throws XmlPullParserException, IOException {
		Tag nextTag = tagReader.readTag();
		while ((nextTag != null) && (!nextTag.isEnd("stream:stream"))) {
			lastPacketReceived = SystemClock.elapsedRealtime();
			if (nextTag.isText()) {
				// whitespace keep-alives
			} else if (nextTag.isStart("stream:error")) {
				Element error = tagReader.readElement(nextTag);
				Log.d(TAG, account.getJid() + ": stream error " + error);
				changeStatus(Account.STATUS_STREAM_ERROR);
				return;
			} else if (nextTag.isStart("stream:features")) {
				processStreamFeatures(nextTag);
			} else if (nextTag.isStart("success")) {
				tagReader.readElement(nextTag);
				Log.d(TAG, account.getJid() + ": logged in");
				shouldAuthenticate = false;
				tagReader.reset();
				sendStartStream();
				nextTag = tagReader.readTag();
				while (nextTag != null && !nextTag.isStart("stream:stream")) {
					nextTag = tagReader.readTag();
				}
			} else if (nextTag.isStart("failure")) {
				Element failure = tagReader.readElement(nextTag);
				Log.d(TAG, account.getJid() + ": authentication failed " + failure);
				changeStatus(Account.STATUS_UNAUTHORIZED);
				tagWriter.finish();
			} else if (nextTag.isStart("enabled")) {
				tagReader.readElement(nextTag);
				smEnabled = true;
				stanzasReceived = 0;
			} else if (nextTag.isStart("failed")) {
				tagReader.readElement(nextTag);
				smEnabled = false;
			} else if (nextTag.isStart("r")) {
				tagReader.readElement(nextTag);
				Element ack = new Element("a");
				ack.setAttribute("xmlns", NS_SM);
				ack.setAttribute("h", String.valueOf(stanzasReceived));
				tagWriter.writeStanzaAsync(ack);
			} else if (nextTag.isStart("a")) {
				Element ack = tagReader.readElement(nextTag);
				try {
					acknowledgeStanzas(Integer.parseInt(ack.getAttribute("h")));
				} catch (NumberFormatException e) {
					Log.d(TAG, account.getJid() + ": bad ack " + ack);
				}
			} else if (nextTag.isStart("iq")) {
				processIq(nextTag);
			} else if (nextTag.isStart("message")) {
				processMessage(nextTag);
			} else if (nextTag.isStart("presence")) {
				processPresence(nextTag);
			} else if (nextTag.isStart()) {
				tagReader.readElement(nextTag);
			}
			nextTag = tagReader.readTag();
		}
	}

	/**
	 * Every outgoing message counted up to h has reached the server.
	 */
	private void acknowledgeStanzas(int h) {
		synchronized (messageReceipts) {
			Iterator<Map.Entry<Integer, String>> iterator = messageReceipts.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<Integer, String> entry = iterator.next();
				if (entry.getKey() > h) {
					break;
				}
				iterator.remove();
				if (acknowledgedListener != null) {
					acknowledgedListener.onMessageAcknowledged(account, entry.getValue());
				}
			}
		}
	}

	private Element processPacket(Tag currentTag, AbstractStanza packet) throws XmlPullParserException, IOException {
		Element element = tagReader.readElement(currentTag);
		packet.setAttributes(element.getAttributes());
		packet.setChildren(element.getChildren());
		if (smEnabled) {
			stanzasReceived++;
		}
		return packet;
	}

	private void processIq(Tag currentTag) throws XmlPullParserException, IOException {
		IqPacket packet = (IqPacket) processPacket(currentTag, new IqPacket());
		OnIqPacketReceived callback = null;
		if ((packet.getType() == IqPacket.TYPE_RESULT || packet.getType() == IqPacket.TYPE_ERROR)
				&& packet.getId() != null) {
			callback = packetCallbacks.remove(packet.getId());
		}
		if (callback != null) {
			callback.onIqPacketReceived(account, packet);
		} else if (unregisteredIqListener != null) {
			unregisteredIqListener.onIqPacketReceived(account, packet);
		}
	}

	private void processMessage(Tag currentTag) throws XmlPullParserException, IOException {
		MessagePacket packet = (MessagePacket) processPacket(currentTag, new MessagePacket());
		if (messageListener != null) {
			messageListener.onMessagePacketReceived(account, packet);
		}
	}

	private void processPresence(Tag currentTag) throws XmlPullParserException, IOException {
		PresencePacket packet = (PresencePacket) processPacket(currentTag, new PresencePacket());
		if (presenceListener != null) {
			presenceListener.onPresencePacketReceived(account, packet);
		}
	}

	private void processStreamFeatures(Tag currentTag) throws XmlPullParserException, IOException {
		this.streamFeatures = tagReader.readElement(currentTag);
		if (shouldAuthenticate) {
			Element mechanisms = streamFeatures.findChild("mechanisms");
			boolean plain = false;
			if (mechanisms != null) {
				for (Element mechanism : mechanisms.getChildren()) {
					if ("PLAIN".equals(mechanism.getContent())) {
						plain = true;
					}
				}
			}
			if (!plain) {
				Log.d(TAG, account.getJid() + ": no PLAIN mechanism offered");
				changeStatus(Account.STATUS_UNAUTHORIZED);
				tagWriter.finish();
				return;
			}
			sendSaslAuthPlain();
		} else if (streamFeatures.hasChild("bind") && shouldBind) {
			sendBindRequest();
		}
	}

	private void sendSaslAuthPlain() throws IOException {
		String credentials = "\u0000" + account.getUsername() + "\u0000" + account.getPassword();
		Element auth = new Element("auth");
		auth.setAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-sasl");
		auth.setAttribute("mechanism", "PLAIN");
		auth.setContent(Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
		tagWriter.writeElementDirect(auth);
	}

	private void sendBindRequest() {
		shouldBind = false;
		IqPacket iq = new IqPacket(IqPacket.TYPE_SET);
		iq.addChild("bind", "urn:ietf:params:xml:ns:xmpp-bind").addChild("resource")
				.setContent(account.getResource());
		sendIqPacket(iq, new OnIqPacketReceived() {
			@Override
			public void onIqPacketReceived(Account account, IqPacket packet) {
				Element bind = packet.findChild("bind");
				if (packet.getType() != IqPacket.TYPE_RESULT || bind == null) {
					Log.d(TAG, account.getJid() + ": binding failed " + packet);
					disconnect(true);
					return;
				}
				String jid = bind.findChildContent("jid");
				if (jid != null && jid.contains("/")) {
					account.setResource(jid.split("/", 2)[1]);
				}
				if (streamFeatures.hasChild("sm", NS_SM)) {
					Element enable = new Element("enable");
					enable.setAttribute("xmlns", NS_SM);
					tagWriter.writeStanzaAsync(enable);
					stanzasSent = 0;
				}
				Element session = streamFeatures.findChild("session");
				if (session != null && !session.hasChild("optional")) {
					IqPacket startSession = new IqPacket(IqPacket.TYPE_SET);
					startSession.addChild("session", "urn:ietf:params:xml:ns:xmpp-session");
					sendIqPacket(startSession, new OnIqPacketReceived() {
						@Override
						public void onIqPacketReceived(Account account, IqPacket packet) {
							if (packet.getType() == IqPacket.TYPE_RESULT) {
								sessionStarted();
							} else {
								disconnect(true);
							}
						}
					});
				} else {
					sessionStarted();
				}
			}
		});
	}

	private void sessionStarted() {
		Log.d(TAG, account.getJid() + ": online as " + account.getFullJid());
		attempt = 0;
		if (bindListener != null) {
			bindListener.onBind(account);
		}
		changeStatus(Account.STATUS_ONLINE);
	}

	private void sendStartStream() throws IOException {
		Tag stream = Tag.start("stream:stream");
		stream.setAttribute("to", account.getServer());
		stream.setAttribute("version", "1.0");
		stream.setAttribute("xml:lang", "en");
		stream.setAttribute("xmlns", "jabber:client");
		stream.setAttribute("xmlns:stream", "http://etherx.jabber.org/streams");
		tagWriter.beginDocument();
		tagWriter.writeTag(stream);
	}

	private String nextRandomId() {
		return new BigInteger(50, mXmppConnectionService.getRNG()).toString(32);
	}

	public void sendIqPacket(IqPacket packet, OnIqPacketReceived callback) {
		if (packet.getId() == null) {
			packet.setId(nextRandomId());
		}
		if (callback != null) {
			packetCallbacks.put(packet.getId(), callback);
		}
		sendPacket(packet);
	}

	public void sendMessagePacket(MessagePacket packet) {
		if (packet.getId() == null) {
			packet.setId(nextRandomId());
		}
		sendPacket(packet);
	}

	public void sendPresencePacket(PresencePacket packet) {
		sendPacket(packet);
	}

	private synchronized void sendPacket(final AbstractStanza packet) {
		if (smEnabled) {
			stanzasSent++;
			if (packet instanceof MessagePacket) {
				synchronized (messageReceipts) {
					messageReceipts.put(stanzasSent, packet.getId());
				}
			}
		}
		tagWriter.writeStanzaAsync(packet);
		if (smEnabled && packet instanceof MessagePacket) {
			Element request = new Element("r");
			request.setAttribute("xmlns", NS_SM);
			tagWriter.writeStanzaAsync(request);
		}
	}

	/**
	 * An ack request when stream management is on, else an XEP-0199 ping to the server.
	 */
	public void sendPing() {
		if (smEnabled) {
			Element request = new Element("r");
			request.setAttribute("xmlns", NS_SM);
			tagWriter.writeStanzaAsync(request);
		} else {
			IqPacket iq = new IqPacket(IqPacket.TYPE_GET);
			iq.setTo(account.getServer());
			iq.addChild("ping", "urn:xmpp:ping");
			sendIqPacket(iq, null);
		}
		lastPingSent = SystemClock.elapsedRealtime();
	}

	public void sendActive() {
		Element active = new Element("active");
		active.setAttribute("xmlns", NS_CSI);
		tagWriter.writeStanzaAsync(active);
	}

	public void sendInactive() {
		Element inactive = new Element("inactive");
		inactive.setAttribute("xmlns", NS_CSI);
		tagWriter.writeStanzaAsync(inactive);
	}

	public void setOnMessagePacketReceivedListener(OnMessagePacketReceived listener) {
		this.messageListener = listener;
	}

	public void setOnUnregisteredIqPacketReceivedListener(OnIqPacketReceived listener) {
		this.unregisteredIqListener = listener;
	}

	public void setOnPresencePacketReceivedListener(OnPresencePacketReceived listener) {
		this.presenceListener = listener;
	}

	public void setOnStatusChangedListener(OnStatusChanged listener) {
		this.statusListener = listener;
	}

	public void setOnBindListener(OnBindListener listener) {
		this.bindListener = listener;
	}

	public void setOnMessageAcknowledgeListener(OnMessageAcknowledged listener) {
		this.acknowledgedListener = listener;
	}

	private synchronized void closeSocket() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Ends the session: with force the socket is closed at once, otherwise the stream is closed
	 * after what is queued and the socket a moment later. The account goes to -1 without a
	 * status notice, so no reconnect is scheduled by it.
	 */
	public void disconnect(boolean force) {
		Log.d(TAG, account.getJid() + ": disconnecting");
		synchronized (this) {
			disconnectRequested = true;
		}
		packetCallbacks.clear();
		account.setStatus(Account.STATUS_OFFLINE);
		if (force) {
			tagWriter.forceClose();
			closeSocket();
		} else {
			tagWriter.finish();
			final Socket s;
			synchronized (this) {
				s = this.socket;
			}
			Thread closer = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(2000);
						if (s != null) {
							s.close();
						}
					} catch (Exception ignored) {
					}
				}
			});
			closer.setDaemon(true);
			closer.start();
		}
	}

	/**
	 * Seconds until the next connection attempt is due: the back-off (25 s growing by half
	 * with each failed attempt, at most 300 s) minus the time since the last attempt.
	 */
	public int getTimeToNextAttempt() {
		int interval = (int) Math.min(300, 25 * Math.pow(1.5, attempt));
		int secondsSinceLast = (int) ((SystemClock.elapsedRealtime() - this.lastConnect) / 1000);
		return interval - secondsSinceLast;
	}

	public int getAttempt() {
		return this.attempt;
	}

	public long getLastConnect() {
		return this.lastConnect;
	}

	public long getLastPingSent() {
		return this.lastPingSent;
	}

	public long getLastPacketReceived() {
		return this.lastPacketReceived;
	}

	public Features getFeatures() {
		return this.features;
	}

	public class Features {
		final XmppConnection connection;

		public Features(XmppConnection connection) {
			this.connection = connection;
		}

		public boolean csi() {
			return connection.streamFeatures != null && connection.streamFeatures.hasChild("csi", NS_CSI);
		}
	}
}
