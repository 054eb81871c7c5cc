import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.dialog.cards.Cordova;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mifare.MifareCard;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNfcAdapter;

import sunmi.paylib.SunmiPayKernel;

/**
 * The host's part, played under Robolectric on the real classes: the device, the activity and
 * Cordova's PluginManager. Each line of the call file is run in order:
 * <pre>
 *   action [json args]   plugin.execute, every result printed: action STATUS message
 *   tap UIDHEX           presents the card with that UID (kept per UID)
 *   pause                plugin.onPause
 *   # comment
 * </pre>
 * mvn -q test -Dtest=CordovaHost -Dcalls=example/calls.txt [-Dmodel=P1N-G]
 */
@RunWith(RobolectricTestRunner.class)
public class CordovaHost {

    public final List<String> out = Collections.synchronizedList(new ArrayList<>());
    public Cordova plugin;
    public Activity activity;
    private boolean p1n;
    private boolean print;
    private Callback scan;
    private long scanDeadline;

    @Test
    public void run() throws Exception {
        print = true;
        start(System.getProperty("model", "Phone"));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls"))))
            call(line);
        awaitScan();
    }

    /**
     * The device with that model, an activity, and the plug-in created and initialised as
     * Cordova's PluginManager does. A phone has NFC hardware; a P1N has the Sunmi reader.
     */
    public void start(String model) {
        ShadowBuild.setModel(model);
        p1n = model.startsWith("P1N");
        if (!p1n) {
            ShadowNfcAdapter.setNfcHardwareExists(true);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .setSystemFeature(PackageManager.FEATURE_NFC, true);
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = new Cordova();
        plugin.privateInitialize("Cards", new CordovaInterfaceImpl(activity), null, null);
    }

    public void call(String line) throws Exception {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#"))
            return;
        String[] words = line.split("\\s+", 2);
        String args = words.length > 1 ? words[1] : "[]";
        if (words[0].equals("tap")) {
            tap(args);
            awaitScan();
        } else if (words[0].equals("pause")) {
            plugin.onPause(false);
        } else {
            execute(words[0], args);
        }
    }

    /**
     * As PluginManager.exec does.
     */
    private void execute(String action, String args) {
        Callback callback = new Callback(action);
        try {
            if (action.equals("scan")) {
                scan = callback;
                scanDeadline = System.currentTimeMillis() + 1000 * (new JSONArray(args).getInt(0) + 1);
            }
            if (!plugin.execute(action, args, callback))
                callback.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
        } catch (JSONException e) {
            callback.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        } catch (Exception e) {
            callback.error(e.getMessage());
        }
    }

    /**
     * The card comes into the reader's field: on a phone as an NFC intent carrying its tag, on a
     * P1N through the Sunmi pay service.
     */
    private void tap(String uidHex) throws Exception {
        MifareCard card = MifareCard.present(uidHex);
        if (p1n) {
            SunmiPayKernel.getInstance().mReadCardOpt.present(card);
            return;
        }
        Bundle nfcA = new Bundle();
        nfcA.putShort(NfcA.EXTRA_SAK, (short) (card.isClassic() ? 0x08 : 0x00));
        nfcA.putByteArray(NfcA.EXTRA_ATQA, new byte[]{card.isClassic() ? (byte) 0x04 : (byte) 0x44, 0});
        Tag tag = card.isClassic()
                ? Tag.createMockTag(card.getUid(), new int[]{TagTechnology.NFC_A, TagTechnology.MIFARE_CLASSIC},
                        new Bundle[]{nfcA, new Bundle()}, 0)
                : Tag.createMockTag(card.getUid(), new int[]{TagTechnology.NFC_A}, new Bundle[]{nfcA}, 0);
        plugin.onNewIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
    }

    /**
     * Waits for the armed scan's last result, no longer than its timeout and a second.
     */
    public void awaitScan() throws InterruptedException {
        while (scan != null && !scan.answered && System.currentTimeMillis() < scanDeadline)
            Thread.sleep(20);
    }

    private class Callback extends CallbackContext {
        private final String action;
        private volatile boolean answered;

        Callback(String action) {
            super(action, null);
            this.action = action;
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            String line = action + " " + PluginResult.Status.values()[result.getStatus()].name() + " " + result.getMessage();
            out.add(line);
            if (print)
                System.out.println(line);
            answered |= result.getStatus() != PluginResult.Status.NO_RESULT.ordinal();
        }
    }
}
