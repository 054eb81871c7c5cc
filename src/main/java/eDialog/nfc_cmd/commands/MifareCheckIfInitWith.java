/*
 * Probes whether a card accepts the given key on a block. It reuses the auth call but reports
 * under the extra-info name instead of the block's own.
 */
package eDialog.nfc_cmd.commands;

import eDialog.BlockLayout.BlockName;
import eDialog.callback_msg.CallbackMsg;
import eDialog.deviceReader.DeviceReaderAdapter;
import eDialog.utils.Utils;

/**
 * check if the card is initialised with the given key (a failed auth is reported as SILENT_ERROR)
 *
 */
public class MifareCheckIfInitWith extends MifareAuth implements Command {

    public MifareCheckIfInitWith(int keyType, int blockAddress, byte[] key) {
        super(keyType, blockAddress, key);
        // Overwrites the name the base constructor looked up from the address, so every message
        // from this command is filed under EXTRA_INFO.
        blockName = BlockName.EXTRA_INFO;
    }

    @Override
    public void execute(DeviceReaderAdapter device, CallbackMsg callbackMsg) {
        try {
            int res = device.mifareAuth(keyType, blockAddress, key);
            // Success adds init: true to the OK message. A rejected key is the expected "not
            // initialised" answer, which is why it gets the non-error status.
            if (res == 0) {
                callbackMsg.addMessageFromCmd(blockName, CallbackMsg.Status.OK, "{ " + this.toString() + ", init: true ,log : 'Card is init'}");
            } else {
                callbackMsg.addMessageFromCmd(blockName, CallbackMsg.Status.SILENT_ERROR, "{ " + this.toString() + ", log : 'Card is not init', keyType: '" + keyType + "' , keyValue: '**********" + Utils.bytesToHexString(key).substring(10)+ "', CODE: '"+ res + "'}");
            }
        } catch (Exception e) {
            // Only a thrown exception is reported as a real ERROR.
            callbackMsg.addMessageFromCmd(blockName, CallbackMsg.Status.ERROR, "{ " + this.toString() + ", log : 'failed to check if card is init', msg: '" + e.toString() + "'}");
        }
    }

}
