/*
 * Checks the AirKissEncoder field layout at fixed offsets in its output, and the NetUtils helpers
 * for SSID quotes, BSSID hex and the 5 GHz frequency bounds.
 */
package tech.talvatec.gl_airkiss3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The AirKiss encoding and the NetUtils rules that the module's jobs rest on. */
public class RulesTest {

    // 50 guide rounds of 4 values, then 20 magic rounds of 4, then the prefix field
    private static final int MAGIC = 200;
    /**
     * 200 + 20 × 4 = 280.
     */
    private static final int PREFIX = 280;
    /**
     * The four prefix values end at 283, so the first group's CRC sits at 284 and its index value
     * 0x80 at 285.
     */
    private static final int SEQUENCE = 284;

    @Test
    public void magicFieldCarriesTotalLengthAndSsidCrc() {
        // An empty password gives total 9 + 1 + 0 = 10, which is 0x0A.
        List<Integer> data = new AirKissEncoder("123456789", "").getEncodedData();
        // total 10 has a high nibble of 0, sent as 8; crc8("123456789") is 0xA1
        assertEquals(Arrays.asList(0x08, 0x1A, 0x2A, 0x31), data.subList(MAGIC, MAGIC + 4));
    }

    @Test
    public void prefixFieldCarriesPasswordLengthAndItsCrc() {
        List<Integer> data = new AirKissEncoder("Home", "12345678901234567890").getEncodedData();
        // Length 20 is 0x14, giving 0x41 and 0x54; the next two values carry its CRC, 0xFC.
        assertEquals(Arrays.asList(0x41, 0x54, 0x6F, 0x7C), data.subList(PREFIX, PREFIX + 4));
    }

    @Test
    public void sequenceFieldSendsPasswordRandomByteAndSsid() {
        AirKissEncoder encoder = new AirKissEncoder("é", "p");
        List<Integer> data = encoder.getEncodedData();
        // "é" is C3 A9 in UTF-8, so "p", the random byte and the SSID make four bytes, exactly one
        // group.
        assertEquals(Arrays.asList(0x80, 0x100 | 'p', 0x100 | encoder.getRandomChar(), 0x1C3, 0x1A9),
                data.subList(SEQUENCE + 1, SEQUENCE + 6));
        for (int i = 0; i < 1000; i++) {
            char random = new AirKissEncoder("Home", "p").getRandomChar();
            assertTrue(random >= 1 && random <= 127);
        }
    }

    @Test
    public void netUtilsRules() {
        assertEquals("Home", NetUtils.getSsidString("\"Home\""));
        assertEquals("Home", NetUtils.getSsidString("Home"));
        // Reads two bytes starting at offset 1 as two lowercase hex digits each.
        assertEquals("0aff", NetUtils.parseBssid(new byte[]{9, 0x0A, (byte) 0xFF, 1}, 1, 2));
        // Both bounds are exclusive: 4900 and 5900 are not 5 GHz.
        assertFalse(NetUtils.is5G(4900));
        assertTrue(NetUtils.is5G(4901));
        assertTrue(NetUtils.is5G(5899));
        assertFalse(NetUtils.is5G(5900));
    }
}
