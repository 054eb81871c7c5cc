/*
 * Writes one buffer across several blocks: each block is authenticated with key B and then gets
 * the next 16 bytes of the buffer. The first failure stops the loop and leaves the earlier blocks
 * already written. A single OK is added only when every block succeeds.
 */
package eDialog.nfc_cmd.commands;

import eDialog.callback_msg.CallbackMsg;
import eDialog.deviceReader.DeviceReaderAdapter;
import eDialog.nfc_cmd.ScanAction;

public class MifareWriteMultiple extends MifareDefault implements Command {

    private final byte[] key;
    private final int[] blockAddress_multiple;
    private byte[] blockData;

    /**
     * The address array must be non-empty, and the first address sets blockName. blockData needs
     * at least 16 bytes per address.
     */
    public MifareWriteMultiple(int[] blockAddress, byte[] blockData, byte[] key) {
        super(blockAddress[0]);
        this.key = key;
        this.blockAddress_multiple = blockAddress;
        this.blockData = blockData;
    }

    @Override
    public void execute(DeviceReaderAdapter act, CallbackMsg callbackMsg) {
        try{
            int start = 0;

            for (int block:
                    blockAddress_multiple) {

                // auth on the block
                MifareAuth auth = new MifareAuth(ScanAction.ScanActionBuilder.key_type_b, block, key);
                auth.execute(act, callbackMsg);
                // Every block is authenticated with key B. A failed auth stops before
                // that block is written.
                if(callbackMsg.getLastStatus() == CallbackMsg.Status.ERROR) {
                    callbackMsg.addMessageFromCmd(blockName, CallbackMsg.Status.ERROR, "{ " + this.toString() +  ", log : 'failed to write multiple (auth on block: "+ block  + ") '}");
                    return;
                }

                // init data to write
                byte[] blockData_tmp = new byte[16];
                // Blocks {4, 5, 6} get bytes 0-15, 16-31 and 32-47. A shorter buffer makes
                // arraycopy throw, which the catch reports as ERROR after the earlier blocks were
                // written.
                System.arraycopy(blockData, start, blockData_tmp, 0, 16);
                start += 16; // for next block

                int res_block = act.mifareWriteBlock(block, blockData_tmp);
                if (res_block != 0) {
                    callbackMsg.addMessageFromCmd(blockName, CallbackMsg.Status.ERROR, "{ " + this.toString()  + ", log : 'failed to write multiple'}");
                    return;
                }

            }

            callbackMsg.addMessageFromCmd(blockName, CallbackMsg.Status.OK, "{ " + this.toString() + ", log : 'writeBlockMultiple OK'}");

        } catch (Exception e) {
            callbackMsg.addMessageFromCmd(blockName, CallbackMsg.Status.ERROR, "{ " + this.toString()  + ", log : 'failed to writeBlockMultiple', msg: '"+ e.toString() + "'}");
        }

    }

}
