/*
 * Reads one 16-byte block and reports its bytes as text in an OK message. It reports an ERROR when
 * the reader returns a nonzero code or throws.
 */
package eDialog.nfc_cmd.commands;

import eDialog.callback_msg.CallbackMsg;
import eDialog.deviceReader.DeviceReaderAdapter;

import org.json.JSONObject;

public class MifareRead extends MifareDefault implements Command {

    public MifareRead(int blockAddress) {
        super(blockAddress);
    }

    public void execute(DeviceReaderAdapter act, CallbackMsg callbackMsg) {

        try{
            byte[] block_data = new byte[16];
            int res_block = act.mifareReadBlock(blockAddress, block_data);
            if(res_block != 0){
                callbackMsg.addMessageFromCmd(blockName, CallbackMsg.Status.ERROR, "{ " + this.toString() +  ", log : 'failed to read'}");
            }
            else{
                // The bytes are decoded with the platform default charset. trim drops leading and
                // trailing control bytes such as zero padding, and JSONObject.quote escapes the
                // text for the message.
                String value = new String(block_data);
                callbackMsg.addMessageFromCmd(blockName, CallbackMsg.Status.OK, "{ " + this.toString() +  ", block : "+ JSONObject.quote(value.trim()) + "}");
            }

        } catch (Exception e) {
            callbackMsg.addMessageFromCmd(blockName, CallbackMsg.Status.ERROR, "{ " + this.toString() +  ", log : 'failed to read value', msg: '"+ e.toString() + "'}");
        }
    }

}
