/*
 * Drives LEDs 1 to 4 through the BasicOpt handle that SunmiAPP publishes, so calls made before
 * that connection throw and are only logged. WaitStatus lights LED 4 alone, while ErrorStatus and
 * SuccessStatus light LED 1 or 2 and start a thread that switches all four off after two seconds.
 * That pending thread lives in one shared static field, and each new timer or WaitStatus call
 * interrupts it.
 */
package sunmi;

import android.util.Log;

import com.sunmi.pay.hardware.aidl.system.BasicOpt;

public class SunmiBasicOpt {
    private static final String TAG = "sunmi_cards BasicOpt";
    /**
     * Pending reset thread, or null when none is scheduled.
     */
    private static Thread ledThread = null;

    public static void ledRAZ() {
        BasicOpt mBasicOpt = SunmiAPP.mBasicOpt;
        try {
            mBasicOpt.ledStatusOnDevice(1, 1); // LED 1 OFF
            mBasicOpt.ledStatusOnDevice(2, 1); // LED 2 OFF
            mBasicOpt.ledStatusOnDevice(3, 1); // LED 3 OFF
            mBasicOpt.ledStatusOnDevice(4, 1); // LED 4 OFF
        } catch (Exception e) {
            Log.e(TAG, "ErrorStatus: ", e);
        }
    }

    public static void WaitStatus() {
        // Cancelling first stops an earlier timer from switching LED 4 off once it is lit.
        cancelTimeout();
        ledRAZ();
        try {
            SunmiAPP.mBasicOpt.ledStatusOnDevice(4, 0); // LED 4 ON
        } catch (Exception e) {
            Log.e(TAG, "ErrorStatus: ", e);
        }
    }

    public static void ErrorStatus() {
        try {
            SunmiAPP.mBasicOpt.ledStatusOnDevice(1, 0); // LED 1 ON
            TimeoutRaz();
        } catch (Exception e) {
            Log.e(TAG, "ErrorStatus: ", e);
        }
    }

    public static void SuccessStatus() {
        try {
            SunmiAPP.mBasicOpt.ledStatusOnDevice(2, 0); // LED 2 ON
            TimeoutRaz();
        } catch (Exception e) {
            Log.e(TAG, "ErrorStatus: ", e);
        }
    }

    public static void TimeoutRaz() {
        cancelTimeout();
        ledThread = new Thread() {
            @Override
            public void run() {
                // An interrupt during the sleep ends the thread without touching the LEDs.
                try {
                    Thread.sleep(2000); // Instructing the thread to sleep for 2 seconds
                    SunmiBasicOpt.ledRAZ(); // All LEDs off
                } catch (InterruptedException e) {
                    // Restore the interrupted status
                    Thread.currentThread().interrupt();
                }
            }
        };
        ledThread.start();
    }

    public static void cancelTimeout() {
        if (ledThread != null) {
            ledThread.interrupt();
            ledThread = null;
        }
    }
}
