package in.quasafen.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import in.quasafen.R;
import in.quasafen.provider.QuasafenContract;

/**
 * View helpers shared by the lists and cards.
 */
public class UIUtils {

    /** Border colours of the user's own picture in the drawer, by account status. */
    private static final int ACCOUNT_ONLINE_BORDER_COLOR = Color.parseColor("#4CAF50");
    private static final int ACCOUNT_OFFLINE_BORDER_COLOR = Color.parseColor("#9E9E9E");

    private UIUtils() {
    }

    public static long getCurrentTime(final Context context) {
        return System.currentTimeMillis();
    }

    /** The colour resource of a contact's picture border: is_online 1 means online. */
    public static int getOnlineStatusBorderColor(int isOnline) {
        return isOnline == 1 ? R.color.online_status_border : R.color.offline_status_border;
    }

    /** The border colour itself (not a resource) for the account status; 1 means online. */
    public static int getOnlineAccountStatusBorderColor(int accountStatus) {
        return accountStatus == 1 ? ACCOUNT_ONLINE_BORDER_COLOR : ACCOUNT_OFFLINE_BORDER_COLOR;
    }

    /**
     * The provider writes "#" for a contact missing from the phone book, giving "#(name)"; the "#"
     * is dropped, so such a contact shows as "(name)".
     */
    public static String removeHashFromDisplayName(String displayName) {
        if (displayName == null || !displayName.startsWith("#")) {
            return displayName;
        }
        return displayName.substring(1);
    }

    /**
     * Shows the empty-list message with its picture, title and text, or hides it. The resources
     * are only read when it is shown.
     */
    public static void setNoMessageViewVisibility(View noMessageView, boolean show, int drawableResId,
            int titleResId, int textResId) {
        if (noMessageView == null) {
            return;
        }
        if (show) {
            ((ImageView) noMessageView.findViewById(R.id.no_content_message_image)).setImageResource(drawableResId);
            ((TextView) noMessageView.findViewById(R.id.no_content_message_title)).setText(titleResId);
            ((TextView) noMessageView.findViewById(R.id.no_content_message_text)).setText(textResId);
            noMessageView.setVisibility(View.VISIBLE);
        } else {
            noMessageView.setVisibility(View.GONE);
        }
    }

    /** A message's preview: its text, or the kind of media it carries. */
    public static String getMessageContent(int quasafenType, String messageData) {
        switch (quasafenType) {
            case QuasafenContract.MessageQuasafenType.TYPE_IMAGE:
                return "Image";
            case QuasafenContract.MessageQuasafenType.TYPE_AUDIO:
                return "Audio";
            case QuasafenContract.MessageQuasafenType.TYPE_VIDEO:
                return "Video";
            case QuasafenContract.MessageQuasafenType.TYPE_VOICE_CHAT:
                return "Voice message";
            case QuasafenContract.MessageQuasafenType.TYPE_FILE:
                return "File";
            default:
                return messageData;
        }
    }

    /**
     * The mark of a sent message: delivered (7) or read (8); other states, and any message in a
     * group chat, have none (0 clears the image).
     */
    public static int getDeliveryImageResource(int status, boolean isGroupChat) {
        if (isGroupChat) {
            return 0;
        }
        switch (status) {
            case QuasafenContract.MessageStatusType.STATUS_SEND_RECEIVED:
                return R.drawable.delivered_grey;
            case QuasafenContract.MessageStatusType.STATUS_SEND_DISPLAYED:
                return R.drawable.read_grey;
            default:
                return 0;
        }
    }
}
