/*
 * Writes to the Android log under the tag BriroRel, and each call does nothing unless
 * SpinEnvironment.Singleton.isAllowed() returns true. A debug flag is read once, at class load,
 * from the system property debug.spinlog.enable and is only exposed through isDebugEnabled; it
 * does not gate the log calls.
 */
package com.brirorel.sdk.code;

import android.util.Log;

import java.lang.reflect.Method;

public class BriroRelLog {
    private static final String TAG = "BriroRel";
    private static boolean debugEnabled = false;

    static {
        try {
            // SystemProperties is reached by reflection; if the lookup fails the flag stays false
            // and a warning is written regardless of isAllowed.
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method getMethod = clazz.getMethod("get", String.class, String.class);
            String enable = (String) getMethod.invoke(null, "debug.spinlog.enable", "");
            // Only the exact lowercase string true enables it; the empty default yields false.
            debugEnabled = "true".equals(enable);

        } catch (Exception e) {
            Log.w(TAG, new StringBuilder().append("get prop error: ").append(e.getMessage()).toString());
        }
    }

    public static void logInfo(String value) {
        if (!SpinEnvironment.Singleton.isAllowed()) {
            return;
        }
        Log.i("BriroRel", value);
    }

    public static void logException(String msg, Throwable throwable) {
        if (!SpinEnvironment.Singleton.isAllowed()) {
            return;
        }
        Log.e("BriroRel", msg + " " + Log.getStackTraceString(throwable));
    }

    public static void logError(String value) {
        if (!SpinEnvironment.Singleton.isAllowed()) {
            return;
        }
        Log.e("BriroRel", value);
    }

    public static void logDebug(String value) {
        if (!SpinEnvironment.Singleton.isAllowed()) {
            return;
        }
        Log.d("BriroRel", value);
    }

    public static void logWarning(String value) {
        if (!SpinEnvironment.Singleton.isAllowed()) {
            return;
        }
        Log.w("BriroRel", value);
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

}
