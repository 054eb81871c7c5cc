/*
 * Runs the same card commands on P1N terminals through the Sunmi pay SDK, using the ReadCardOpt
 * held statically by SunmiAPP. newScan stores the commands, sets the waiting status and asks the
 * SDK to check for a MIFARE card with a callback; the callback either reports the UUID alone or
 * runs the commands through onCardFound. The mifare* methods pass straight through to the SDK, and
 * the read methods copy the block data out of the SDK's larger response buffer. Each outcome hook
 * adds a Sunmi status signal, a beep or both on top of the adapter's handling.
 */
package com.dialog.cards;

import android.app.Activity;
import android.os.RemoteException;

import com.sunmi.pay.hardware.aidl.AidlConstants;
import com.sunmi.pay.hardware.aidl.bean.CardInfo;
import com.sunmi.pay.hardware.aidl.readcard.ReadCardCallback;
import com.sunmi.pay.hardware.aidl.readcard.ReadCardOpt;

import eDialog.BlockLayout.BlockName;
import eDialog.callback_msg.CallbackMsg;
import eDialog.deviceReader.DeviceReaderAdapter;
import eDialog.nfc_cmd.commands.Command;

import java.util.List;

import org.apache.cordova.CallbackContext;

import sunmi.SunmiAPP;
import sunmi.SunmiBasicOpt;

public class DeviceReaderSunmi extends DeviceReaderAdapter {

    private final static String TAG = "sunmi_cards Mifare sunmi";

    private CallbackContext mCallbackContext;
    private CardInfo cardinfo;
    /**
     * The static reference is read when this reader is built, so SunmiAPP must already exist; the
     * plugin creates it in initialize on P1N devices.
     */
    private ReadCardOpt mReadCardOpt = SunmiAPP.mReadCardOpt;

    private List<Command> mCommandList;

    public DeviceReaderSunmi(CallbackContext callbackContext, Activity activity) {
        this.mCallbackContext = callbackContext;
        UtilsPlugin.setupSound(activity);
    }

    @Override
    public int mifareAuth(int keyType, int block, byte[] key) throws Exception {
        return mReadCardOpt.mifareAuth(keyType, block, key);
    }

    @Override
    public int mifareReadBlock(int block, byte[] blockData) throws Exception {
        // The SDK fills a larger buffer, and the 16 block bytes are copied from offset 2.
        byte[] block_data = new byte[260];
        int res = mReadCardOpt.mifareReadBlock(block, block_data);
        System.arraycopy(block_data, 2, blockData, 0, 16);
        return res;
    }

    @Override
    public int mifareWriteBlock(int block, byte[] blockData) throws Exception {
        return mReadCardOpt.mifareWriteBlock(block, blockData);
    }

    @Override
    public int mifareIncValue(int block, byte[] value) throws Exception {
        return mReadCardOpt.mifareIncValue(block, value);
    }

    @Override
    public int mifareDecValue(int block, byte[] value) throws Exception {
        return mReadCardOpt.mifareDecValue(block, value);
    }

    @Override
    public int mifareReadValue(int block, byte[] value) throws Exception {
        byte[] block_data = new byte[260];
        int res = mReadCardOpt.mifareReadBlock(block, block_data);
        // Same offset as a block read, but only the first 4 bytes, the value, are kept.
        System.arraycopy(block_data, 2, value, 0, 4);
        return res;
    }

    @Override
    public void cancelCheckCard() {
        // Resets the Sunmi timeout state before cancelling the pending card check; a
        // RemoteException from the SDK service is only logged.
        SunmiBasicOpt.TimeoutRaz();
        try {
            mReadCardOpt.cancelCheckCard();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCommandError(CallbackMsg callbackMsgWITHreceiver, List<Command> command) {
        super.onCommandError(callbackMsgWITHreceiver, command);
        SunmiBasicOpt.ErrorStatus();
    }

    @Override
    public void newScan(int timeout, List<Command> cmd) {
        mCommandList = cmd;
        SunmiBasicOpt.WaitStatus();
        ReadCardCallback mReadCardCallback = new ReadCardCallback.Stub() {
            @Override
            public void onCardDetected(CardInfo cardInfo) throws RemoteException {
                CallbackMsg callbackMsg = new CordovaCallbackMsg(mCallbackContext);
                cardinfo = cardInfo;
                // A UUID string longer than 12 characters is answered with the UUID alone as
                // success and no commands run; a shorter one runs the stored command list.
                if (cardInfo.uuid.length() > 12) {
                    CallbackMsg mcallbackMsg = new CordovaCallbackMsg(mCallbackContext);

                    mcallbackMsg.addMessageFromCmd(BlockName.UUID, CallbackMsg.Status.OK, getUUID());
                    mcallbackMsg.sendResultAllCommands();

                    UtilsPlugin.beepOK();
                }else {
                    try {
                        Thread.sleep(200); // short pause before running the commands
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    onCardFound(callbackMsg, mCommandList);
                }
            }

            @Override
            public void onStartCheckCard() throws RemoteException {
            }

            @Override
            public void onError(int code, String msg) throws RemoteException {
                MyLog.i(TAG, msg + code);
                // Code -2520 is reported through onError; every other SDK error code is reported
                // as a timeout.
                if (code == -2520){
                    DeviceReaderSunmi.this.onError(code, new CordovaCallbackMsg(mCallbackContext));
                } else {
                    DeviceReaderSunmi.this.onTimeOut(new CordovaCallbackMsg(mCallbackContext));
                }
            }
        };

        try {
            // The timeout from the plugin is passed unchanged to the SDK check.
            mReadCardOpt.checkCard(AidlConstants.CardType.MIFARE.getValue(), mReadCardCallback, timeout);
            MyLog.i(TAG, "Scan request");
        } catch (Exception e) {
            MyLog.e(TAG, "Scan Failed", e);
            // When the request itself throws, this class's onError runs with code -1, which also
            // sets the error status and beeps.
            onError(-1, new CordovaCallbackMsg(mCallbackContext));
        }
    }


    @Override
    public void onTimeOut(CallbackMsg callbackMsg) {
        super.onTimeOut(callbackMsg);
        SunmiBasicOpt.ErrorStatus();
    }

    @Override
    public void onError(int code, CallbackMsg callbackMsg) {
        super.onError(code, callbackMsg);
        SunmiBasicOpt.ErrorStatus();
        UtilsPlugin.beepError();
    }

    @Override
    public String getUUID() {
        // cardinfo is set only in onCardDetected, so this is only valid after a card has been
        // detected.
        return "\"" + cardinfo.uuid + "\"";
    }


    @Override
    public void retryCommand(CallbackMsg cb, List<Command> cmd) {
        // No retry happens here: a retry request is handled as a command error with no command
        // list.
        onCommandError(cb, null);
    }


    @Override
    public void onAllCommandExecuted(CallbackMsg cb) {
        super.onAllCommandExecuted(cb);
        // The success status and beep follow the adapter's own handling of the finished commands.
        SunmiBasicOpt.SuccessStatus();
        UtilsPlugin.beepOK();
    }

    @Override
    public void onLastCommandError(CallbackMsg callbackMsgWITHreceiver) {
        super.onLastCommandError(callbackMsgWITHreceiver);
        UtilsPlugin.beepError();
    }

}
