/*
 * Writes every message to android.util.Log under one tag. String.valueOf turns a null message into
 * "null", so a null never reaches Log. newMethod logs the calling class and method, and emptyLine
 * logs a blank line.
 */
package br.com.midenor.easypayment.util;

import android.util.Log;

/**
 * The SDK's log, under one tag.
 */
public class CLog {

    private static final String TAG = "EasyPayment";

    public static void v(String message) {
        Log.v(TAG, String.valueOf(message));
    }

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void w(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public static void e(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void wtf(String message) {
        Log.wtf(TAG, String.valueOf(message));
    }

    /**
     * Logs the name of the step that calls it.
     */
    public static void newMethod() {
        // Element 0 is newMethod itself, so element 1 is its caller. A call from com.x.Foo.bar
        // logs "-> Foo.bar".
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        Log.v(TAG, "-> " + caller.getClassName().substring(caller.getClassName().lastIndexOf('.') + 1)
                + "." + caller.getMethodName());
    }

    /**
     * Closes a step in the log.
     */
    public static void emptyLine() {
        Log.v(TAG, " ");
    }

    /**
     * Logs the message and then a blank line.
     */
    public static void emptyLine(String message) {
        Log.v(TAG, String.valueOf(message));
        emptyLine();
    }
}
