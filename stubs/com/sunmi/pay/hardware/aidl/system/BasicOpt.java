package com.sunmi.pay.hardware.aidl.system;

import android.os.RemoteException;
import android.util.Log;

/**
 * Stand-in for the Sunmi pay service's system calls (a device): keeps and logs the LED states.
 */
public class BasicOpt {

    private static final String TAG = "sunmi BasicOpt";

    private final boolean[] ledOn = new boolean[5];

    /**
     * status 0 switches the LED on, 1 off.
     */
    public synchronized int ledStatusOnDevice(int led, int status) throws RemoteException {
        ledOn[led] = status == 0;
        Log.i(TAG, "LED " + led + (ledOn[led] ? " ON" : " OFF"));
        return 0;
    }

    public synchronized boolean isOn(int led) {
        return ledOn[led];
    }
}
