/*
 * Contract for sortable list entries exposing a display name, a sized image and a jid.
 */
package in.quasafen.conversations.entities;

import android.content.Context;
import android.graphics.Bitmap;

public interface ListItem extends Comparable<ListItem> {

	String getDisplayName();
	Bitmap getImage(int size, Context context);
	String getJid();
}
