package com.dialog.cards;

import android.app.Activity;
import android.media.AudioManager;
import android.media.ToneGenerator;

import eDialog.utils.Utils;

public class UtilsPlugin {

    private static ToneGenerator toneGenerator;

    /**
     * Prepares the tone generator that beepOK and beepError play on, on the music stream that
     * the activity's volume keys then control.
     */
    public static void setupSound(Activity activity) {
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        if (toneGenerator == null)
            toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
    }

    public static void beepOK() {
        toneGenerator.startTone(ToneGenerator.TONE_PROP_ACK, 200);
    }

    public static void beepError() {
        toneGenerator.startTone(ToneGenerator.TONE_PROP_NACK, 400);
    }

    /**
     * Reverses the array in place.
     */
    public static void reverse(byte[] array) {
        for (int i = 0, j = array.length - 1; i < j; i++, j--) {
            byte tmp = array[i];
            array[i] = array[j];
            array[j] = tmp;
        }
    }

    public static String toHex(byte[] bytes) {
        return Utils.bytesToHexString(bytes);
    }
}
