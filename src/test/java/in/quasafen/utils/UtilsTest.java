/*
 * Checks Utils under Robolectric: responseCodesAndFields pins the numeric code checkResponseString
 * returns for each reply prefix, for unrecognised text and for null, and the fields
 * returnResponseStringArray splits out after a given prefix; mobileNumbers pins which numbers
 * mobileIsValid accepts.
 */
package in.quasafen.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The backend's replies as every caller reads them, and the phone numbers contact sync keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void responseCodesAndFields() {
        assertEquals(1000, Utils.checkResponseString("success#|#1234#!#919876543210"));
        assertEquals(1001, Utils.checkResponseString("failure#|#"));
        assertEquals(1002, Utils.checkResponseString("error#|#Old version#!#http://x"));
        assertEquals(1003, Utils.checkResponseString("<html>502</html>"));
        // A null reply is expected to give the same code as unrecognised text such as the HTML
        // page above.
        assertEquals(1003, Utils.checkResponseString(null));

        assertArrayEquals(new String[] { "1234", "919876543210" },
                Utils.returnResponseStringArray("success#|#1234#!#919876543210", "success#|#"));
        assertArrayEquals(new String[] { "Old version", "http://x" },
                Utils.returnResponseStringArray("error#|#Old version#!#http://x", "error#|#"));
        // An empty remainder after the prefix is expected to give a one-element array holding the
        // empty string, not an empty array.
        assertArrayEquals(new String[] { "" }, Utils.returnResponseStringArray("success#|#", "success#|#"));
    }

    @Test
    public void mobileNumbers() {
        assertTrue(Utils.mobileIsValid("919876543210"));
        // This has the same length and 91 prefix as the valid number, so the rejection comes from
        // the digits after 91.
        assertFalse(Utils.mobileIsValid("911234567890"));
        // Ten digits with the 91 prefix are rejected as too short.
        assertFalse(Utils.mobileIsValid("9198765432"));
        // This has the right length but a prefix other than 91, and it is rejected.
        assertFalse(Utils.mobileIsValid("449876543210"));
    }
}
