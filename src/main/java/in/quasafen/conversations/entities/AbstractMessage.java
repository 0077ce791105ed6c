package in.quasafen.conversations.entities;

/**
 * Parent of the message rows (Messages and SoulmateMtfMessages).
 */
public abstract class AbstractMessage {

	/**
	 * The text shown for the message.
	 */
	public abstract String getMessageData();
}
