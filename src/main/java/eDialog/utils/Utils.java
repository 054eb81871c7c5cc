package eDialog.utils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Utils {

    /**
     * The secret shared with the javascript side: the keys it sends are AES-128 (ECB, PKCS5
     * padding) encrypted with it, as hex.
     */
    private static final byte[] SECRET = "DialogCardsKey16".getBytes(StandardCharsets.US_ASCII);

    /**
     * Decrypts a key sent by javascript. Returns the plain key as upper-case hex, or null when the
     * input does not decrypt, so the key counts as not set.
     */
    public static String decrypt(String encryptedHex) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(SECRET, "AES"));
            return bytesToHexString(cipher.doFinal(HexString2Bytes(encryptedHex)));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * "ff0A" gives {0xFF, 0x0A}; null gives null.
     */
    public static byte[] HexString2Bytes(String hex) {
        if (hex == null)
            return null;
        byte[] res = new byte[hex.length() / 2];
        for (int i = 0; i < res.length; i++) {
            res[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return res;
    }

    /**
     * Upper-case hex, two digits a byte; null gives null.
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null)
            return null;
        StringBuilder res = new StringBuilder();
        for (byte b : bytes) {
            res.append(String.format("%02X", b & 0xFF));
        }
        return res.toString();
    }

    /**
     * The arrays one after another.
     */
    public static byte[] concat(byte[]... arrays) {
        ByteArrayOutputStream res = new ByteArrayOutputStream();
        for (byte[] array : arrays) {
            res.write(array, 0, array.length);
        }
        return res.toByteArray();
    }

    /**
     * Reads 4 bytes from offset, least significant first, as MIFARE value blocks store them.
     */
    public static int bytesToInt(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) | (bytes[offset + 1] & 0xFF) << 8
                | (bytes[offset + 2] & 0xFF) << 16 | (bytes[offset + 3] & 0xFF) << 24;
    }

    /**
     * 4 bytes, least significant first.
     */
    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /**
     * "FF CA 00 00 00" gives those five bytes.
     */
    public static byte[] toApdu(String apdu) {
        return HexString2Bytes(apdu.replace(" ", ""));
    }
}
