package com.dialog.cards;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;

import eDialog.BlockLayout.BlockName;
import eDialog.deviceReader.DeviceReaderAdapter;
import eDialog.nfc_cmd.KeyNotDefinedException;
import eDialog.nfc_cmd.ScanAction;
import eDialog.utils.Utils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

import sunmi.SunmiAPP;

/**
 * -------------------------
 * The plugin Cordova class
 * -------------------------
 *
 * This Cordova plugin works as follow:
 * Javascript side is building this plugin like Chainable calls to do just one scan action.
 * When an action is called such as :readblock, it sends this order to the @execute() Android meth. and
 * this method calls an object called the scanActionBuilder that prepares the next scan action. If it needs
 * a key that was not set, a KeyNotDefinedException is thrown and the @errorHandle meth.
 * sends an error to javascript, so the javascript won't call the scan action.
 *
 * The keys given to initcard, setkeya and setkeyb are encrypted hex strings.
 */
public class Cordova extends CordovaPlugin {

    private static final String TAG = "sunmi_cards Cordova";

    /**
     * The pending intent used by the NFC foreground dispatch
     */
    PendingIntent pi;
    /**
     * The device NFC adapter, null when there is none or on P1N devices
     */
    private NfcAdapter nfcAdapter;
    /**
     * The scan builder, is building action before sending it to the deviceReader to execute it
     */
    private ScanAction.ScanActionBuilder scanActionBuilder = new ScanAction.ScanActionBuilder();
    /**
     * the max sector of the mifare card
     */
    private int maxSector = 16;
    /**
     * the link to the scanner executor
     */
    private DeviceReaderAdapter deviceReader;


