/*
 * Connects to the Sunmi pay service on construction and, once the service reports it is connected,
 * publishes its read-card and basic handles in static fields for other classes such as
 * SunmiBasicOpt, then switches LEDs 1 to 4 off. Until that callback runs, both static fields stay
 * null.
 */
package sunmi;

import android.content.Context;
import android.util.Log;

import com.sunmi.pay.hardware.aidl.readcard.ReadCardOpt;
import com.sunmi.pay.hardware.aidl.system.BasicOpt;

import sunmi.paylib.SunmiPayKernel;

public class SunmiAPP {
    private static final String TAG = "sunmi_cards Init";

    private Context context;
    private SunmiPayKernel mSunmiPayKernel;

    public static ReadCardOpt mReadCardOpt;
    public static BasicOpt mBasicOpt;

    public SunmiAPP(Context context) {
        this.context = context;
        conn();
    }

    private void conn() {
        mSunmiPayKernel = SunmiPayKernel.getInstance();
        mSunmiPayKernel.connectPayService(this.context, mConnCallback);
    }

    /**
     * Field initialisers run before the constructor body, so this callback already exists when
     * conn() passes it.
     */
    private SunmiPayKernel.ConnCallback mConnCallback = new SunmiPayKernel.ConnCallback() {
        @Override
        public void onServiceConnected() {
            try {
                mReadCardOpt = mSunmiPayKernel.mReadCardOpt;
                mBasicOpt = mSunmiPayKernel.mBasicOpt;
                SunmiBasicOpt.ledRAZ();
                Log.i(TAG, " -- Init SUNMI PAY sdk SUCCESS --");
            } catch (Exception e) {
                Log.i(TAG, " -- Init SUNMI PAY sdk FAILED --");
            }
        }

        @Override
        public void onServiceDisconnected() {
        }
    };
}
