package in.quasafen.conversations.xmpp.pep;

import in.quasafen.conversations.xml.Element;

/**
 * A PEP avatar (XEP-0084): sha1 of the image bytes (also the item id and the file name), size,
 * type and dimensions from the metadata; image is the base64 data.
 */
public class Avatar {

	public String type;
	public String sha1sum;
	public String image;
	public int height;
	public int width;
	public long size;
	public String owner;

	public String getFilename() {
		return sha1sum;
	}

	/**
	 * Reads the info of the first metadata item; null when there is none (no avatar, or an
	 * avatar that was switched off with empty metadata).
	 */
	public static Avatar parseMetadata(Element items) {
		Element item = items.findChild("item");
		if (item == null) {
			return null;
		}
		Element metadata = item.findChild("metadata");
		if (metadata == null) {
			return null;
		}
		String primaryId = item.getAttribute("id");
		if (primaryId == null) {
			return null;
		}
		for (Element child : metadata.getChildren()) {
			if (child.getName().equals("info") && primaryId.equals(child.getAttribute("id"))) {
				Avatar avatar = new Avatar();
				String height = child.getAttribute("height");
				String width = child.getAttribute("width");
				String size = child.getAttribute("bytes");
				try {
					if (height != null) {
						avatar.height = Integer.parseInt(height);
					}
					if (width != null) {
						avatar.width = Integer.parseInt(width);
					}
					if (size != null) {
						avatar.size = Long.parseLong(size);
					}
				} catch (NumberFormatException e) {
					return null;
				}
				avatar.type = child.getAttribute("type");
				avatar.sha1sum = primaryId;
				return avatar;
			}
		}
		return null;
	}
}
