/*
 * Checks LicenseStore's splitting and its UTF-8 round trip without touching RMS.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LicenseStoreTest {

    @Test
    public void splitKeepsEmptyFields() {
        // A trailing separator yields an empty last field.
        assertArrayEquals(new String[] {"1", "", "x", ""}, LicenseStore.split("1``x`", '`'));
        assertArrayEquals(new String[] {"ioe"}, LicenseStore.split("ioe", '`'));
    }

    @Test
    public void textRoundTripsAsUtf8() {
        byte[] bytes = LicenseStore.encode("\u6211a");
        // The CJK character takes three UTF-8 bytes and 'a' takes one.
        assertEquals(4, bytes.length);
        assertEquals("\u6211a", LicenseStore.decode(bytes, 0, bytes.length));
    }
}
