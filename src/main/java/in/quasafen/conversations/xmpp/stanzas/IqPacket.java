package in.quasafen.conversations.xmpp.stanzas;

import in.quasafen.conversations.xml.Element;

/**
 * An iq stanza. Types: 0 set, 1 result, 2 get, 3 error, 1000 invalid (an unknown type attribute).
 */
public class IqPacket extends AbstractStanza {

	public static final int TYPE_SET = 0;
	public static final int TYPE_RESULT = 1;
	public static final int TYPE_GET = 2;
	public static final int TYPE_ERROR = 3;
	public static final int TYPE_INVALID = 1000;

	public IqPacket(final int type) {
		super("iq");
		switch (type) {
			case TYPE_SET:
				this.setAttribute("type", "set");
				break;
			case TYPE_GET:
				this.setAttribute("type", "get");
				break;
			case TYPE_RESULT:
				this.setAttribute("type", "result");
				break;
			case TYPE_ERROR:
				this.setAttribute("type", "error");
				break;
			default:
				break;
		}
	}

	public IqPacket() {
		super("iq");
	}

	/**
	 * The query child with this namespace, added if missing.
	 */
	public Element query(final String xmlns) {
		Element query = findChild("query", xmlns);
		if (query == null) {
			query = addChild("query", xmlns);
		}
		return query;
	}

	public int getType() {
		final String type = getAttribute("type");
		if (type == null) {
			return TYPE_INVALID;
		} else if (type.equals("error")) {
			return TYPE_ERROR;
		} else if (type.equals("result")) {
			return TYPE_RESULT;
		} else if (type.equals("set")) {
			return TYPE_SET;
		} else if (type.equals("get")) {
			return TYPE_GET;
		}
		return TYPE_INVALID;
	}

	/**
	 * An empty result (or error, for 3) addressed back to the sender with the same id.
	 */
	public IqPacket generateResponse(final int type) {
		final IqPacket packet = new IqPacket(type);
		packet.setTo(this.getFrom());
		packet.setId(this.getId());
		return packet;
	}
}
