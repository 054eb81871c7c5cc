/*
 * Subtracts an amount from a value block. It first reads the current value and refuses the change
 * when the balance would go below zero.
 */
package eDialog.nfc_cmd.commands;

import eDialog.callback_msg.CallbackMsg;
import eDialog.deviceReader.DeviceReaderAdapter;
import eDialog.utils.Utils;

public class MifareDecValue extends MifareDefault implements Command {

  private int value;

  public MifareDecValue(int blockAddress, int value) {
    super(blockAddress);
    this.value = value;
  }

  public void execute(DeviceReaderAdapter act, CallbackMsg callbackMsg) {
    try{

      // A value block reads back as 4 bytes, decoded from offset 0 into an int.
      byte[] block_data_read = new byte[4];

      int res_block_read = act.mifareReadValue(blockAddress, block_data_read);
      // A failed read is taken to mean the block holds no formatted value, so nothing is
      // decremented.
      if(res_block_read != 0){
        callbackMsg.addMessageFromCmd(blockName, CallbackMsg.Status.ERROR, "{ " + this.toString() + ", error: 'transaction', log : 'No formatted wallet value. Please write block values to M1 first'}");
      }
      else{
        int value_read = Utils.bytesToInt(block_data_read, 0);
        int new_value = value_read - value;
        // The check uses the local read, before anything is sent to the card: balance 50 and
        // amount 70 give -20, so the card is left untouched and 50 is reported.
        if(new_value < 0){
          callbackMsg.addMessageFromCmd(blockName, CallbackMsg.Status.ERROR, "{ " + this.toString() + ", error: 'transacton', log: 'Not enough money', value:'" + value_read + "'}");
        }
        else {
          // decrement the value block by the requested amount
          byte[] block_data = Utils.intToBytes(value);
          int res_block = act.mifareDecValue(blockAddress, block_data);
          if (res_block == 0) {
            // The reported balance is computed locally, not read back from the card: balance 50
            // and amount 30 report 20.
            callbackMsg.addMessageFromCmd(blockName, CallbackMsg.Status.OK, "{ " + this.toString() + ", log : 'decrement value OK', value: '" + (value_read - value) + "'}");
          }
          else {
            callbackMsg.addMessageFromCmd(blockName, CallbackMsg.Status.ERROR, "{ " + this.toString() + ", log : 'failed to decrement value', CODE: '" + res_block + "'}");
          }
        }
      }
    } catch (Exception e) {
      callbackMsg.addMessageFromCmd(blockName, CallbackMsg.Status.ERROR, "{ " + this.toString() + ", log : 'failed to decrement value', msg: '" + e.toString() + "'}");
    }
  }

}
