package in.quasafen.conversations.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

/**
 * Placeholder pictures drawn from a name.
 */
public class UIHelper {

	private static final int[] COLORS = { 0xFFe91e63, 0xFF9c27b0, 0xFF673ab7, 0xFF3f51b5,
			0xFF5677fc, 0xFF03a9f4, 0xFF00bcd4, 0xFF009688, 0xFFff5722, 0xFF795548, 0xFF607d8b };

	/**
	 * A square of the given size in a colour picked from the name, with the name's first
	 * letter in the middle ("?" for an empty name). The boolean asks for a colour that stays the
	 * same for every name (grey).
	 */
	public static Bitmap getContactPicture(String name, int size, Context context, boolean neutral) {
		if (name == null || name.length() == 0) {
			name = "?";
		}
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		int color = neutral ? 0xFF9e9e9e : COLORS[(name.hashCode() & 0x7fffffff) % COLORS.length];
		canvas.drawColor(color);

		String letter = name.substring(0, 1).toUpperCase();
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		paint.setTextSize((float) (size * 0.6));
		Rect bounds = new Rect();
		paint.getTextBounds(letter, 0, 1, bounds);
		float width = paint.measureText(letter);
		canvas.drawText(letter, (size - width) / 2, (size + bounds.height()) / 2, paint);
		return bitmap;
	}
}
