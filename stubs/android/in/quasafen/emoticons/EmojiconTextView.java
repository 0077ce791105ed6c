/*
 * Stand-in for the EmojiconTextView of the emoji library the app names as
 * in.quasafen.emoticons.EmojiconTextView (a library no registry serves): a plain TextView that shows
 * its text, emoji as the system draws them.
 */
package in.quasafen.emoticons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class EmojiconTextView extends TextView {

    public EmojiconTextView(Context context) {
        super(context);
    }

    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
