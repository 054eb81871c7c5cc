/*
 * Base class for a card reader. Subclasses supply the raw Mifare operations, the card UUID and
 * scan control, while the shared code runs a queued command list once a card is found. onCardFound
 * records the UUID, executes each command against this adapter and removes it from the list. On
 * the first ERROR status it passes the remaining list to the failing command's onFailExecute and
 * then to onCommandError, which either retries or reports. Results leave through the CallbackMsg's
 * sendResultAllCommands.
 */
package eDialog.deviceReader;

import eDialog.BlockLayout.BlockName;
import eDialog.callback_msg.CallbackMsg;
import eDialog.nfc_cmd.commands.Command;

import java.util.Iterator;
import java.util.List;

public abstract class DeviceReaderAdapter {

	// -----------------------------------------------
	// Card commands to implement
	// -----------------------------------------------
	public abstract int mifareReadBlock(int block, byte[] readdata) throws Exception;
	public abstract int mifareWriteBlock(int block, byte[] writedata) throws Exception;

	// writes a value block holding 0 (value, inverted value, value, address bytes)
	public int mifareInitValue(int block) throws Exception {
		return mifareWriteBlock(block, new byte[]{0, 0, 0, 0, -1, -1, -1, -1, 0, 0, 0, 0, 18, -19, 18, -19});
	}
	public abstract int mifareDecValue(int block, byte[] decval) throws Exception;
	public abstract int mifareIncValue(int block, byte[] incval) throws Exception;
	public abstract int mifareReadValue(int block, byte[] data) throws Exception;
	public abstract int mifareAuth(int key_type, int block, byte[] key) throws Exception;
	
	public abstract String getUUID();
	public abstract void newScan(int timeout, List<Command> commands);
	public abstract void retryCommand(CallbackMsg callbackMsgWITHreceiver, List<Command> commands);
	public abstract void cancelCheckCard();

	public void onAllCommandExecuted(CallbackMsg callbackMsgWITHreceiver){
	    callbackMsgWITHreceiver.sendResultAllCommands();
	}
	
	public void onCommandError(CallbackMsg callbackMsgWITHreceiver, List<Command> commands){
	    // Retries only while commands remain and retrying is enabled. Otherwise it reports, but
	    // only if the message holds an entry; when reached from onCardFound it holds at least the
	    // UUID entry.
	    if(commands!=null && !commands.isEmpty() && keepScanningCmdError()){
	        retryCommand(callbackMsgWITHreceiver,commands);
	    }
    	else if(callbackMsgWITHreceiver.iterator().hasNext()){
	        onLastCommandError(callbackMsgWITHreceiver);
    	}    
	}

	public void onLastCommandError(CallbackMsg callbackMsgWITHreceiver){
	    callbackMsgWITHreceiver.sendResultAllCommands();
	}

    /**
     * Enabled by default, so a failure retries until setKeepScanningCmdError(false) is called.
     */
    private boolean keepScanningCmdError = true;
    public void setKeepScanningCmdError(boolean bool){
	    this.keepScanningCmdError = bool;
    }

    public boolean keepScanningCmdError(){
	    return  this.keepScanningCmdError;
    }
	
	public void onCardFound(CallbackMsg callbackMsgWITHreceiver, List<Command> commands){
		
		callbackMsgWITHreceiver.addMessageFromCmd(BlockName.UUID, CallbackMsg.Status.OK, getUUID());
		if(commands == null || commands.isEmpty()){
			onAllCommandExecuted(callbackMsgWITHreceiver);
			return;
		}
		
		Iterator<Command> commands_i = commands.iterator();
		while(commands_i.hasNext()) {
			Command command = commands_i.next();
			command.execute(this, callbackMsgWITHreceiver);
			// Removing each command after it runs leaves the list holding only the commands not
			// yet run. That remaining list is what onFailExecute and a retry receive.
			commands_i.remove();
			// Only ERROR stops the loop; a SILENT_ERROR lets the later commands run.
			if(callbackMsgWITHreceiver.getLastStatus() == CallbackMsg.Status.ERROR){
				command.onFailExecute(commands);
				onCommandError(callbackMsgWITHreceiver,commands);
				return;
			}
		}

		onAllCommandExecuted(callbackMsgWITHreceiver);
	}

    public void onTimeOut(CallbackMsg callbackMsg) {
        // Adds an ERROR entry under EXTRA_INFO and sends results at once, with no retry.
        callbackMsg.addMessageFromCmd(BlockName.EXTRA_INFO, CallbackMsg.Status.ERROR, "{error: 'timeout'}").sendResultAllCommands();
    }

    public void onError(int code, CallbackMsg callbackMsg) {
		callbackMsg.addMessageFromCmd(BlockName.EXTRA_INFO, CallbackMsg.Status.ERROR, "{error: 'unsupported'}").sendResultAllCommands();
    }
}
