/*
 * Runs every card job end to end through CordovaHost, once on the phone's NFC path and once on the
 * P1N pay-service path, and checks both the JSON the plug-in answers and the bytes left on the
 * simulated card. Jobs are queued by plain calls and only run when scan arms the reader and tap
 * presents the card. cardBlock then reads the card directly with key B to see what was written.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collection;

import mifare.MifareCard;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/**
 * The card jobs, as the example host joins the plug-in to the card, on a phone and on a P1N.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CardJobsTest {

    /** A0A1A2A3A4A5 and B0B1B2B3B4B5, encrypted as the README shows */
    static final String ENC_A = "7E1D3C41083D41249645015D5DE4BBED";
    static final String ENC_B = "5F4F0812398AC569F6BAACF60874D298";
    /**
     * Compared with the bytes read back from the sector trailers.
     */
    static final byte[] KEY_A = {(byte) 0xA0, (byte) 0xA1, (byte) 0xA2, (byte) 0xA3, (byte) 0xA4, (byte) 0xA5};
    static final byte[] KEY_B = {(byte) 0xB0, (byte) 0xB1, (byte) 0xB2, (byte) 0xB3, (byte) 0xB4, (byte) 0xB5};

    /**
     * Each test runs twice, named after the model.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> models() {
        return Arrays.asList(new Object[][]{{"Phone"}, {"P1N-G"}});
    }

    private final String model;
    private final CordovaHost host = new CordovaHost();
    private String uid;

    public CardJobsTest(String model) {
        this.model = model;
    }

    @Before
    public void start() throws Exception {
        host.start(model);
        // A fresh 8-hex-digit UID per test, from the hash of model and time, so the host holds a
        // new blank card and nothing written by another test carries over.
        uid = String.format("%08X", (model + System.nanoTime()).hashCode());
        host.call("setkeya [\"" + ENC_A + "\"]");
        host.call("setkeyb [\"" + ENC_B + "\"]");
    }

    /**
     * Clears the output first so lastScanResult finds this scan's answer; the tap call waits for
     * that answer, within the 3 s timeout plus a second.
     */
    static JSONObject scan(CordovaHost host, String uid) throws Exception {
        host.out.clear();
        host.call("scan [3]");
        host.call("tap " + uid);
        return lastScanResult(host);
    }

    /**
     * The first "scan OK " line, minus that 8-character prefix, parsed as JSON; no such line fails
     * the test.
     */
    static JSONObject lastScanResult(CordovaHost host) throws JSONException {
        for (String line : host.out)
            if (line.startsWith("scan OK "))
                return new JSONObject(line.substring(8));
        throw new AssertionError("no scan result in " + host.out);
    }

    /**
     * Reads straight from the simulated card, outside the plug-in, after asserting key B opens the
     * block's sector (block / 4, so block 7 is in sector 1).
     */
    static byte[] cardBlock(String uid, int block) throws Exception {
        MifareCard card = MifareCard.present(uid);
        assertTrue(card.authenticate(block / 4, true, KEY_B));
        return card.read(block);
    }

    private JSONObject initCard() throws Exception {
        host.call("initcard [\"" + ENC_A + "\", \"" + ENC_B + "\", \"authB\"]");
        return scan(host, uid);
    }

    private static JSONArray results(JSONObject scan, String block) throws JSONException {
        return scan.getJSONObject(block).getJSONArray("result");
    }

    /**
     * The given field, trimmed, of the last entry in that block's result array.
     */
    private static String last(JSONObject scan, String block, String key) throws JSONException {
        JSONArray res = results(scan, block);
        return res.getJSONObject(res.length() - 1).getString(key).trim();
    }

    @Test
    public void initcardWritesTheTrailersAndZeroesTheWallets() throws Exception {
        JSONObject res = initCard();

        assertEquals("OK", res.getString("hasALLSucceeded"));
        byte[] trailer7 = cardBlock(uid, 7);
        assertArrayEquals(KEY_A, Arrays.copyOfRange(trailer7, 0, 6));
        // Trailer 7 carries key A in bytes 0 to 5 and four access bytes that differ from those of
        // trailer 3; trailer 63 carries key B in bytes 10 to 15.
        assertArrayEquals(new byte[]{0x08, 0x77, (byte) 0x8F, 0x00}, Arrays.copyOfRange(trailer7, 6, 10));
        assertArrayEquals(new byte[]{0x78, 0x77, (byte) 0x88, 0x69}, Arrays.copyOfRange(cardBlock(uid, 3), 6, 10));
        assertArrayEquals(KEY_B, Arrays.copyOfRange(cardBlock(uid, 63), 10, 16));
        // Every wallet value block, 18, 22 and so on up to 50, holds the same 16 bytes.
        for (int block = 18; block <= 50; block += 4)
            assertArrayEquals(new byte[]{0, 0, 0, 0, -1, -1, -1, -1, 0, 0, 0, 0, 18, -19, 18, -19}, cardBlock(uid, block));
        // Sector 1 no longer opens with the all-FF key.
        assertFalse(MifareCard.present(uid).authenticate(1, true, new byte[]{-1, -1, -1, -1, -1, -1}));
    }

    @Test
    public void writeblockThenReadblockGiveTheText() throws Exception {
        initCard();
        host.call("writeblock [\"Ada Lovelace of London\", \"NAME\"]");
        host.call("writeblock [\"12-34\", \"PME_2\"]");
        host.call("writeblock [\"Miles O'Brien\", \"SURNAME\"]");
        assertEquals("OK", scan(host, uid).getString("hasALLSucceeded"));
        // The 22 characters of the NAME text fill block 1 with the first 16 and block 2 with the
        // other 6; block 20 gets the PME_2 text without its dash.
        assertEquals("Ada Lovelace of ", new String(cardBlock(uid, 1)));
        assertEquals("London", new String(cardBlock(uid, 2)).trim());
        assertEquals("1234", new String(cardBlock(uid, 20)).trim());

        host.call("readblock [\"NAME\"]");
        host.call("readblock [\"SURNAME\"]");
        JSONObject res = scan(host, uid);
        assertEquals("Ada Lovelace of London", last(res, "NAME", "block"));
        assertEquals("Miles O'Brien", last(res, "SURNAME", "block"));
        assertEquals("OK", res.getJSONObject("EXTRA_INFO").getString("success"));
    }

    @Test
    public void incrementDecrementAndReadAWallet() throws Exception {
        initCard();
        host.call("increment [\"PME_1\", 50]");
        host.call("decrement [\"PME_1\", 20]");
        host.call("read [\"PME_1\"]");
        JSONObject res = scan(host, uid);
        assertEquals("OK", res.getString("hasALLSucceeded"));
        // Entries 1 and 3 of PME_1's results hold the balance after the increment (0 + 50) and
        // after the decrement (50 - 20 = 30); value block 18 holds 30 too.
        assertEquals("50", results(res, "PME_1").getJSONObject(1).getString("value"));
        assertEquals("30", results(res, "PME_1").getJSONObject(3).getString("value"));
        assertEquals("30", last(res, "PME_1", "value"));
        assertEquals(30, MifareCard.toInt(cardBlock(uid, 18), 0));

        // 31 is more than the 30 held, so the job fails, the whole scan reports ERROR and block 18
        // is left at 30.
        host.call("decrement [\"PME_1\", 31]");
        res = scan(host, uid);
        assertEquals("ERROR", res.getString("hasALLSucceeded"));
        assertEquals("Not enough money", last(res, "PME_1", "log"));
        assertEquals(30, MifareCard.toInt(cardBlock(uid, 18), 0));
    }

    @Test
    public void razvalueSetsTheWalletBackToZero() throws Exception {
        initCard();
        host.call("increment [\"PME_9\", 12]");
        scan(host, uid);
        host.call("razvalue [\"PME_9\"]");
        host.call("read [\"PME_9\"]");
        assertEquals("0", last(scan(host, uid), "PME_9", "value"));
        // PME_9's value block is 50, the ninth of 18, 22, ..., 50.
        assertEquals(0, MifareCard.toInt(cardBlock(uid, 50), 0));
    }

    @Test
    public void scanChecksTheCardIsInitialised() throws Exception {
        host.call("read [\"PME_1\"]");
        JSONObject res = scan(host, uid);
        assertEquals("Card is not init", last(res, "EXTRA_INFO", "log"));
        assertEquals("ERROR", res.getJSONObject("PME_1").getString("success"));
    }

    @Test
    public void scanTimesOutWhenNoCardComes() throws Exception {
        host.out.clear();
        host.call("scan [1]");
        host.awaitScan();
        assertEquals("timeout", last(lastScanResult(host), "EXTRA_INFO", "error"));
    }

    @Test
    public void aTagThatIsNotMifareClassicGivesItsUuidOnly() throws Exception {
        host.call("read [\"PME_1\"]");
        // A 7-byte UID with nothing else read: the answer has two keys, and the phone reports the
        // UID bytes in reverse order while the P1N keeps them as given.
        JSONObject res = scan(host, "04112233445566");
        assertEquals(2, res.length());
        assertEquals(model.startsWith("P1N") ? "04112233445566" : "66554433221104", results(res, "UUID").getString(0));
    }
}
