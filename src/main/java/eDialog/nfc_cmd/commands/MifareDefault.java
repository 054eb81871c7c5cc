/*
 * Shared base for the single-block commands. It holds the block address, the name looked up from
 * it, and a list of child commands that are dropped from a pending list when this command fails.
 */
package eDialog.nfc_cmd.commands;

import eDialog.BlockLayout.BlockName;

import java.util.ArrayList;
import java.util.List;

public abstract class MifareDefault implements Command {

    public static final String TAG = "sunmi_cards MifareCommand";
    private List<Command> childCommand = new ArrayList<>();

    public int blockAddress;
    public BlockName blockName;


    /**
     * Equality uses only the exact class, address and name, so two writes with different data
     * still compare equal; removeAll in onFailExecute depends on this.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MifareDefault)) return false;
        if (!getClass().equals(o.getClass())) return false;

        MifareDefault that = (MifareDefault) o;

        if (blockAddress != that.blockAddress) return false;
        if (blockName != that.blockName) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = blockAddress;
        result = 31 * result + (blockName != null ? blockName.hashCode() : 0);
        return result;
    }


    /**
     * blockName is looked up from the address; subclasses may overwrite it afterwards.
     */
    public MifareDefault(int blockAddress) {
        this.blockAddress = blockAddress;
        this.blockName = BlockName.getNameFromBlockId(this.blockAddress);
    }

    @Override
    public void addChildCommand(Command command) {
        this.childCommand.add(command);
    }

    /**
     * Each child first prunes its own children, then this command's direct children are removed,
     * so the whole subtree leaves command_list.
     */
    @Override
    public void onFailExecute(List<Command> command_list) {
        for (Command command : childCommand) {
            command.onFailExecute(command_list);
        }
        if (childCommand != null) {
            command_list.removeAll(childCommand);
        }
    }

    /**
     * Supplies the opening fields of every JSON-like message.
     */
    public String toString(){
        return "from: '" + this.getClass().getSimpleName() + "', block: '" +  blockAddress + "'";
    }

}
