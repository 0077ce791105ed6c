/*
 * A mutable XML element tree that writes itself out as XML with toString. Text content and
 * children exclude each other: adding a child clears the content, and setContent clears the
 * children. As a result the output holds either escaped text or nested elements, never both.
 */
package in.quasafen.conversations.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One XML element: a name, its attributes (xmlns included), text content and child elements.
 * toString gives the element as XML.
 */
public class Element {
	protected String name;
	protected Map<String, String> attributes = new LinkedHashMap<String, String>();
	protected String content;
	protected List<Element> children = new ArrayList<Element>();

	public Element(String name) {
		this.name = name;
	}

	public Element addChild(Element child) {
		this.content = null;
		children.add(child);
		return child;
	}

	public Element addChild(String name) {
		this.content = null;
		Element child = new Element(name);
		children.add(child);
		return child;
	}

	public Element addChild(String name, String xmlns) {
		this.content = null;
		Element child = new Element(name);
		child.setAttribute("xmlns", xmlns);
		children.add(child);
		return child;
	}

	public Element setContent(String content) {
		this.content = content;
		this.children.clear();
		return this;
	}

	public Element findChild(String name) {
		for (Element child : this.children) {
			// The first child of that name wins; later children with the same name are reached
			// only through getChildren.
			if (child.getName().equals(name)) {
				return child;
			}
		}
		return null;
	}

	public Element findChild(String name, String xmlns) {
		for (Element child : this.children) {
			// xmlns must not be null; a child with no xmlns attribute never matches.
			if (child.getName().equals(name)
					&& xmlns.equals(child.getAttribute("xmlns"))) {
				return child;
			}
		}
		return null;
	}

	public String findChildContent(String name) {
		Element element = findChild(name);
		return element == null ? null : element.getContent();
	}

	public boolean hasChild(String name) {
		return findChild(name) != null;
	}

	public boolean hasChild(String name, String xmlns) {
		return findChild(name, xmlns) != null;
	}

	public List<Element> getChildren() {
		return this.children;
	}

	public Element setChildren(List<Element> children) {
		this.children = children;
		return this;
	}

	public String getContent() {
		return content;
	}

	/**
	 * A null value removes the attribute.
	 */
	public Element setAttribute(String name, String value) {
		// A null name leaves the map unchanged.
		if (name != null && value != null) {
			this.attributes.put(name, value);
		} else if (name != null) {
			this.attributes.remove(name);
		}
		return this;
	}

	public Element setAttributes(Map<String, String> attributes) {
		this.attributes = attributes;
		return this;
	}

	public String getAttribute(String name) {
		return this.attributes.get(name);
	}

	public Map<String, String> getAttributes() {
		return this.attributes;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append('<').append(name);
		// The LinkedHashMap keeps insertion order, so attributes are written in the order they
		// were set.
		for (Map.Entry<String, String> entry : attributes.entrySet()) {
			builder.append(' ').append(entry.getKey()).append("=\"")
					.append(encode(entry.getValue())).append('"');
		}
		// With neither text nor children the element is written as a self-closing tag, e.g.
		// "<ping/>".
		if (content == null && children.isEmpty()) {
			builder.append("/>");
		} else {
			builder.append('>');
			if (content != null) {
				builder.append(encode(content));
			} else {
				for (Element child : children) {
					builder.append(child.toString());
				}
			}
			builder.append("</").append(name).append('>');
		}
		return builder.toString();
	}

	public static String encode(String text) {
		// "&" is replaced first; if it were replaced later, the "&lt;" just produced would become
		// "&amp;lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
}
