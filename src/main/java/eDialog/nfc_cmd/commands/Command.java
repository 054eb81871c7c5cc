/*
 * Contract for a card command that runs against a reader, logs results to a message collector, and
 * manages child commands.
 */
package eDialog.nfc_cmd.commands;

import eDialog.callback_msg.CallbackMsg;
import eDialog.deviceReader.DeviceReaderAdapter;

import java.util.List;

public interface Command {

    void execute(DeviceReaderAdapter act, CallbackMsg callbackMsg);

    void addChildCommand(Command command);

    void onFailExecute(List<Command> command_list);
}
