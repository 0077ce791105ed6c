package in.quasafen.conversations;

import android.graphics.Bitmap;

/**
 * Settings of the XMPP layer and the image download address of the backend.
 */
public final class Config {

	/**
	 * Format of published avatars and of stored profile images (the app's image files are .jpg).
	 */
	public static final Bitmap.CompressFormat AVATAR_FORMAT = Bitmap.CompressFormat.JPEG;

	/**
	 * Edge in pixels of a published avatar.
	 */
	public static final int AVATAR_SIZE = 192;

	private Config() {
	}

	public static final class MediaDownload {

		private MediaDownload() {
		}

		/**
		 * The backend address of a profile image, by the avatar file name.
		 */
		public static String returnProfileImageUrl(String avatarName) {
			return in.quasafen.Config.SERVICE_URL + "/user/profileimage/" + avatarName;
		}
	}
}
