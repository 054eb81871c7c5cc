/*
 * Reads a value block's 4-byte value, decodes it from offset 0 as an int and reports it. It
 * reports an unformatted wallet when the read returns a nonzero code.
 */
package eDialog.nfc_cmd.commands;

import eDialog.callback_msg.CallbackMsg;
import eDialog.deviceReader.DeviceReaderAdapter;
import eDialog.utils.Utils;

public class MifareReadValue extends MifareDefault implements Command {

  public MifareReadValue(int blockAddress) {
    super(blockAddress);
  }

  public void execute(DeviceReaderAdapter act, CallbackMsg callbackMsg) {
    try{
      byte[] block_data = new byte[4];
      int res_block = act.mifareReadValue(blockAddress, block_data);
      if(res_block != 0){
        callbackMsg.addMessageFromCmd(blockName, CallbackMsg.Status.ERROR, "{ " + this.toString() +  ", log : 'No formatted wallet value. Please write block values to M1 first'}");
      }
      else{
        int value = Utils.bytesToInt(block_data, 0);
        // The number is wrapped in spaces inside the quotes.
        callbackMsg.addMessageFromCmd(blockName, CallbackMsg.Status.OK, "{ " + this.toString() + ", value : ' "+ value + " '}");
      }
    } catch (Exception e) {
      callbackMsg.addMessageFromCmd(blockName, CallbackMsg.Status.ERROR, "{ " + this.toString()  + ", log : 'failed to read value', msg: '"+ e.toString() + "'}");
    }
  }

}
