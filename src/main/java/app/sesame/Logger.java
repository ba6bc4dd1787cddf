/*
 * Every call writes straight to android.util.Log. The many names are aliases that map onto five
 * priorities: verbose, debug, info, warn, error, plus an assert priority used by critical. The
 * forms with a tag pass the tag and message through unchanged. The forms without arguments log
 * under defaultTag and build their message from the calling frame of the stack.
 */
package app.sesame;

import android.content.Context;
import android.util.Log;

/**
 * The app's one logger: every level under every name the code calls, written to the Android log
 * at once (nothing is held back, so flush has nothing to write). The forms without arguments log
 * where they were called from.
 */
public final class Logger {

    /**
     * Tag for the forms without a tag; init() resets it to "Sesame" and init(Context) changes it
     * to the package name.
     */
    private static String defaultTag = "Sesame";

    private Logger() {
    }

    public static void init() {
        defaultTag = "Sesame";
    }

    public static void init(Context context) {
        defaultTag = context.getPackageName();
    }

    /**
     * Does nothing, because every call has already written its line.
     */
    public static void flush() {
    }

    public static void verbose(String tag, String message) {
        Log.v(tag, message);
    }

    public static void trace(String tag, String message) {
        Log.v(tag, message);
    }

    public static void trace() {
        Log.v(defaultTag, caller());
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void debug() {
        Log.d(defaultTag, caller());
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void log() {
        Log.d(defaultTag, caller());
    }

    public static void logCaller() {
        Log.d(defaultTag, caller());
    }

    public static void logEvent() {
        Log.d(defaultTag, caller());
    }

    public static void checkpoint() {
        Log.d(defaultTag, caller());
    }

    public static void startLog() {
        Log.d(defaultTag, "start " + caller());
    }

    public static void endLog() {
        Log.d(defaultTag, "end " + caller());
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void warn(String tag, String message, Throwable t) {
        Log.w(tag, message, t);
    }

    public static void logWarning() {
        Log.w(defaultTag, caller());
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }

    public static void error() {
        Log.e(defaultTag, caller());
    }

    public static void logError(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }

    public static void logError() {
        Log.e(defaultTag, caller());
    }

    public static void logException() {
        Log.e(defaultTag, caller());
    }

    public static void critical(String tag, String message) {
        // Writes at ASSERT priority through println, because Log has no shorthand method for that
        // level.
        Log.println(Log.ASSERT, tag, message);
    }

    // "Class.method:line" of the code that called the Logger method.
    private static String caller() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        if (stack.length < 3) {
            // When the stack is too short to hold a calling frame, the message is empty rather
            // than an index error.
            return "";
        }
        StackTraceElement at = stack[2];
        return at.getClassName() + "." + at.getMethodName() + ":" + at.getLineNumber();
    }
}
