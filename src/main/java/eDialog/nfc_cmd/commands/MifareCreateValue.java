/*
 * Formats one block as a value block through the reader and records OK or ERROR under the block's
 * name.
 */
package eDialog.nfc_cmd.commands;

import eDialog.callback_msg.CallbackMsg;
import eDialog.deviceReader.DeviceReaderAdapter;

public class MifareCreateValue extends MifareDefault implements Command {

    public MifareCreateValue(int blockAddress) {
        super(blockAddress);
    }

    public void execute(DeviceReaderAdapter act, CallbackMsg callbackMsg) {
        try {
            // A return of 0 means the block was initialised; any other code is copied into the
            // ERROR message, and exceptions are caught and reported the same way.
            int res_block = act.mifareInitValue(blockAddress);
            if (res_block == 0) {
                callbackMsg.addMessageFromCmd(blockName, CallbackMsg.Status.OK, "{ " + this.toString() + ", log : 'create value OK'}");
            } else {
                callbackMsg.addMessageFromCmd(blockName, CallbackMsg.Status.ERROR, "{ " + this.toString() + ", log : 'failed to create value', CODE: '" + res_block + "'}");
            }
        } catch (Exception e) {
            callbackMsg.addMessageFromCmd(blockName, CallbackMsg.Status.ERROR, "{ " + this.toString() + ", log : 'failed to create value', msg: '" + e.toString()  + "'}");
        }
    }

}
