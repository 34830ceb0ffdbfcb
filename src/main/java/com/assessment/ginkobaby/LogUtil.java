/*
 * Errors reach Logcat under tag "LogUtil" only while debug is true; otherwise they are dropped.
 */
package com.assessment.ginkobaby;

import android.util.Log;

/**
 * Logging that AppApplication.showLog() switches on.
 */
public class LogUtil {

    public static boolean debug;

    public static void logError(Throwable e) {
        if (debug) {
            // String.valueOf turns a null message into the text "null".
            Log.e("LogUtil", String.valueOf(e.getMessage()), e);
        }
    }
}
