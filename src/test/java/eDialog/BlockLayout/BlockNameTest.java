/*
 * Checks BlockName lookups: names parse exactly and case-sensitively, with NOPE for anything else
 * or null; NAME's blocks skip trailer 3; PME_1's value block 18 follows its data blocks 16 and 17;
 * and only wallet value blocks, 18 through 50, count as PME indexes, not data block 16 or block
 * 54.
 */
package eDialog.BlockLayout;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BlockNameTest {

    @Test
    public void namesAndAddresses() {
        assertEquals(BlockName.PME_3, BlockName.fromString("PME_3"));
        assertEquals(BlockName.NOPE, BlockName.fromString("pme_3"));
        assertEquals(BlockName.NOPE, BlockName.fromString(null));
        assertArrayEquals(new int[]{1, 2, 4, 5}, BlockName.NAME.getBlocksAddress());
        assertArrayEquals(new int[]{16, 17}, BlockName.PME_1.getBlocksAddress());
        assertEquals(18, BlockName.PME_1.value_block());
        assertEquals(BlockName.PME_1, BlockName.getNameFromBlockId(17));
        assertEquals(BlockName.TRAILER, BlockName.getNameFromBlockId(7));
    }

    @Test
    public void onlyWalletValueBlocksArePmeIndexes() {
        assertTrue(BlockName.isPME_BlockIndex(18));
        assertTrue(BlockName.isPME_BlockIndex(50));
        assertFalse(BlockName.isPME_BlockIndex(16));
        assertFalse(BlockName.isPME_BlockIndex(54));
    }
}
