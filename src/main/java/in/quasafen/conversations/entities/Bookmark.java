/*
 * Holds one conference jid and its autojoin flag, and turns them into the conference element that
 * goes into the stored bookmark list.
 */
package in.quasafen.conversations.entities;

import in.quasafen.conversations.xml.Element;

/**
 * A conference bookmark (XEP-0048), kept in private XML storage.
 */
public class Bookmark {
	private final String jid;
	private boolean autojoin = false;

	public Bookmark(String conferenceJid) {
		this.jid = conferenceJid;
	}

	public void setAutojoin(boolean autojoin) {
		this.autojoin = autojoin;
	}

	public Element toElement() {
		Element element = new Element("conference");
		element.setAttribute("jid", jid);
		// The flag is always written out as the literal text true or false, never left off.
		element.setAttribute("autojoin", autojoin ? "true" : "false");
		return element;
	}
}
