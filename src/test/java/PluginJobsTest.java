/*
 * Drives the plug-in's non-card jobs through CordovaHost on either model and checks the
 * device-side effects: the NFC foreground dispatch seen through Robolectric's shadow adapter, the
 * Sunmi service and LEDs, key handling, refusals and the queue reset. Each test gets its own host
 * and starts it itself, so the model is chosen per test. Two tests step around the host, building
 * a plug-in or a DeviceReaderSunmi by hand with Result to see the bare messages.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.nfc.NfcAdapter;

import com.dialog.cards.Cordova;
import com.dialog.cards.DeviceReaderSunmi;
import com.sunmi.pay.hardware.aidl.system.BasicOpt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mifare.MifareCard;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNfcAdapter;

import eDialog.nfc_cmd.ScanAction;
import eDialog.utils.Utils;
import sunmi.SunmiAPP;
import sunmi.paylib.SunmiPayKernel;

/**
 * The plug-in's other jobs, as the example host joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginJobsTest {

    private final CordovaHost host = new CordovaHost();

    private void keys() throws Exception {
        host.call("setkeya [\"" + CardJobsTest.ENC_A + "\"]");
        host.call("setkeyb [\"" + CardJobsTest.ENC_B + "\"]");
    }

    /**
     * The shadow of the default adapter for the host's activity, which records the activity that
     * enabled or disabled foreground dispatch.
     */
    private ShadowNfcAdapter nfc() {
        return shadowOf(NfcAdapter.getDefaultAdapter(host.activity));
    }

    @Test
    public void startOnAPhoneArmsTheForegroundDispatchOnScan() throws Exception {
        host.start("Phone");
        host.call("scan [1]");
        assertSame(host.activity, nfc().getEnabledActivity());
        assertNotNull(nfc().getIntent());
        /* the dispatch fills the tag in, so the intent must be mutable from Android 12 on */
        assertTrue((shadowOf(nfc().getIntent()).getFlags() & PendingIntent.FLAG_MUTABLE) != 0);
        // Waits out the armed scan so its timeout answer arrives inside this test.
        host.awaitScan();
    }

    @Test
    public void startOnAP1NConnectsThePayServiceWithLedsOff() {
        host.start("P1N-G");
        // On a P1N, starting connects the pay service, so the kernel's card reader is the one
        // SunmiAPP holds, and all four LEDs start off.
        assertSame(SunmiPayKernel.getInstance().mReadCardOpt, SunmiAPP.mReadCardOpt);
        for (int led = 1; led <= 4; led++)
            assertFalse(SunmiAPP.mBasicOpt.isOn(led));
    }

    @Test
    public void isAvailableAndHasNFC() throws Exception {
        host.start("Phone");
        host.call("isAvailable");
        host.call("hasNFC");
        host.start("P1N-G");
        host.call("isAvailable");
        host.call("hasNFC");
        assertEquals(Arrays.asList("isAvailable OK true", "hasNFC OK true", "isAvailable OK true", "hasNFC OK true"), host.out);

        /* a phone without NFC */
        ShadowNfcAdapter.setNfcHardwareExists(false);
        shadowOf(host.activity.getPackageManager()).setSystemFeature("android.hardware.nfc", false);
        ShadowBuild.setModel("Phone");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Built by hand rather than with start, since start would turn the NFC hardware back on
        // for a phone; Result keeps the bare messages.
        Cordova plugin = new Cordova();
        plugin.privateInitialize("Cards", new CordovaInterfaceImpl(activity), null, null);
        Result result = new Result();
        plugin.execute("isAvailable", "[]", result);
        plugin.execute("hasNFC", "[]", result);
        assertEquals(Arrays.asList("false", "false"), result.messages);
    }

    @Test
    public void keysAreDecryptedAndKept() throws Exception {
        host.start("Phone");
        host.call("haskeya");
        keys();
        // Four bytes are not a whole 16-byte AES block, so decrypt gives null and key B counts as
        // unset, replacing the good key B just set.
        host.call("setkeyb [\"00112233\"]");
        host.call("haskeya");
        host.call("haskeyb");
        // setkeya and setkeyb send no result, so only the three queries are printed.
        assertEquals(Arrays.asList("haskeya OK false", "haskeya OK true", "haskeyb OK false"), host.out);
    }

    @Test
    public void sectormaxnumberBoundsTheSectorsThatInitcardInitialises() throws Exception {
        host.start("P1N-G");
        host.call("sectormaxnumber [2]");
        host.call("initcard [\"" + CardJobsTest.ENC_A + "\", \"" + CardJobsTest.ENC_B + "\", \"authB\"]");
        // With sectormaxnumber 2, sector 1 (trailer 7) gets key B while sector 2 still opens with
        // the all-FF key.
        CardJobsTest.scan(host, "5EC70002");
        assertArrayEquals(CardJobsTest.KEY_B, Arrays.copyOfRange(CardJobsTest.cardBlock("5EC70002", 7), 10, 16));
        assertTrue(MifareCard.present("5EC70002").authenticate(2, true, new byte[]{-1, -1, -1, -1, -1, -1}));
    }

    @Test
    public void razDropsTheQueueKeepsTheKeysAndCancelsTheScan() throws Exception {
        host.start("Phone");
        keys();
        host.call("scan [1]");
        host.call("raz");
        // raz turns the foreground dispatch off, so the later tap reaches nothing; sleeping past
        // the one-second timeout shows no answer follows the scan's first NO_RESULT.
        assertSame(host.activity, nfc().getDisabledActivity());
        host.call("tap 0A0A0A01");
        Thread.sleep(1500);
        assertEquals(Arrays.asList("scan NO_RESULT \"No result\""), host.out);

        host.call("read [\"PME_1\"]");
        host.call("raz");
        // The read queued before raz is gone, and the scan still runs far enough to find the card
        // uninitialised.
        JSONObject res = CardJobsTest.scan(host, "0A0A0A01");
        assertFalse(res.has("PME_1"));
        assertEquals("Card is not init", res.getJSONObject("EXTRA_INFO").getJSONArray("result").getJSONObject(0).getString("log"));
    }

    @Test
    public void onPauseStopsTheForegroundDispatch() throws Exception {
        host.start("Phone");
        host.call("scan [1]");
        host.call("pause");
        assertSame(host.activity, nfc().getDisabledActivity());
        host.awaitScan();
    }

    @Test
    public void refusals() throws Exception {
        host.start("Phone");
        host.call("readblock [\"NAME\"]");
        host.call("writeblock [\"x\", \"NAME\"]");
        host.call("initcard [\"00\", \"00\", \"all\"]");
        host.call("readblock [\"NICKNAME\"]");
        host.call("format");
        host.call("initcard [\"" + CardJobsTest.ENC_A + "\", \"00\", \"all\"]");
        List<String> out = host.out;
        // With no keys set, readblock needs key A and writeblock key B; "00" decrypts to nothing,
        // so initcard misses both, and with a good A it misses B only; NICKNAME is no block name,
        // and format is no action, so the host answers INVALID_ACTION.
        assertTrue(out.get(0), out.get(0).startsWith("readblock ERROR") && out.get(0).contains("Missing key A"));
        assertTrue(out.get(1), out.get(1).startsWith("writeblock ERROR") && out.get(1).contains("Missing key B"));
        assertTrue(out.get(2), out.get(2).startsWith("initcard ERROR") && out.get(2).contains("Missing key AB"));
        assertTrue(out.get(3), out.get(3).startsWith("readblock ERROR") && out.get(3).contains("isNotCorrectBlock"));
        assertEquals("format INVALID_ACTION \"Invalid action\"", out.get(4));
        assertTrue(out.get(5), out.get(5).startsWith("initcard ERROR") && out.get(5).contains("Missing key B'"));
    }

    @Test
    public void p1nLedsShowWaitingSuccessAndError() throws Exception {
        host.start("P1N-G");
        keys();
        BasicOpt leds = SunmiAPP.mBasicOpt;
        host.call("scan [4]");
        // LED 4 is on while the scan waits, LED 2 lights when the card is read and goes off within
        // 2.6 s, and a scan that times out lights LED 1 the same way.
        Thread.sleep(2600);
        assertTrue(leds.isOn(4));
        host.call("tap 1ED00001");
        assertTrue(leds.isOn(2));
        Thread.sleep(2600);
        assertFalse(leds.isOn(2));

        host.call("scan [1]");
        host.awaitScan();
        assertTrue(leds.isOn(1));
        Thread.sleep(2600);
        assertFalse(leds.isOn(1));
    }

    @Test
    public void rawBuilderCallsRunThroughOnCardFound() throws Exception {
        host.start("P1N-G");
        // The builder takes the keys as encrypted hex and decryptKeys makes them plain; block 4
        // belongs to NAME, so its results are filed under that name.
        String manufacturerKey = "803F4CF9A9F7BC3D568CD08A4CB734AB";
        ScanAction action = new ScanAction.ScanActionBuilder()
                .setKeyA(manufacturerKey).setKeyB(manufacturerKey).decryptKeys()
                .writeBlock(4, "Babbage's").readBlock(4).build();
        Result result = new Result();
        // The reader's result reaches Result directly, so the first message is the whole scan's
        // JSON.
        new DeviceReaderSunmi(result, host.activity).newScan(3, action.getCommands());
        MifareCard card = MifareCard.present("0BAB0001");
        SunmiPayKernel.getInstance().mReadCardOpt.present(card);

        JSONObject res = new JSONObject(result.messages.get(0));
        assertEquals("OK", res.getString("hasALLSucceeded"));
        assertEquals("Babbage's", res.getJSONObject("NAME").getJSONArray("result").getJSONObject(3).getString("block"));
        // Sector 1 was not initialised here, so the all-FF key still opens it to read back block
        // 4.
        card.authenticate(1, false, Utils.HexString2Bytes("FFFFFFFFFFFF"));
        assertEquals("Babbage's", new String(card.read(4)).trim());
    }

    /**
     * Keeps each result's message only, without its status.
     */
    private static class Result extends CallbackContext {
        final List<String> messages = new ArrayList<>();

        Result() {
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            messages.add(result.getMessage());
        }
    }
}