    /**
     * Starting NFC driver.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        MyLog.i(TAG, " -- Init SUNMI PAY sdk --");
        if(isP1N()) {
            new SunmiAPP(cordova.getActivity());
        }else {
            /* Other devices use the Android NFC foreground dispatch */
            setupIntent(cordova.getActivity());
        }

    }


    @Override
    public void onNewIntent(Intent intent) {
        MyLog.i(TAG, "New intent");
        super.onNewIntent(intent);

        Tag mytag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        if(mytag != null) {
            ((DeviceReader) deviceReader).onCardDetected_fromIntent(mytag);
        }
    }

    @Override
    public void onPause(boolean multitasking) {
        MyLog.i(TAG, "ON Pause!");
        /* Here if the device is on pause we stop listening for NFC */
        super.onPause(multitasking);
        stopListening();
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
    }


    /* ****************************************************************************************
     * ************************************ UTILS FUNCTION ************************************
     * ****************************************************************************************
     */

    /**
     * Enable NFC foreground scan
     */
    private void startListening() {
        if(!isP1N()) {
            if (nfcAdapter != null) {
                MyLog.i(TAG, "Is listening for NFC request");
                nfcAdapter.enableForegroundDispatch(cordova.getActivity(), pi, null, null);
            }
        }
    }

    /**
     * Stop the NFC foreground listening
     */
    private void stopListening() {
        if(!isP1N()) {
            if (nfcAdapter != null) {
                nfcAdapter.disableForegroundDispatch(cordova.getActivity());
            }
        }
    }

    /**
     * Setup the NFC adapter and the pending intent used by the foreground dispatch
     */
    private void setupIntent(Activity mActivity) {
        nfcAdapter = NfcAdapter.getDefaultAdapter(mActivity);
        Intent nfcIntent = new Intent(mActivity, mActivity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        pi = PendingIntent.getActivity(mActivity, 0, nfcIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }


    private boolean isP1N(){
        return (Build.MODEL.startsWith("P1N"));
    }

    /* ************************************************************************************
     * ************************************** ACTION ***************************************
     * ************************************************************************************
     */

    /* Function called from javascript */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        boolean actionValid;


        MyLog.i(TAG, "Action Name: " + action);

        MyLog.i(TAG, "Model name: " + Build.MODEL);
        /* A new reader only for a new scan: the armed one keeps its scan's callback until then */
        if(deviceReader == null || action.equals("scan")) {
            if (deviceReader != null)
                deviceReader.cancelCheckCard();
            if(isP1N()){
                deviceReader = new DeviceReaderSunmi(callbackContext, cordova.getActivity());
            }else{
                deviceReader = new DeviceReader(callbackContext, cordova.getActivity());
            }
        }

        /* Tell the max sector of the MifareCard: 16 by default */
        if (action.equals("sectormaxnumber")) {
            maxSector = args.getInt(0);
            actionValid = true;
        }
        /* Init a card with key A and/or key B depending on the procedure: all, authA or authB */
        else if (action.equals("initcard")) {
            /* careful here the args(0) and args(1) are encrypted */
            String userkeyA = Utils.decrypt(args.getString(0));
            String userkeyB = Utils.decrypt(args.getString(1));

            scanActionBuilder.setKeyA(userkeyA).setKeyB(userkeyB);

            String init_procedure = args.getString(2);
            MyLog.i(TAG, " init with -> "+init_procedure);

            try {
                if (init_procedure.equals("all") || init_procedure.equals("authB"))
                    scanActionBuilder.initCard(ScanAction.ScanActionBuilder.key_type_b, maxSector);
                if (init_procedure.equals("all") || init_procedure.equals("authA"))
                    scanActionBuilder.initCard(ScanAction.ScanActionBuilder.key_type_a, maxSector);
            } catch (KeyNotDefinedException e) {
                errorHandle(callbackContext, e);
            }

            actionValid = true;
        }
        /* Return boolean: if the device can use NFC  */
        else if (action.equals("isAvailable")) {
            callbackContext.sendPluginResult(new PluginResult(
                    PluginResult.Status.OK, isP1N() || nfcAdapter != null));

            actionValid = true;
        }
        /* Return boolean: if the device has the NFC feature */
        else if (action.equals("hasNFC")) {
            PackageManager mPackageManager = cordova.getActivity().getPackageManager();

            callbackContext.sendPluginResult(new PluginResult(
                            PluginResult.Status.OK,
                            (mPackageManager.hasSystemFeature(PackageManager.FEATURE_NFC) || isP1N()))
            );
            actionValid = true;
        }
        /* Set the keyA/B custom string */
        else if (action.equals("setkeya")) {
            /* keyValue will be encrypted ! */
            String userkey = Utils.decrypt(args.getString(0));
            scanActionBuilder.setKeyA(userkey);
            actionValid = true;
        }
        else if (action.equals("setkeyb")) {
            /* keyValue will be encrypted ! */
            String userkey = Utils.decrypt(args.getString(0));
            scanActionBuilder.setKeyB(userkey);
            actionValid = true;
        }
        /* Return boolean: if the keyA/B is set  */
        else if (action.equals("haskeya")) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, scanActionBuilder.hasKeyA()));
            actionValid = true;
        }
        else if (action.equals("haskeyb")) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, scanActionBuilder.hasKeyB()));
            actionValid = true;
        }
        /* Drop the pending actions, keeping the keys, and stop scanning */
        else if (action.equals("raz")) {
            scanActionBuilder = new ScanAction.ScanActionBuilder().copyKeys(scanActionBuilder);

            try {
                stopListening();
            }
            catch (Exception e) {
                MyLog.e(TAG, "Failed to stop listenning", e);
            }

            deviceReader.cancelCheckCard();
            actionValid = true;
        }
        /* Run the built actions on the next card detected */
        else if (action.equals("scan")) {
            int timeout = args.getInt(0);

            deviceReader.cancelCheckCard();

            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);


            ScanAction onScanActions = scanActionBuilder.build();
            MyLog.i(TAG, onScanActions.toString());

            if (scanActionBuilder.willInitCard())
                deviceReader.setKeepScanningCmdError(true);
            else {
                deviceReader.setKeepScanningCmdError(false);
                scanActionBuilder.checkCardInit();
            }

            try {
                stopListening();
                startListening();
            }
            catch (Exception e) {
                MyLog.e(TAG, "Failed to start listenning", e);
            }

            deviceReader.newScan(timeout, onScanActions.getCommands());

            /* Start a fresh builder for the next scan, keeping only the keys */
            scanActionBuilder = new ScanAction.ScanActionBuilder().copyKeys(scanActionBuilder);
            actionValid = true;
        }
        else if (action.equals("decrement")) {
            int value = args.getInt(1);
            BlockName blockName = BlockName.fromString(args.getString(0));
            if (isNotCorrectBlock(blockName,callbackContext)){
                actionValid = true;
            }else {
                try {
                    scanActionBuilder.decrement(blockName, value);
                } catch (KeyNotDefinedException e) {
                    errorHandle(callbackContext, e);
                }
                actionValid = true;
            }
        }
        else if (action.equals("read")) {
            BlockName blockName = BlockName.fromString(args.getString(0));
            if (isNotCorrectBlock(blockName,callbackContext)){
                actionValid = true;
            }else {
                try {
                    scanActionBuilder.readValue(blockName);
                } catch (KeyNotDefinedException e) {
                    errorHandle(callbackContext, e);
                }
                actionValid = true;
            }
        }
        else if (action.equals("readblock")) {
            BlockName blockName = BlockName.fromString(args.getString(0));
            if (isNotCorrectBlock(blockName,callbackContext)){
                actionValid = true;
            }else {
                try {
                    scanActionBuilder.readBlockName(blockName);
                } catch (KeyNotDefinedException e) {
                    errorHandle(callbackContext, e);
                }
                actionValid = true;
            }
        }
        else if (action.equals("writeblock")) {
            String value = args.getString(0);

            BlockName blockName = BlockName.fromString(args.getString(1));
            if (isNotCorrectBlock(blockName,callbackContext)){
                actionValid = true;
            }else {
                try {
                    scanActionBuilder.writeBlockName(blockName, value);
                } catch (KeyNotDefinedException e) {
                    errorHandle(callbackContext, e);
                }
                actionValid = true;
            }
        }
        else if (action.equals("razvalue")) {
            BlockName blockName = BlockName.fromString(args.getString(0));
            if (isNotCorrectBlock(blockName,callbackContext)){
                actionValid = true;
            }else {

                try {
                    scanActionBuilder.initValue(blockName.value_block());
                } catch (KeyNotDefinedException e) {
                    errorHandle(callbackContext, e);
                }
                actionValid = true;
            }
        }
        else if (action.equals("increment")) {
            BlockName blockName = BlockName.fromString(args.getString(0));
            if (isNotCorrectBlock(blockName,callbackContext)){
                actionValid = true;
            }else {
                int value = args.getInt(1);

                try {
                    scanActionBuilder.increment(blockName, value);
                } catch (KeyNotDefinedException e) {
                    errorHandle(callbackContext, e);
                }
                actionValid = true;
            }
        }
        else {
            actionValid = false;
        }

        return actionValid;
    }

    /* ******** ERROR HANDLE ******* */


    private void errorHandle(CallbackContext callbackContext, KeyNotDefinedException e) {
        callbackContext.error(e.msgErrorJson());
    }

    private boolean isNotCorrectBlock(BlockName block, CallbackContext callbackContext){
        boolean isNotCorrect = false;
        if(block == BlockName.NOPE){
            callbackContext.error("{ from: 'isNotCorrectBlock', log: 'The blockname pass as parameter is invalid' }");
            isNotCorrect = true;
        }
        return isNotCorrect;
    }
}
