package in.quasafen.utils;

import java.util.Locale;

public class HashUtils {


    /**
     * Generates a weak, quick ID from the given string's hash code and length.
     */
    public static String computeWeakHash(String string) {
        // The result is always 16 hex digits. For example, "ab" has hashCode 3105 and length 2,
        // giving 00000c2100000002.
        return String.format(Locale.US, "%08x%08x",
                string.hashCode(), string.length());
    }



}
