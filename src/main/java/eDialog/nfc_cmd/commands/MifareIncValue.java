/*
 * Adds an amount to a value block through the reader. It reads the block first, so unformatted
 * blocks are rejected and the new total can be reported.
 */
package eDialog.nfc_cmd.commands;

import eDialog.callback_msg.CallbackMsg;
import eDialog.deviceReader.DeviceReaderAdapter;
import eDialog.utils.Utils;

public class MifareIncValue extends MifareDefault implements Command {

    private int value;

    public MifareIncValue(int blockAddress, int value) {
        super(blockAddress);
        this.value = value;
    }

    public void execute(DeviceReaderAdapter act, CallbackMsg callbackMsg) {
        try{

            byte[] block_data_read = new byte[4];

            // A failed read is reported as an unformatted wallet, and no increment is attempted.
            int res_block_read = act.mifareReadValue(blockAddress, block_data_read);
            if(res_block_read != 0){
                callbackMsg.addMessageFromCmd(blockName, CallbackMsg.Status.ERROR, "{ " + this.toString() + ", log : 'No formatted wallet value. Please write block values to M1 first'}");
            }
            else{
                // Only the amount is sent to the card as bytes; the value that was read is kept
                // for the message.
                int value_read = Utils.bytesToInt(block_data_read, 0);
                byte[] block_data = Utils.intToBytes(value);
                int res_block = act.mifareIncValue(blockAddress, block_data);
                if(res_block == 0){
                    // The total is computed locally as value plus value_read: a read of 100 and an
                    // amount of 25 report 125.
                    callbackMsg.addMessageFromCmd(blockName, CallbackMsg.Status.OK, "{ " + this.toString() + ", log : 'incremente value OK', value: '" + (value + value_read) + "'}");
                }
                else{
                    callbackMsg.addMessageFromCmd(blockName, CallbackMsg.Status.ERROR, "{ " + this.toString() +  ", log : 'failed to Incremente value', CODE: '"+ res_block + "'}");
                }

            }

        } catch (Exception e) {
            // Exceptions, including any thrown by the read, become an ERROR message.
            callbackMsg.addMessageFromCmd(blockName, CallbackMsg.Status.ERROR, "{ " + this.toString() +  ", log : 'failed to Incremente value', msg: '"+ e.toString() + "'}");
        }
    }

}
