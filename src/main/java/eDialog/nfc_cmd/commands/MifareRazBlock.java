package eDialog.nfc_cmd.commands;

/**
 * Resets a block: writes 16 zero bytes to it.
 */
public class MifareRazBlock extends MifareWrite implements Command {

    public MifareRazBlock(int blockAddress) {
        super(blockAddress, new byte[16]);
    }

}
