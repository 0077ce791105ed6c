/*
 * Shared constants: numeric result codes 1000 to 1003, string result prefixes ending in "#|#", and
 * a "#!#" separator.
 */
package in.quasafen.utils;

public class QuasafenUtils {
    public static final String SPLIT_STRING= "#!#";
    public static final int INT_ERROR = 1002;
    public static final int INT_FAILURE = 1001;
    public static final int INT_SUCCESS = 1000;
    public static final int INT_OTHER_ERROR = 1003;
    public static final String STRING_FAILURE = "failure#|#";
    public static final String STRING_ERROR = "error#|#";
    public static final String STRING_SUCCESS = "success#|#";

}
