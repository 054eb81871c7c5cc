/*
 * Adapts the shared callback message to a Cordova callback: commands record per-block results
 * through addMessageFromCmd, which also logs each one, and sendResultAllCommands turns everything
 * into JSON with toJson and sends it as one OK plugin result. verifyJSON guards that send by
 * parsing the string and putting a fixed error object in its place when parsing fails.
 */
package com.dialog.cards;

import eDialog.BlockLayout.BlockName;
import eDialog.callback_msg.CallbackMsg;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class CordovaCallbackMsg extends CallbackMsg {

    private static final String TAG = "sunmi_cards";

    private CallbackContext mCallbackContext;

    public CordovaCallbackMsg(CallbackContext callbackContext){
    mCallbackContext = callbackContext;
    }


    public static JSONObject verifyJSON(String inputString){
        JSONObject temp;

        try {
            temp = new JSONObject(inputString);
        } catch (JSONException e) {
            MyLog.w(TAG, "ERROR json: " + inputString);
            MyLog.e(TAG, "ERROR json: ", e);

            // The fallback literal is accepted by the lenient org.json parser, so this recursive
            // call parses on its first try and the recursion ends.
            temp = verifyJSON(" {ERROR: 'java: json not formatted correctly'} ");
        }

        return temp;

    }
    @Override
    public void sendResultAllCommands() {
        PluginResult resultJS = new PluginResult(PluginResult.Status.OK, CordovaCallbackMsg.verifyJSON(toJson()));
        mCallbackContext.sendPluginResult(resultJS);
    }

    @Override
    public CallbackMsg addMessageFromCmd(BlockName blockName, Status status, String message) {
        MyLog.i(TAG, blockName.name()+": "+status.name() + " : " + message);
        return super.addMessageFromCmd(blockName, status, message);
    }
}
