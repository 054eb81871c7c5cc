/*
 * Runs card commands on the standard Android NFC stack, used when the device model is not a P1N.
 * newScan arms a scan by storing the command list and starting a timeout thread;
 * onCardDetected_fromIntent, fed by the plugin's onNewIntent, takes the tag and, if the scan is
 * still armed, plays a tone, connects to the MIFARE Classic tech and hands the commands to
 * onCardFound. The mifare* methods map the adapter's status-code calls onto MifareClassic,
 * returning 0 or throwing. The sendResult flag is shared by the timeout thread and the card
 * handler so that only one of them reports per scan.
 */
package com.dialog.cards;

import android.app.Activity;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;

import eDialog.BlockLayout.BlockName;
import eDialog.callback_msg.CallbackMsg;
import eDialog.deviceReader.DeviceReaderAdapter;
import eDialog.nfc_cmd.ScanAction;
import eDialog.nfc_cmd.commands.Command;
import eDialog.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.cordova.CallbackContext;

public class DeviceReader extends DeviceReaderAdapter {

    private static final String TAG = "sunmi_cards android";

    private CallbackContext mCallbackContext;
    private Activity mActivity;
    private Tag         tag;
    private String      uuid;
    private MifareClassic mfc;
    private Thread timeOut;
    private CallbackMsg callbackMsg;

    /**
     * Set true by newScan and claimed with getAndSet(false) by either the timeout thread or the
     * card handler; whichever claims it first reports, the other does nothing. cancelCheckCard
     * clears it so a late card or timeout is ignored.
     */
    private AtomicBoolean sendResult = new AtomicBoolean(false);
    private List<Command> mCommandList = new ArrayList<>();

    DeviceReader(CallbackContext callbackContext, Activity activity){
        mCallbackContext = callbackContext;
        mActivity = activity;
        UtilsPlugin.setupSound(activity);
    }


    @Override
    public int mifareAuth(int keyType, int block, byte[] key) throws Exception{
        // Returns 0 when the sector holding the block authenticates, 1 when the key is refused,
        // and -2 for a key type that is neither A nor B. For example block 9 maps to sector 2 on a
        // 1K card, which has 4 blocks per sector.
        int val;
        if (keyType == ScanAction.ScanActionBuilder.key_type_a) {
            boolean ok = mfc.authenticateSectorWithKeyA(mfc.blockToSector(block), key);
            val = (ok) ? 0: 1;
        }
        else if (keyType == ScanAction.ScanActionBuilder.key_type_b) {
            boolean ok = mfc.authenticateSectorWithKeyB(mfc.blockToSector(block), key);
            val = (ok) ? 0: 1;
        }else
            val = -2;
        return val;
    }

    @Override
    public int mifareReadBlock(int block, byte[] block_data_out) throws Exception{
        // A MIFARE Classic block is 16 bytes, so the caller's buffer must hold at least 16 or
        // arraycopy throws.
        System.arraycopy(mfc.readBlock(block), 0, block_data_out, 0, 16);
        return 0;
    }
    
    @Override
    public int mifareWriteBlock(int block, byte[] block_data) throws Exception{
        mfc.writeBlock(block, block_data);
        return 0;
    }

    @Override
    public int mifareIncValue(int inner_block, byte[] block_data) throws Exception{
        // The amount is the first four bytes of block_data as decoded by Utils.bytesToInt;
        // increment only changes the card's internal register, and transfer writes it back into
        // the same block. Decrement below works the same way.
        mfc.increment(inner_block, Utils.bytesToInt(block_data, 0));
        mfc.transfer(inner_block);
        return 0;
    }


    @Override
    public int mifareDecValue(int inner_block, byte[] value) throws Exception{
        mfc.decrement(inner_block, Utils.bytesToInt(value, 0));
        mfc.transfer(inner_block);
        return 0;
    }

