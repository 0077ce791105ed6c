package in.quasafen.conversations.xmpp.stanzas;

import in.quasafen.conversations.xml.Element;

/**
 * Common part of iq, message and presence: the to, from and id attributes.
 */
public class AbstractStanza extends Element {

	protected AbstractStanza(String name) {
		super(name);
	}

	public String getTo() {
		return getAttribute("to");
	}

	public String getFrom() {
		return getAttribute("from");
	}

	public String getId() {
		return this.getAttribute("id");
	}

	public void setTo(String to) {
		setAttribute("to", to);
	}

	public void setId(String id) {
		setAttribute("id", id);
	}
}
