/*
 * Static pass-throughs that send each info, warning or error line to the same android.util.Log
 * level unchanged.
 */
package com.dialog.cards;

import android.util.Log;

/**
 * The plug-in's log, passed on to android.util.Log.
 */
public class MyLog {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }
}