    @Override
    public int mifareReadValue(int value_block, byte[] value) throws Exception{
        // Reads the whole 16-byte block and keeps only its first 4 bytes, which hold the value on
        // a value block.
        byte[] block_data = new byte[16];
        int res = mifareReadBlock(value_block, block_data);
        System.arraycopy(block_data, 0, value, 0, 4);
        return res;
    }

    @Override
    public void cancelCheckCard() {
        sendResult.set(false);
    }
    /**
     * Arms a scan: keeps the commands to run when a card is detected and starts a thread
     * that reports a timeout if no card was handled in time.
     * @param timeout int, in seconds
     * @param cmd the commands to run on the card
     */

    @Override
    public void newScan(int timeout, List<Command> cmd) {

        // Armed before the timer starts so that a card detected at once is still handled.
        sendResult.set(true);
        mCommandList = cmd;

        // Interrupting the previous timer makes its sleep throw InterruptedException, so it never
        // reports a timeout for the scan being replaced.
        if (timeOut != null)
            timeOut.interrupt();
        timeOut = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // Sleeps for the timeout then reports it if the scan is still waiting
                    Thread.sleep(timeout * 1000);
                    if (sendResult.getAndSet(false))
                        DeviceReader.this.onTimeOut(new CordovaCallbackMsg(mCallbackContext));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        timeOut.start();
    }

    @Override
    public String getUUID() {
        // Wrapped in double quotes so the UUID can be placed into the JSON result as a string
        // value.
        return "\"" + uuid + "\"";
    }


    void onCardDetected_fromIntent(Tag tag){
        this.tag = tag;

        UtilsPlugin.reverse(tag.getId());
        /* from little to big endian return uppercase hexadecimal chain from an byte[] */
        uuid = UtilsPlugin.toHex(tag.getId()).toUpperCase();

        // MifareClassic.get returns null when the tag does not support MIFARE Classic; that case
        // is answered below with the UUID alone.
        mfc = MifareClassic.get(tag);

        // Only an armed scan runs commands; claiming the flag here also stops the timeout thread
        // from reporting.
        if (sendResult.getAndSet(false)) {
            timeOut.interrupt();
            timeOut = null;

            callbackMsg = new CordovaCallbackMsg(mCallbackContext);

            // The tone lasts 120 ms, and the 300 ms sleep gives the user time before the commands
            // start.
            ToneGenerator alert = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
            try {
                /* Alert sound */
                alert.startTone(ToneGenerator.TONE_CDMA_ABBR_ALERT, 120);
                /* Waiting for user */
                Thread.sleep(300);
            } catch (InterruptedException e) {
                MyLog.e(TAG, "Error user sleep: ", e);
            }
            alert.release();

			// A tag that is not MIFARE Classic gets a success result holding only its UUID, and no
			// commands run.
			if (mfc == null) {
                CallbackMsg mcallbackMsg = new CordovaCallbackMsg(mCallbackContext);

                mcallbackMsg.addMessageFromCmd(BlockName.UUID, CallbackMsg.Status.OK, getUUID());
                mcallbackMsg.sendResultAllCommands();

                UtilsPlugin.beepOK();
                sendResult.set(false);
                return;
            }

            try {
                // A failed connect is only logged; the commands are still handed to onCardFound.
                mfc.connect();
            } catch (IOException e) {
                e.printStackTrace();
            }

            onCardFound(callbackMsg, mCommandList);
        }

        // Disarms whether or not the scan ran, so a second intent for the same scan does nothing.
        sendResult.set(false);
    }


    @Override
    public void retryCommand(CallbackMsg cb, List<Command> cmd) {
        // Passes the callbackMsg field rather than cb, so retried commands add their results to
        // the message created when the card was detected.
        onCardFound(callbackMsg, cmd);
    }

    @Override
    public void onAllCommandExecuted(CallbackMsg cb) {
        super.onAllCommandExecuted(cb);

        UtilsPlugin.beepOK();
    }

    @Override
    public void onLastCommandError(CallbackMsg callbackMsgWITHreceiver) {
        super.onLastCommandError(callbackMsgWITHreceiver);

        UtilsPlugin.beepError();
    }

}
