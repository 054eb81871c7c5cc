package mifare;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a MIFARE Classic 1K card (a device): 64 blocks of 16 bytes, block 0 holding the
 * UID, every sector trailer FFFFFFFFFFFF FF078069 FFFFFFFFFFFF when new. Authenticating a sector
 * compares the key with its trailer; reads, writes and value changes need their sector
 * authenticated; increment and decrement need a value block (value, inverted value, value,
 * address bytes). Access bits are not enforced. Cards are kept per UID; a 7-byte UID stands for a
 * tag that is not MIFARE Classic.
 */
public class MifareCard {

    private static final Map<String, MifareCard> cards = new HashMap<>();
    private static volatile MifareCard inField;

    private final byte[] uid;
    private final byte[][] blocks = new byte[64][16];
    private int authSector = -1;
    private Integer transferBuffer;

    private MifareCard(byte[] uid) {
        this.uid = uid;
        System.arraycopy(uid, 0, blocks[0], 0, uid.length);
        for (int trailer = 3; trailer < 64; trailer += 4) {
            byte[] keyA = {-1, -1, -1, -1, -1, -1};
            System.arraycopy(keyA, 0, blocks[trailer], 0, 6);
            System.arraycopy(new byte[]{-1, 7, -128, 105}, 0, blocks[trailer], 6, 4);
            System.arraycopy(keyA, 0, blocks[trailer], 10, 6);
        }
    }

    /**
     * Brings the card with that UID (hex) into the reader's field, a new one the first time.
     */
    public static synchronized MifareCard present(String uidHex) {
        String key = uidHex.toUpperCase();
        MifareCard card = cards.get(key);
        if (card == null) {
            byte[] uid = new byte[key.length() / 2];
            for (int i = 0; i < uid.length; i++)
                uid[i] = (byte) Integer.parseInt(key.substring(2 * i, 2 * i + 2), 16);
            card = new MifareCard(uid);
            cards.put(key, card);
        }
        card.authSector = -1;
        inField = card;
        return card;
    }

    /**
     * The card in the reader's field; IOException when there is none, as a lost tag gives.
     */
    public static MifareCard inField() throws IOException {
        MifareCard card = inField;
        if (card == null)
            throw new IOException("Tag was lost.");
        return card;
    }

    public byte[] getUid() {
        return uid.clone();
    }

    public boolean isClassic() {
        return uid.length == 4;
    }

    public synchronized boolean authenticate(int sector, boolean keyB, byte[] key) {
        byte[] trailer = blocks[sector * 4 + 3];
        int from = keyB ? 10 : 0;
        boolean ok = key != null && key.length == 6;
        for (int i = 0; ok && i < 6; i++)
            ok = trailer[from + i] == key[i];
        authSector = ok ? sector : -1;
        transferBuffer = null;
        return ok;
    }

    public synchronized byte[] read(int block) throws IOException {
        checkAuth(block);
        return blocks[block].clone();
    }

    public synchronized void write(int block, byte[] data) throws IOException {
        checkAuth(block);
        if (data == null || data.length != 16)
            throw new IOException("A block takes 16 bytes");
        System.arraycopy(data, 0, blocks[block], 0, 16);
    }

    /**
     * Loads the value plus delta into the transfer buffer; transfer writes it.
     */
    public synchronized void change(int block, int delta) throws IOException {
        checkAuth(block);
        byte[] b = blocks[block];
        int value = toInt(b, 0);
        boolean format = toInt(b, 4) == ~value && toInt(b, 8) == value
                && b[12] == b[14] && b[13] == b[15] && b[12] == (byte) ~b[13];
        if (!format)
            throw new IOException("Block " + block + " is not a value block");
        transferBuffer = value + delta;
    }

    public synchronized void transfer(int block) throws IOException {
        checkAuth(block);
        if (transferBuffer == null)
            throw new IOException("Nothing to transfer");
        int value = transferBuffer;
        transferBuffer = null;
        for (int i = 0; i < 4; i++) {
            blocks[block][i] = blocks[block][8 + i] = (byte) (value >> (8 * i));
            blocks[block][4 + i] = (byte) ~(value >> (8 * i));
        }
    }

    private void checkAuth(int block) throws IOException {
        if (block < 0 || block >= 64 || block / 4 != authSector)
            throw new IOException("Sector of block " + block + " is not authenticated");
    }

    public static int toInt(byte[] b, int offset) {
        return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8 | (b[offset + 2] & 0xFF) << 16 | (b[offset + 3] & 0xFF) << 24;
    }
}
