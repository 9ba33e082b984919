package com.brirorel.sdk.code;

/**
 * Where the SDK's caught exceptions go: they are logged when logging is allowed.
 */
public class ErrorLogger {

    private static final ErrorLogger instance = new ErrorLogger();

    public static ErrorLogger getInstance() {
        return instance;
    }

    public void report(Throwable throwable) {
        SdkLogger.logException("BriroRel error", throwable);
    }
}
