/*
 * Defines a fixed command byte array and an enum that maps two-byte card type codes to named card
 * kinds, with UNKNOWN as the fallback.
 */
package eDialog.utils;

import java.util.Arrays;

public class ApduUtils {
    public static final byte[] SREAD_UID = Utils.toApdu("FF CA 00 00 00");

    public enum CardsTYPE {
        MIFARE_1K("mifare_1k", new byte[]{0x00, 0x01}),
        MIFARE_4K("mifare_4k", new byte[]{0x00, 0x02}),
        MIFARE_ULTRALIGHT("mifare_ultralight", new byte[]{0x00, 0x03}),
        MIFARE_MINI("mifare_mini", new byte[]{0x00, 0x26}),
        UNKNOWN("unknown", new byte[]{0x00, 0x00});

        private final String name;
        private final byte[] bytes;
        CardsTYPE(String name, byte[] bytes) {
            this.name = name;
            this.bytes = bytes;
        }
        /**
         * Compares by content with Arrays.equals, so a null, wrong-length or unlisted array
         * returns UNKNOWN; for example {0x00,0x02} gives MIFARE_4K and {0x00,0x04} gives UNKNOWN.
         */
        public static CardsTYPE getType(byte[] card_type) {
            for (CardsTYPE type: CardsTYPE.values()) {
                if (Arrays.equals(card_type, type.bytes)) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }
}
