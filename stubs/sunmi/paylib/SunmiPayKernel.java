package sunmi.paylib;

import android.content.Context;

import com.sunmi.pay.hardware.aidl.readcard.ReadCardOpt;
import com.sunmi.pay.hardware.aidl.system.BasicOpt;

/**
 * Stand-in for the Sunmi pay SDK's kernel (a device service): connecting hands out the card
 * reader and system stand-ins and calls onServiceConnected.
 */
public class SunmiPayKernel {

    private static SunmiPayKernel instance;

    public ReadCardOpt mReadCardOpt;
    public BasicOpt mBasicOpt;

    public static synchronized SunmiPayKernel getInstance() {
        if (instance == null)
            instance = new SunmiPayKernel();
        return instance;
    }

    public boolean connectPayService(Context context, ConnCallback callback) {
        mReadCardOpt = new ReadCardOpt();
        mBasicOpt = new BasicOpt();
        callback.onServiceConnected();
        return true;
    }

    public interface ConnCallback {
        void onServiceConnected();

        void onServiceDisconnected();
    }
}
