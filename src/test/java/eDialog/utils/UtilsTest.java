/*
 * Checks the byte helpers of Utils and ApduUtils against fixed inputs: key decryption from hex,
 * hex conversion both ways, 4-byte least-significant-first integers and card type lookup. The
 * failing cases expect null or UNKNOWN rather than an exception.
 */
package eDialog.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void decryptGivesThePlainKeyOrNull() {
        /* printf A0A1A2A3A4A5 | xxd -r -p | openssl enc -aes-128-ecb -K 4469616c6f6743617264734b65793136 */
        assertEquals("A0A1A2A3A4A5", Utils.decrypt("7e1d3c41083d41249645015d5de4bbed"));
        // Changing the last hex digit yields null instead of an exception.
        assertNull(Utils.decrypt("7E1D3C41083D41249645015D5DE4BBEE"));
        // Passing the plain key itself as the ciphertext also gives null.
        assertNull(Utils.decrypt("A0A1A2A3A4A5"));
        assertNull(Utils.decrypt("not hex"));
    }

    @Test
    public void hexBothWays() {
        // Hex input may mix cases, while output is always upper case.
        assertArrayEquals(new byte[]{(byte) 0xFF, 0x0A, 0x00}, Utils.HexString2Bytes("ff0A00"));
        assertEquals("FF0A00", Utils.bytesToHexString(new byte[]{(byte) 0xFF, 0x0A, 0x00}));
        assertNull(Utils.HexString2Bytes(null));
        assertNull(Utils.bytesToHexString(null));
        // toApdu skips the spaces between byte pairs.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xCA, 0, 0, 0}, Utils.toApdu("FF CA 00 00 00"));
    }

    @Test
    public void valueBytesAreLeastSignificantFirst() {
        assertArrayEquals(new byte[]{0x78, 0x56, 0x34, 0x12}, Utils.intToBytes(0x12345678));
        // Reads 4 bytes from offset 1: 78 56 34 12 gives 0x12345678.
        assertEquals(0x12345678, Utils.bytesToInt(new byte[]{0, 0x78, 0x56, 0x34, 0x12}, 1));
        // The round trip of -2 keeps the sign through FE FF FF FF.
        assertEquals(-2, Utils.bytesToInt(Utils.intToBytes(-2), 0));
        // The empty middle array adds nothing to the result.
        assertArrayEquals(new byte[]{1, 2, 3}, Utils.concat(new byte[]{1}, new byte[0], new byte[]{2, 3}));
    }

    @Test
    public void apduCardTypes() {
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xCA, 0, 0, 0}, ApduUtils.SREAD_UID);
        assertEquals(ApduUtils.CardsTYPE.MIFARE_1K, ApduUtils.CardsTYPE.getType(new byte[]{0x00, 0x01}));
        assertEquals(ApduUtils.CardsTYPE.MIFARE_MINI, ApduUtils.CardsTYPE.getType(new byte[]{0x00, 0x26}));
        assertEquals(ApduUtils.CardsTYPE.UNKNOWN, ApduUtils.CardsTYPE.getType(new byte[]{0x00, 0x07}));
        assertEquals(ApduUtils.CardsTYPE.UNKNOWN, ApduUtils.CardsTYPE.getType(null));
    }
}
