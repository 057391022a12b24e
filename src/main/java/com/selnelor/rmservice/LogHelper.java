/*
 * Each static method passes its tag and message unchanged to the matching android.util.Log level;
 * the three-argument error also passes the throwable, so its stack trace is logged.
 */
package com.selnelor.rmservice;

import android.util.Log;

/**
 * Log calls of the service, written to android.util.Log.
 */
public class LogHelper {

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void warning(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
