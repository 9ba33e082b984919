package com.brirorel.sdk.code;

/**
 * The time handed to pages with usage events: the device's wall clock in milliseconds, the base of
 * UsageEvents' timestamps.
 */
public class NtpClock {

    public static long now() {
        return System.currentTimeMillis();
    }
}
