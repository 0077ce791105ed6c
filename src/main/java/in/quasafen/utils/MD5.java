/*
 * Streams a file through a MessageDigest in 8 KB chunks and renders the digest as hex. A failure
 * to get the algorithm or to read the file is logged and yields null instead of throwing.
 */
package in.quasafen.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 checksums of files.
 */
public class MD5 {
    private static final String TAG = LogUtils.makeLogTag(MD5.class);

    private MD5() {
    }

    /** The file's MD5 as 32 lowercase hex digits, or null if it cannot be read. */
    public static String calculateMD5(File file) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            LogUtils.LOGE(TAG, "MD5 not available: " + e);
            return null;
        }

        InputStream is = null;
        try {
            is = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at end of file and, with a non-empty buffer, never 0, so the loop
            // ends only at end of file or on an exception.
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
        } catch (IOException e) {
            LogUtils.LOGE(TAG, "Cannot read " + file + ": " + e);
            return null;
        } finally {
            if (is != null) {
                try {
                    // The stream is closed on every path, including the early return after a read
                    // error. A failed close is only logged, and the digest is still returned.
                    is.close();
                } catch (IOException e) {
                    LogUtils.LOGE(TAG, "Cannot close " + file + ": " + e);
                }
            }
        }

        StringBuilder sb = new StringBuilder();
        for (byte b : digest.digest()) {
            // b & 0xff turns the signed byte into a value from 0 to 255 before formatting, so -1
            // becomes 255 and prints as "ff".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
