/*
 * Reads several blocks as one text value. Each block is authenticated with key A and read in
 * order, and the 16-byte contents are joined and reported once. The first failure stops the loop
 * and reports an ERROR, so partial text is never reported.
 */
package eDialog.nfc_cmd.commands;

import eDialog.callback_msg.CallbackMsg;
import eDialog.deviceReader.DeviceReaderAdapter;
import eDialog.nfc_cmd.ScanAction;
import eDialog.utils.Utils;

import org.json.JSONObject;

public class MifareReadMultiple extends MifareDefault implements Command {

    private final byte[] key;
    private final int[] blockAddress_multiple;

    /**
     * The array must have at least one entry, or indexing the first address throws here. That
     * first address sets blockName for every message.
     */
    public MifareReadMultiple(int[] blockAddress, byte[] key) {
        super(blockAddress[0]);
        this.key = key;
        this.blockAddress_multiple = blockAddress;
    }

    public void execute(DeviceReaderAdapter act, CallbackMsg callbackMsg) {

        try {
            byte[] value_result = {};
            for (int block :
                    blockAddress_multiple) {

                // auth on the block
                MifareAuth auth = new MifareAuth(ScanAction.ScanActionBuilder.key_type_a, block, key);
                auth.execute(act, callbackMsg);
                // MifareAuth records its outcome rather than throwing, so the last status tells
                // whether auth on this block failed.
                if(callbackMsg.getLastStatus() == CallbackMsg.Status.ERROR) {
                    // A failed auth leaves two ERROR entries: the auth's own and this one naming
                    // the block.
                    callbackMsg.addMessageFromCmd(blockName, CallbackMsg.Status.ERROR, "{ " + this.toString() +  ", log : 'failed to read multiple (auth on block: "+ block  + ") '}");
                    return;
                }

                byte[] block_data = new byte[16];
                int res_block = act.mifareReadBlock(block, block_data);
                if (res_block != 0) {
                    callbackMsg.addMessageFromCmd(blockName, CallbackMsg.Status.ERROR, "{ " + this.toString() + ", log : 'failed to read'}");
                    return;
                }
                // Blocks {4, 5, 6} give 48 bytes in address order, which are decoded and trimmed
                // as one string below.
                value_result = Utils.concat(value_result, block_data);
            }

            callbackMsg.addMessageFromCmd(blockName, CallbackMsg.Status.OK, "{ " + this.toString() + ", block : " + JSONObject.quote(new String(value_result).trim()) + "}");

        } catch (Exception e) {
            callbackMsg.addMessageFromCmd(blockName, CallbackMsg.Status.ERROR, "{ " + this.toString() + ", log : 'failed to read value', msg: '" + e.toString() + "'}");
        }

    }

}
