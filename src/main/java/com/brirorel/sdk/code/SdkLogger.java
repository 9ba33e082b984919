package com.brirorel.sdk.code;

import android.util.Log;

// ---- safe wrap log tool -------
public class SdkLogger {

    /**
     * Every method tags output "BriroRel" and writes nothing unless SpinEnvironment.Singleton.isAllowed()
     * is true at the time of the call.
     */
    public static void logError(String content) {
        if (SpinEnvironment.Singleton.isAllowed()) {
            Log.e("BriroRel", content);
        }

    }

    /**
     * The full stack trace follows the title.
     */
    public static void logException(String title, Throwable throwable) {
        if (SpinEnvironment.Singleton.isAllowed()) {
            Log.e("BriroRel", title + " " + Log.getStackTraceString(throwable));
        }

    }

    public static void logWarning(String content) {
        if (SpinEnvironment.Singleton.isAllowed()) {
            Log.w("BriroRel", content);
        }

    }

    public static void logInfo(String content) {
        if (SpinEnvironment.Singleton.isAllowed()) {
            Log.i("BriroRel", content);
        }

    }
}
