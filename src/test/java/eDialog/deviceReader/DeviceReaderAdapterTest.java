/*
 * Runs DeviceReaderAdapter's onCardFound against a stub reader whose card opens only sector 3, and
 * checks which blocks get written, whether the remaining commands are retried, and what is
 * reported. The two writes go to block 8 in sector 2, which fails to open, and block 12 in sector
 * 3.
 */
package eDialog.deviceReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import eDialog.callback_msg.CallbackMsg;
import eDialog.nfc_cmd.ScanAction;
import eDialog.nfc_cmd.commands.Command;
import eDialog.nfc_cmd.commands.MifareWriteToSectorTrailer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DeviceReaderAdapterTest {

    /** A reader whose card opens sector 3 alone */
    static class Reader extends DeviceReaderAdapter {
        final List<Integer> written = new ArrayList<>();
        List<Command> retried;

        /**
         * 0 is taken as success and 4 as failure; block / 4 picks the sector.
         */
        public int mifareAuth(int keyType, int block, byte[] key) { return block / 4 == 3 ? 0 : 4; }
        public int mifareReadBlock(int block, byte[] data) { return 0; }
        public int mifareWriteBlock(int block, byte[] data) { written.add(block); return 0; }
        public int mifareDecValue(int block, byte[] value) { return 0; }
        public int mifareIncValue(int block, byte[] value) { return 0; }
        public int mifareReadValue(int block, byte[] value) { return 0; }
        public String getUUID() { return "\"01020304\""; }
        public void newScan(int timeout, List<Command> commands) { }
        public void retryCommand(CallbackMsg msg, List<Command> commands) { retried = new ArrayList<>(commands); }
        public void cancelCheckCard() { }
    }

    static class Msg extends CallbackMsg {
        String sent;

        public void sendResultAllCommands() { sent = toJson(); }
    }

    private static List<Command> writes() throws Exception {
        return new ScanAction.ScanActionBuilder().setKeyB("B0B1B2B3B4B5")
                .writeBlock(8, "first").writeBlock(12, "second").build().getCommands();
    }

    @Test
    public void aFailedCommandDropsItsChildrenThenReportsTheLastError() throws Exception {
        Reader reader = new Reader();
        // With keep-scanning off, block 8's failure stops the run: block 12 is never written,
        // nothing is retried, and the ERROR answer goes out with the UID.
        reader.setKeepScanningCmdError(false);
        Msg msg = new Msg();
        reader.onCardFound(msg, writes());
        assertEquals(Arrays.asList(), reader.written);
        assertNull(reader.retried);
        assertTrue(msg.sent, msg.sent.contains("\"hasALLSucceeded\" :\"ERROR\""));
        assertTrue(msg.sent, msg.sent.contains("01020304"));
    }

    @Test
    public void aFailedCommandRetriesTheOthersWhenKeepScanning() throws Exception {
        Reader reader = new Reader();
        // Keep-scanning is on unless turned off: the failure hands two commands to retryCommand
        // and nothing is sent yet; the retry then writes block 12 before reporting ERROR.
        Msg msg = new Msg();
        reader.onCardFound(msg, writes());
        assertEquals(2, reader.retried.size());
        assertNull(msg.sent);

        reader.onCardFound(msg, reader.retried);
        assertEquals(Arrays.asList(12), reader.written);
        assertTrue(msg.sent, msg.sent.contains("\"hasALLSucceeded\" :\"ERROR\""));
    }

    @Test
    public void onlySectorTrailersAreWrittenAsTrailers() {
        Reader reader = new Reader();
        Msg msg = new Msg();
        // Block 14 is in sector 3, which opens, so its refusal comes from not being a trailer;
        // block 15, sector 3's trailer, is written.
        new MifareWriteToSectorTrailer(14, new byte[16]).execute(reader, msg);
        assertEquals(CallbackMsg.Status.ERROR, msg.getLastStatus());
        new MifareWriteToSectorTrailer(15, new byte[16]).execute(reader, msg);
        assertEquals(CallbackMsg.Status.OK, msg.getLastStatus());
        assertEquals(Arrays.asList(15), reader.written);
    }
}
