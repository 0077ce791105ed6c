/*
 * Token type for the stream reader, where the type code says whether name holds a tag name or, for
 * TEXT, the text itself. toString writes start tags with their attributes in single quotes, end
 * tags as "</name>", and text escaped with Element.encode.
 */
package in.quasafen.conversations.xml;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One token of the incoming stream: a start tag (with its attributes), an end tag, or
 * text (START and END with name null are not used).
 */
public class Tag {
	public static final int START = 0;
	public static final int END = 1;
	public static final int TEXT = 2;

	protected final int type;
	protected final String name;
	protected final Map<String, String> attributes = new LinkedHashMap<String, String>();

	protected Tag(int type, String name) {
		this.type = type;
		this.name = name;
	}

	public static Tag start(String name) {
		return new Tag(START, name);
	}

	public static Tag end(String name) {
		return new Tag(END, name);
	}

	public static Tag text(String text) {
		return new Tag(TEXT, text);
	}

	public String getName() {
		return name;
	}

	public Tag setAttribute(String attrName, String attrValue) {
		this.attributes.put(attrName, attrValue);
		return this;
	}

	public Map<String, String> getAttributes() {
		return this.attributes;
	}

	public boolean isStart(String needle) {
		// needle must not be null; a text token matches neither isStart nor isEnd, even when its
		// text equals needle.
		return type == START && needle.equals(name);
	}

	public boolean isEnd(String needle) {
		return type == END && needle.equals(name);
	}

	public boolean isStart() {
		return type == START;
	}

	public boolean isText() {
		return type == TEXT;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Text tokens return early, so the StringBuilder is not used for them.
		if (type == TEXT) {
			return Element.encode(name);
		}
		builder.append('<');
		if (type == END) {
			builder.append('/');
		}
		builder.append(name);
		if (type == START) {
			// Only start tags carry attributes into the output; an end tag's map is never written.
			for (Map.Entry<String, String> entry : attributes.entrySet()) {
				builder.append(' ').append(entry.getKey()).append("='")
						.append(Element.encode(entry.getValue())).append('\'');
			}
		}
		builder.append('>');
		return builder.toString();
	}
}
