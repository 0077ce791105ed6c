package in.quasafen.conversations.entities;

import in.quasafen.conversations.xml.Element;

/**
 * A conference bookmark (XEP-0048), kept in private XML storage.
 */
public class Bookmark {
	private final String jid;
	private boolean autojoin = false;
	private String name;
	private String nick;

	public Bookmark(String conferenceJid) {
		this.jid = conferenceJid;
	}

	/**
	 * Reads a conference element of a stored storage:bookmarks list.
	 */
	public static Bookmark parse(Element element) {
		Bookmark bookmark = new Bookmark(element.getAttribute("jid"));
		String autojoin = element.getAttribute("autojoin");
		bookmark.autojoin = "true".equals(autojoin) || "1".equals(autojoin);
		bookmark.name = element.getAttribute("name");
		bookmark.nick = element.findChildContent("nick");
		return bookmark;
	}

	public String getJid() {
		return jid;
	}

	public void setAutojoin(boolean autojoin) {
		this.autojoin = autojoin;
	}

	public boolean autojoin() {
		return autojoin;
	}

	public Element toElement() {
		Element element = new Element("conference");
		element.setAttribute("jid", jid);
		element.setAttribute("autojoin", autojoin ? "true" : "false");
		element.setAttribute("name", name);
		if (nick != null) {
			element.addChild("nick").setContent(nick);
		}
		return element;
	}
}
