package in.quasafen.conversations.xmpp;

/**
 * Common parent of the stanza listeners.
 */
public interface PacketReceived {

}
