package eDialog.nfc_cmd.commands;

import eDialog.callback_msg.CallbackMsg;
import eDialog.deviceReader.DeviceReaderAdapter;

/**
 * Use this command to write to Sector Trailer (all other will result in ERROR)
 *
 */
public class MifareWriteToSectorTrailer extends MifareWrite implements Command {

    public MifareWriteToSectorTrailer(int blockAddress, byte[] blockData) {
        super(blockAddress, blockData);
    }

    @Override
    public void execute(DeviceReaderAdapter act, CallbackMsg callbackMsg) {
        // only the trailer block (block 3 of each 4-block sector) may be written

        if (!MifareWriteToSectorTrailer.isTrailer(blockAddress)) {
            callbackMsg.addMessageFromCmd(blockName, CallbackMsg.Status.ERROR, "{ " + this.toString()  + ", log : 'Not a Sector Trailer!!'}");
        } else {
            super.execute(act, callbackMsg);
        }

    }

    private static boolean isTrailer(int blockAddress) {
        // True for addresses 3, 7, 11 and so on. For example, (7 - 3) % 4 == 0, while (4 - 3) % 4
        // == 1.
        return (blockAddress -3) % 4 == 0;
    }
}
