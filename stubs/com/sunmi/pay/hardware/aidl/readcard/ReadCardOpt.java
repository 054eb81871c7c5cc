/*
 * Simulates the reader on MifareCard.inField(). checkCard starts a timer thread that reports
 * CODE_TIMEOUT unless present or cancelCheckCard takes the callback first. take clears waiting
 * under the lock, so only one of them reaches the callback. The mifare calls turn IOException into
 * CODE_CARD_ERROR, treat keyType 1 as key B and use block/4 as the sector.
 */
package com.sunmi.pay.hardware.aidl.readcard;

import android.os.RemoteException;

import com.sunmi.pay.hardware.aidl.bean.CardInfo;

import java.io.IOException;

import mifare.MifareCard;

/**
 * Stand-in for the Sunmi pay service's card reader (a device): checkCard waits for a card to be
 * presented, the mifare calls work on the MifareCard in the field, 0 on success and a negative
 * code where the card refuses.
 */
public class ReadCardOpt {

    public static final int CODE_TIMEOUT = -2001;
    public static final int CODE_CARD_ERROR = -2002;

    private ReadCardCallback waiting;
    private Thread timer;

    public synchronized void checkCard(int cardType, ReadCardCallback callback, int timeoutSeconds) throws RemoteException {
        cancelCheckCard();
        waiting = callback;
        timer = new Thread(() -> {
            try {
                Thread.sleep(timeoutSeconds * 1000L);
                ReadCardCallback timedOut = take(callback);
                if (timedOut != null)
                    timedOut.onError(CODE_TIMEOUT, "check card timeout");
            } catch (InterruptedException | RemoteException e) {
                // cancelled
            }
        });
        timer.start();
        callback.onStartCheckCard();
    }

    public synchronized void cancelCheckCard() throws RemoteException {
        waiting = null;
        if (timer != null)
            timer.interrupt();
        timer = null;
    }

    /**
     * The card comes into the field: a waiting check gets its UID.
     */
    public void present(MifareCard card) throws RemoteException {
        ReadCardCallback callback = take(waiting);
        if (callback != null) {
            CardInfo info = new CardInfo();
            StringBuilder uuid = new StringBuilder();
            for (byte b : card.getUid())
                uuid.append(String.format("%02X", b & 0xFF));
            info.uuid = uuid.toString();
            callback.onCardDetected(info);
        }
    }

    private synchronized ReadCardCallback take(ReadCardCallback callback) {
        if (callback == null || callback != waiting)
            return null;
        waiting = null;
        if (timer != Thread.currentThread())
            timer.interrupt();
        timer = null;
        return callback;
    }

    public int mifareAuth(int keyType, int block, byte[] key) throws RemoteException {
        try {
            return MifareCard.inField().authenticate(block / 4, keyType == 1, key) ? 0 : CODE_CARD_ERROR;
        } catch (IOException e) {
            return CODE_CARD_ERROR;
        }
    }

    /**
     * Puts the 16 block bytes from index 2 of out, after their length.
     */
    public int mifareReadBlock(int block, byte[] out) throws RemoteException {
        try {
            byte[] data = MifareCard.inField().read(block);
            out[0] = 0;
            out[1] = 16;
            System.arraycopy(data, 0, out, 2, 16);
            return 0;
        } catch (IOException e) {
            return CODE_CARD_ERROR;
        }
    }

    public int mifareWriteBlock(int block, byte[] data) throws RemoteException {
        try {
            byte[] block_data = new byte[16];
            System.arraycopy(data, 0, block_data, 0, Math.min(16, data.length));
            MifareCard.inField().write(block, block_data);
            return 0;
        } catch (IOException e) {
            return CODE_CARD_ERROR;
        }
    }

    public int mifareIncValue(int block, byte[] value) throws RemoteException {
        return changeValue(block, MifareCard.toInt(value, 0));
    }

    public int mifareDecValue(int block, byte[] value) throws RemoteException {
        return changeValue(block, -MifareCard.toInt(value, 0));
    }

    private int changeValue(int block, int delta) {
        try {
            MifareCard card = MifareCard.inField();
            card.change(block, delta);
            card.transfer(block);
            return 0;
        } catch (IOException e) {
            return CODE_CARD_ERROR;
        }
    }
}
