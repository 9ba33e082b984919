/*
 * Wraps a ScheduledThreadPoolExecutor that runs tasks now or after a delay. Tasks it rejects are
 * logged and then dropped.
 */
package com.brirorel.sdk.code;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {

    private ScheduledThreadPoolExecutor scheduler;
    private ThreadPoolExecutor.DiscardPolicy rejectPolicy;

    TaskExecutor() {
        rejectPolicy = new ThreadPoolExecutor.DiscardPolicy();
        scheduler = new ScheduledThreadPoolExecutor(5);
        scheduler.setKeepAliveTime(30, TimeUnit.SECONDS);
        scheduler.setMaximumPoolSize(30);
        // The discard policy drops the task without throwing, so callers of execute or schedule
        // are not told it never ran.
        scheduler.setRejectedExecutionHandler(new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                SdkLogger.logError("Executor Rejected");
                rejectPolicy.rejectedExecution(r, executor);
            }
        });
    }

    /**
     * The returned future can cancel the task before it runs.
     */
    public ScheduledFuture schedule(Runnable command, long delay, TimeUnit unit) {
        return scheduler.schedule(command, delay, unit);
    }

    public void execute(Runnable command) {
        scheduler.execute(command);
    }
}
