/*
 * Authenticates one card block with a given key type and key through the reader. It records the
 * result as an OK or ERROR message under the block's name, and neither failures nor exceptions
 * propagate to the caller.
 */
package eDialog.nfc_cmd.commands;

import eDialog.callback_msg.CallbackMsg;
import eDialog.deviceReader.DeviceReaderAdapter;
import eDialog.nfc_cmd.ScanAction;
import eDialog.utils.Utils;

public class MifareAuth extends MifareDefault implements Command {
    int keyType;
    byte[] key;

    /**
     * keyType is compared against the builder's key A constant only when logging; blockAddress
     * also sets blockName through the base constructor.
     */
    public MifareAuth(int keyType, int blockAddress, byte[] key) {
        super(blockAddress);
        this.keyType = keyType;
        this.key = key;
    }

    @Override
    public void execute(DeviceReaderAdapter act, CallbackMsg callbackMsg) {
        try {
            int res = act.mifareAuth(keyType, blockAddress, key);
            // A result of 0 means the reader accepted the key; any other value is copied into the
            // message as CODE.
            if (res == 0) {
                callbackMsg.addMessageFromCmd(blockName, CallbackMsg.Status.OK, "{ " + this.toString() + ",log : 'auth ok'}");
            } else {
                // Key A is logged as 'A'; any other key type is logged as 'B'.
                char keyChar = keyType == ScanAction.ScanActionBuilder.key_type_a ? 'A' : 'B';
                // The key is logged as asterisks followed by its hex text with the first ten
                // characters dropped.
                callbackMsg.addMessageFromCmd(blockName, CallbackMsg.Status.ERROR, "{ " + this.toString() + ", log : 'failed to auth', keyType: '" + keyChar + "' , keyValue: '**********" + Utils.bytesToHexString(key).substring(10)+ "', CODE: '"+ res + "'}");
            }
        } catch (Exception e) {
            // Exceptions become an ERROR message, so callers such as the multi-block commands read
            // the last status instead of catching.
            callbackMsg.addMessageFromCmd(blockName, CallbackMsg.Status.ERROR, "{ " + this.toString() + ", log : 'failed to auth', msg: '" + e.toString() + "'}");
        }
    }
}
