package in.quasafen.conversations.xml;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads the incoming XMPP stream tag by tag with Android's XmlPullParser. Namespaces are not
 * processed, so xmlns declarations stay ordinary attributes and prefixed names keep their prefix
 * ("stream:features").
 */
public class XmlReader {
	private final XmlPullParser parser;
	private InputStream is;

	public XmlReader() {
		this.parser = Xml.newPullParser();
		try {
			this.parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		} catch (XmlPullParserException e) {
			throw new IllegalStateException(e);
		}
	}

	public void setInputStream(InputStream inputStream) throws IOException {
		if (inputStream == null) {
			throw new IOException("no input stream");
		}
		this.is = inputStream;
		reset();
	}

	/**
	 * Starts a fresh document on the same stream (after SASL success the server opens a new
	 * stream).
	 */
	public void reset() throws IOException {
		try {
			parser.setInput(new InputStreamReader(this.is, "UTF-8"));
		} catch (XmlPullParserException e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * The next start or end tag; text between tags is returned as a text tag. Null at the end of
	 * the document.
	 */
	public Tag readTag() throws XmlPullParserException, IOException {
		while (true) {
			int event = parser.next();
			if (event == XmlPullParser.START_TAG) {
				Tag tag = Tag.start(parser.getName());
				for (int i = 0; i < parser.getAttributeCount(); i++) {
					tag.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
				}
				return tag;
			} else if (event == XmlPullParser.END_TAG) {
				return Tag.end(parser.getName());
			} else if (event == XmlPullParser.TEXT) {
				return Tag.text(parser.getText());
			} else if (event == XmlPullParser.END_DOCUMENT) {
				return null;
			}
		}
	}

	/**
	 * Reads the rest of the element whose start tag was just read, children and text included.
	 */
	public Element readElement(Tag currentTag) throws XmlPullParserException, IOException {
		Element element = new Element(currentTag.getName());
		element.getAttributes().putAll(currentTag.getAttributes());
		StringBuilder text = null;
		Tag nextTag = this.readTag();
		while (nextTag != null && !nextTag.isEnd(element.getName())) {
			if (nextTag.isText()) {
				if (text == null) {
					text = new StringBuilder();
				}
				text.append(nextTag.getName());
			} else if (nextTag.isStart()) {
				element.addChild(this.readElement(nextTag));
			}
			nextTag = this.readTag();
		}
		if (nextTag == null) {
			throw new IOException("interrupted mid tag");
		}
		if (text != null && element.getChildren().isEmpty()) {
			element.setContent(text.toString());
		}
		return element;
	}
}
