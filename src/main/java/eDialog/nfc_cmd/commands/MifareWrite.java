/*
 * Writes caller-supplied bytes to one block and records OK or ERROR with the reader's code.
 */
package eDialog.nfc_cmd.commands;

import eDialog.callback_msg.CallbackMsg;
import eDialog.deviceReader.DeviceReaderAdapter;

public class MifareWrite extends MifareDefault implements Command {

    private byte[] blockData;

    public MifareWrite(int blockAddress, byte[] blockData) {
        super(blockAddress);
        // blockData is passed to the reader as given; its length is not checked here.
        this.blockData = blockData;
    }

    @Override
    public void execute(DeviceReaderAdapter act, CallbackMsg callbackMsg) {

        try{
            // A result of 0 means the write succeeded; exceptions are caught and reported as
            // ERROR.
            int res_block = act.mifareWriteBlock(blockAddress, blockData);
            if(res_block == 0){
                callbackMsg.addMessageFromCmd(blockName, CallbackMsg.Status.OK, "{ " + this.toString() + ", log : 'writeBlock OK'}");
            }
            else{
                callbackMsg.addMessageFromCmd(blockName, CallbackMsg.Status.ERROR, "{ " + this.toString()  + ", log : 'failed to writeBlock', CODE: '"+ res_block + "'}");
            }
        } catch (Exception e) {
            callbackMsg.addMessageFromCmd(blockName, CallbackMsg.Status.ERROR, "{ " + this.toString()  + ", log : 'failed to writeBlock', msg: '"+ e.toString() + "'}");
        }
    }

}
