package com.sunmi.pay.hardware.aidl.readcard;

import android.os.RemoteException;

import com.sunmi.pay.hardware.aidl.bean.CardInfo;

/**
 * Stand-in for the Sunmi pay SDK's card check callback.
 */
public interface ReadCardCallback {

    void onCardDetected(CardInfo cardInfo) throws RemoteException;

    void onStartCheckCard() throws RemoteException;

    void onError(int code, String message) throws RemoteException;

    abstract class Stub implements ReadCardCallback {
    }
}
