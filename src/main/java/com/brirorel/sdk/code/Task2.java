/*
 * Declares one no-argument, no-result action for callers to run.
 */
package com.brirorel.sdk.code;

public interface Task2 {
    void run();
}
