/*
 * Checks ScanAction.ScanActionBuilder by building command lists and reading them back, looking at
 * command counts, command classes and the block addresses of MifareDefault commands. keys seeds
 * each builder with key A and key B, addresses filters a built list, and refused expects a
 * KeyNotDefinedException that names the missing key.
 */
package eDialog.nfc_cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import eDialog.BlockLayout.BlockName;
import eDialog.nfc_cmd.commands.Command;
import eDialog.nfc_cmd.commands.MifareCheckIfInitWith;
import eDialog.nfc_cmd.commands.MifareCreateValue;
import eDialog.nfc_cmd.commands.MifareDefault;
import eDialog.nfc_cmd.commands.MifareWriteToSectorTrailer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ScanActionBuilderTest {

    private static final String KEY_A = "A0A1A2A3A4A5";
    private static final String KEY_B = "B0B1B2B3B4B5";

    private static ScanAction.ScanActionBuilder keys(String a, String b) {
        return new ScanAction.ScanActionBuilder().setKeyA(a).setKeyB(b);
    }

    /**
     * Matches the exact class, so subclasses of type are skipped. Every match is cast to
     * MifareDefault, so a type outside that hierarchy would throw ClassCastException.
     */
    private static List<Integer> addresses(List<Command> commands, Class<?> type) {
        List<Integer> res = new ArrayList<>();
        for (Command cmd : commands)
            if (cmd.getClass() == type)
                res.add(((MifareDefault) cmd).blockAddress);
        return res;
    }

    @Test
    public void checkCardInitBranches() throws Exception {
        /* no check with the manufacturer key A, without key B, or on a card being initialised */
        assertEquals(2, keys("FFFFFFFFFFFF", KEY_B).readValue(18).checkCardInit().build().getCommands().size());
        assertEquals(0, keys(KEY_A, null).checkCardInit().build().getCommands().size());
        // readValue(18) on its own makes 2 commands, so a count of 2 shows that no check was
        // added.
        assertEquals(2, keys(KEY_A, null).readValue(18).checkCardInit().build().getCommands().size());
        ScanAction.ScanActionBuilder init = keys(KEY_A, KEY_B).initCard(1, 2);
        int size = init.build().getCommands().size();
        // The same builder is built twice, and equal sizes show that checkCardInit added nothing
        // after initCard.
        assertEquals(size, init.checkCardInit().build().getCommands().size());

        /* an empty scan checks alone, on block 1 */
        List<Command> alone = keys(KEY_A, KEY_B).checkCardInit().build().getCommands();
        assertEquals(Arrays.asList(1), addresses(alone, MifareCheckIfInitWith.class));
        assertEquals(1, alone.size());

        /* otherwise the check goes first and its failure drops every queued command */
        List<Command> queued = keys(KEY_A, KEY_B).readValue(18).increment(22, 5).checkCardInit().build().getCommands();
        // 5 = 1 check (a lone check is 1 command, as shown above) + 2 for readValue(18) + 2 for
        // increment.
        assertEquals(5, queued.size());
        assertTrue(queued.get(0) instanceof MifareCheckIfInitWith);
        // onFailExecute is given the live list and trims it in place, which leaves 1 command.
        queued.get(0).onFailExecute(queued);
        assertEquals(1, queued.size());
    }

    @Test
    public void initCardLaysOutEveryTrailerAndWalletValueBlock() throws Exception {
        List<Command> commands = keys(KEY_A, KEY_B).initCard(1, 16).build().getCommands();
        List<Integer> trailers = new ArrayList<>();
        // Sector s has its trailer at block 4s+3, so 16 sectors give blocks 3, 7, …, 63.
        for (int sector = 0; sector < 16; sector++)
            trailers.add(4 * sector + 3);
        assertEquals(trailers, addresses(commands, MifareWriteToSectorTrailer.class));
        // These are block 2 of sectors 4 to 12: 18 = 4*4+2 up to 50 = 12*4+2, nine value blocks in
        // all.
        assertEquals(Arrays.asList(18, 22, 26, 30, 34, 38, 42, 46, 50), addresses(commands, MifareCreateValue.class));

        List<Command> two = keys(KEY_A, KEY_B).initCard(0, 2).build().getCommands();
        // With 0 and 2, only sectors 0 and 1 get trailers, and no value block is created.
        assertEquals(Arrays.asList(3, 7), addresses(two, MifareWriteToSectorTrailer.class));
        assertEquals(0, addresses(two, MifareCreateValue.class).size());
    }

    /**
     * A functional interface of its own lets the lambdas below throw the checked
     * KeyNotDefinedException, which java.util.function types cannot throw.
     */
    private interface Queue {
        void run(ScanAction.ScanActionBuilder builder) throws KeyNotDefinedException;
    }

    /**
     * The check passes only when queueing throws KeyNotDefinedException whose JSON contains
     * "Missing key", the key and a quote. fail throws an AssertionError, which this catch does not
     * take, so a call that succeeds fails the test.
     */
    private static void refused(String key, String a, String b, Queue queue) {
        try {
            queue.run(keys(a, b));
            fail("key " + key + " is missing");
        } catch (KeyNotDefinedException e) {
            assertTrue(e.msgErrorJson(), e.msgErrorJson().contains("Missing key " + key + "'"));
        }
    }

    @Test
    public void missingKeysAreRefused() {
        // Reads and decrement are refused without key A. Writes, increment and value creation are
        // refused without key B.
        refused("A", null, KEY_B, b -> b.readBlockName(BlockName.NAME));
        refused("A", null, KEY_B, b -> b.readValue(BlockName.PME_1));
        refused("A", null, KEY_B, b -> b.decrement(BlockName.PME_1, 1));
        refused("A", null, KEY_B, b -> b.readBlock(4));
        refused("B", KEY_A, null, b -> b.writeBlockName(BlockName.NAME, "x"));
        refused("B", KEY_A, null, b -> b.increment(BlockName.PME_1, 1));
        refused("B", KEY_A, null, b -> b.initValue(18));
        refused("B", KEY_A, null, b -> b.writeBlock(4, "x"));
        // With both keys missing, the message names them together as AB.
        refused("AB", null, null, b -> b.initCard(1, 16));
    }
}
