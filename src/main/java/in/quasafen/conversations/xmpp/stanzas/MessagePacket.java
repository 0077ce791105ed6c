/*
 * Builds and reads message stanzas, mapping the type attribute to the int constants and back, with
 * the text in a body child.
 */
package in.quasafen.conversations.xmpp.stanzas;

/**
 * A message stanza. Types: 0 chat, 1 groupchat, 2 error, 3 normal, 4 headline, -1 unknown.
 */
public class MessagePacket extends AbstractStanza {
	public static final int TYPE_CHAT = 0;
	public static final int TYPE_GROUPCHAT = 1;
	public static final int TYPE_ERROR = 2;
	public static final int TYPE_NORMAL = 3;
	public static final int TYPE_HEADLINE = 4;
	public static final int TYPE_UNKNOWN = -1;

	public MessagePacket() {
		super("message");
	}

	public String getBody() {
		return findChildContent("body");
	}

	public void setBody(String text) {
		this.addChild("body").setContent(text);
	}

	public void setType(int type) {
		switch (type) {
			case TYPE_CHAT:
				this.setAttribute("type", "chat");
				break;
			case TYPE_GROUPCHAT:
				this.setAttribute("type", "groupchat");
				break;
			case TYPE_HEADLINE:
				this.setAttribute("type", "headline");
				break;
			case TYPE_ERROR:
				this.setAttribute("type", "error");
				break;
			// Normal, unknown and any other number all write "normal", so setType(-1) followed by
			// getType() gives 3, not -1.
			default:
				this.setAttribute("type", "normal");
				break;
		}
	}

	public int getType() {
		String type = getAttribute("type");
		// A missing type attribute reads the same as an explicit "normal". Any unlisted value,
		// such as "foo", falls through to -1.
		if (type == null || type.equals("normal")) {
			return TYPE_NORMAL;
		} else if (type.equals("chat")) {
			return TYPE_CHAT;
		} else if (type.equals("groupchat")) {
			return TYPE_GROUPCHAT;
		} else if (type.equals("error")) {
			return TYPE_ERROR;
		} else if (type.equals("headline")) {
			return TYPE_HEADLINE;
		}
		return TYPE_UNKNOWN;
	}
}
