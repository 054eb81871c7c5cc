/*
 * Sends each call to MifareCard.inField() without checking connect(), unlike Android, whose
 * MifareClassic throws IllegalStateException before connect().
 */
package mifare;

import android.nfc.tech.MifareClassic;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;

/**
 * Stand-in for Android's MIFARE Classic tag I/O (a Robolectric shadow, listed in
 * robolectric.properties): works on the MifareCard in the reader's field.
 */
@Implements(MifareClassic.class)
public class ShadowMifareClassic extends ShadowBasicTagTechnology {

    @Implementation
    protected boolean authenticateSectorWithKeyA(int sector, byte[] key) throws IOException {
        return MifareCard.inField().authenticate(sector, false, key);
    }

    @Implementation
    protected boolean authenticateSectorWithKeyB(int sector, byte[] key) throws IOException {
        return MifareCard.inField().authenticate(sector, true, key);
    }

    @Implementation
    protected byte[] readBlock(int blockIndex) throws IOException {
        return MifareCard.inField().read(blockIndex);
    }

    @Implementation
    protected void writeBlock(int blockIndex, byte[] data) throws IOException {
        MifareCard.inField().write(blockIndex, data);
    }

    @Implementation
    protected void increment(int blockIndex, int value) throws IOException {
        MifareCard.inField().change(blockIndex, value);
    }

    @Implementation
    protected void decrement(int blockIndex, int value) throws IOException {
        MifareCard.inField().change(blockIndex, -value);
    }

    @Implementation
    protected void transfer(int blockIndex) throws IOException {
        MifareCard.inField().transfer(blockIndex);
    }
}
