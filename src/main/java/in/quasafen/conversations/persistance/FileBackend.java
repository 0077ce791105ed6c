/*
 * Keeps avatar images as files named by the SHA-1 of their bytes under the app's files directory,
 * and turns picked or stored images into square bitmaps. getPepAvatar reads a uri, turns the image
 * upright with getRotation and rotate, crops it with cropCenterSquare, then hashes and
 * Base64-encodes the encoded bytes. save checks received data against its sha1 before writing it,
 * and getAvatar reads such a file back and crops it to the size asked for.
 */
package in.quasafen.conversations.persistance;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import in.quasafen.conversations.Config;
import in.quasafen.conversations.xmpp.pep.Avatar;

/**
 * Avatar files (app files dir, "avatars/<sha1>") and the image helpers around them.
 */
public class FileBackend {

	private final Context mContext;

	public FileBackend(Context context) {
		this.mContext = context;
	}

	public static String getAvatarPath(Context context, String avatar) {
		return context.getFilesDir().getAbsolutePath() + "/avatars/" + avatar;
	}

	/**
	 * Reads the picked image, crops it to a centred square of Config.AVATAR_SIZE and encodes it
	 * in the given format; null if it cannot be read.
	 */
	public Avatar getPepAvatar(Uri image, Bitmap.CompressFormat format) {
		try {
			Bitmap bm = cropCenterSquare(image, Config.AVATAR_SIZE);
			if (bm == null) {
				return null;
			}
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			// Quality 100 is the highest for lossy formats, and PNG ignores the value; compress
			// returns false when it could not write the image.
			if (!bm.compress(format, 100, outputStream)) {
				return null;
			}
			byte[] bytes = outputStream.toByteArray();
			Avatar avatar = new Avatar();
			// The hash covers the encoded bytes, not the bitmap, so the same picture in another
			// format gets another sha1.
			avatar.sha1sum = sha1(bytes);
			avatar.image = Base64.encodeToString(bytes, Base64.NO_WRAP);
			avatar.size = bytes.length;
			avatar.width = bm.getWidth();
			avatar.height = bm.getHeight();
			return avatar;
		} catch (IOException e) {
			return null;
		}
	}

	public boolean isAvatarCached(Avatar avatar) {
		return new File(getAvatarPath(mContext, avatar.getFilename())).exists();
	}

	/**
	 * Writes the decoded image to its file, unless the data does not match its sha1.
	 */
	public boolean save(Avatar avatar) {
		// A file under the avatar's name counts as already saved, so its data is neither decoded
		// nor checked again.
		if (isAvatarCached(avatar)) {
			return true;
		}
		byte[] bytes;
		try {
			bytes = Base64.decode(avatar.image, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			return false;
		}
		// sha1 yields lowercase hex, so the received sum is compared without regard to case; a
		// missing sum rejects the avatar.
		if (avatar.sha1sum == null || !avatar.sha1sum.equalsIgnoreCase(sha1(bytes))) {
			return false;
		}
		File file = new File(getAvatarPath(mContext, avatar.getFilename()));
		file.getParentFile().mkdirs();
		// Writing to a ".tmp" sibling and then renaming it means a write cut off midway never
		// leaves a file under the final name, which isAvatarCached would count as present.
		File tmp = new File(file.getAbsolutePath() + ".tmp");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(tmp);
			out.write(bytes);
			out.close();
			// Cleared after a successful close so the finally block does not close the stream a
			// second time.
			out = null;
			return tmp.renameTo(file);
		} catch (IOException e) {
			tmp.delete();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	/**
	 * The stored avatar of this name, cropped to a square of the given size; null if none.
	 */
	public static Bitmap getAvatar(String avatar, int size, Context context) {
		if (avatar == null) {
			return null;
		}
		File file = new File(getAvatarPath(context, avatar));
		if (!file.exists()) {
			return null;
		}
		Bitmap input = BitmapFactory.decodeFile(file.getAbsolutePath());
		if (input == null) {
			return null;
		}
		return cropCenterSquare(input, size);
	}

	private Bitmap cropCenterSquare(Uri image, int size) throws IOException {
		InputStream is = mContext.getContentResolver().openInputStream(image);
		if (is == null) {
			return null;
		}
		Bitmap input;
		try {
			input = BitmapFactory.decodeStream(is);
		} finally {
			is.close();
		}
		if (input == null) {
			return null;
		}
		int rotation = getRotation(image, mContext);
		// A zero rotation skips the extra bitmap copy that rotate makes.
		if (rotation > 0) {
			input = rotate(input, rotation);
		}
		return cropCenterSquare(input, size);
	}

	private static Bitmap cropCenterSquare(Bitmap input, int size) {
		int w = input.getWidth();
		int h = input.getHeight();
		// The larger of the two ratios makes the scaled image cover the square on both axes, with
		// the overflow split evenly between the two sides. Example: 400x200 into 100 gives scale
		// max(0.5, 0.25) = 0.5, so a 200x100 image is drawn at left -50, top 0, and the canvas
		// keeps its middle 100 columns.
		float scale = Math.max((float) size / h, (float) size / w);
		float outWidth = scale * w;
		float outHeight = scale * h;
		float left = (size - outWidth) / 2;
		float top = (size - outHeight) / 2;
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		android.graphics.Canvas canvas = new android.graphics.Canvas(output);
		android.graphics.RectF target = new android.graphics.RectF(left, top, left + outWidth, top + outHeight);
		canvas.drawBitmap(input, null, target, null);
		return output;
	}

	/**
	 * Clockwise rotation in degrees that the image needs: from the media store's orientation
	 * column for content uris, from the EXIF orientation for files; 0 if unknown.
	 */
	public static int getRotation(Uri image, Context context) {
		// A "file" uri carries a path that ExifInterface can open; any other uri goes to the
		// content resolver query below.
		if ("file".equals(image.getScheme())) {
			try {
				ExifInterface exif = new ExifInterface(image.getPath());
				switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						return 90;
					case ExifInterface.ORIENTATION_ROTATE_180:
						return 180;
					case ExifInterface.ORIENTATION_ROTATE_270:
						return 270;
					default:
						return 0;
				}
			} catch (IOException e) {
				return 0;
			}
		}
		Cursor cursor;
		try {
			cursor = context.getContentResolver().query(image,
					new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
		} catch (Exception e) {
			return 0;
		}
		if (cursor == null) {
			return 0;
		}
		try {
			// Anything but exactly one row gives no usable orientation, so 0 is returned.
			if (cursor.getCount() != 1 || !cursor.moveToFirst()) {
				return 0;
			}
			return cursor.getInt(0);
		} catch (Exception e) {
			return 0;
		} finally {
			cursor.close();
		}
	}

	public static Bitmap rotate(Bitmap bitmap, int degree) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Matrix mtx = new Matrix();
		mtx.postRotate(degree);
		return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
	}

	private static String sha1(byte[] bytes) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			byte[] hash = digest.digest(bytes);
			StringBuilder builder = new StringBuilder();
			for (byte b : hash) {
				// Masking with 0xff reads the byte as unsigned, so each byte prints as exactly two
				// hex digits (-1 becomes "ff"), and the 20-byte digest gives 40 characters.
				builder.append(String.format("%02x", b & 0xff));
			}
			return builder.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
