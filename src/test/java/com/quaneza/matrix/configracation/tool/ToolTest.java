package com.quaneza.matrix.configracation.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ToolTest {

    private final Tool tool = new Tool(RuntimeEnvironment.getApplication());

    @Test
    public void keyReplyGivesTheReadersKey() {
        assertEquals("11223344", tool.subStringWithMobileKey("\u0004\u0011\"3D\r\nA8 04 11 22 33 44 0D "));
        assertEquals("", tool.subStringWithMobileKey("no key here"));
    }

    @Test
    public void infoReplyGivesCommunicationKeyAndRssi() {
        assertEquals(Arrays.asList("0102030405", "A8"),
                tool.subStringWithBluetoothInfo("\u0001\u0002\u0003\u0004\u0005\r\nA9 01 02 03 04 05 A8 0D 0A "));
        try {
            tool.subStringWithBluetoothInfo("Data Err\n44 61 74 61 20 45 72 72 ");
            fail("a reply without A9 has no info");
        } catch (StringIndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void mobileKeyIsDoubledAndUndoneWithFallbacks() {
        assertEquals("11223344", tool.addDoubleStringWithMobileKey("1234"));
        assertEquals("62120080", tool.addDoubleStringWithMobileKey("123"));
        assertEquals("5678", tool.deleteDoubleStringWithMobileKey("55667788"));
        assertEquals("1234", tool.deleteDoubleStringWithMobileKey("556677"));
    }

    @Test
    public void dataKeepsTheMiddleOfASixteenCharacterPayloadElseFallsBack() {
        assertEquals("56789ABC", tool.subStringWithData("ABCDEFGHIJKLMNOPQRST[0123456789ABCDEF]"));
        assertEquals("56789ABC", tool.subStringWithData("ABCDEFGHIJ KLMNOPQRST[0123456789ABCDEF]"));
        assertEquals("62120080", tool.subStringWithData("ABCDEFGHIJKLMNOPQRST[0123]"));
    }

    @Test
    public void hmacMatchesRfc4231TestCase2() {
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
                tool.sha256_HMAC("what do ya want for nothing?", "Jefe"));
    }

    @Test
    public void versionNameComesFromTheManifest() {
        assertEquals("1.0", tool.getVersionName(RuntimeEnvironment.getApplication()));
    }
}
