/*
 * Thin wrapper over android.util.Log. String.valueOf turns a null message into the text "null"
 * before it reaches Android's log, and level a logs as verbose.
 */
package com.rendato.arya.comm.utils;

/**
 * The project's log: every level goes to Android's log under the caller's tag.
 */
public class Log {

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, String.valueOf(msg));
    }

    /**
     * Verbose tracing (semaphores, queues).
     */
    public static void a(String tag, String msg) {
        android.util.Log.v(tag, String.valueOf(msg));
    }
}
