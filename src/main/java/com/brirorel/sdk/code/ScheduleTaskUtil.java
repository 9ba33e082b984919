/*
 * Runs delayed or repeating tasks on one process-wide single-thread scheduled executor, so tasks
 * run one at a time on a thread named "spin-ScheduleTask". Tasks added with a non-empty id are
 * tracked in futures, which lets cancelTask stop them later. After shutdown the scheduler is null,
 * and the next addTask builds a new one and clears futures.
 */
package com.brirorel.sdk.code;

import android.text.TextUtils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class ScheduleTaskUtil {
    private ThreadFactory threadFactory = new SpinThreadFactory();
    protected ScheduledExecutorService scheduler;
    /**
     * Maps each task id to its ScheduledFuture. Putting a reused id replaces the earlier future,
     * so that task can no longer be cancelled by id.
     */
    private ConcurrentHashMap futures = new ConcurrentHashMap();


    /**
     * The class initialiser creates the instance once, on the first getInstance call.
     */
    private static class Holder {
        private static final ScheduleTaskUtil
                instance = new ScheduleTaskUtil();
    }

    public static ScheduleTaskUtil getInstance() {
        return Holder.instance;
    }

    private static class SpinThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "spin-ScheduleTask");
        }
    }

    private ScheduleTaskUtil() {
        //单线程
        initScheduler();

    }

    private void initScheduler() {
        scheduler = Executors.newSingleThreadScheduledExecutor(threadFactory);
        futures.clear();
    }

    /**
     * Clearing futures means tasks already submitted can no longer be cancelled by id.
     */
    public void shutdown(){

        BriroRelLog.logDebug("ScheduleTaskUtil shutdown");
        try{
            if(scheduler!=null) {
                scheduler.shutdown();
                scheduler = null;
            }
            futures.clear();
        } catch (Throwable e) {
            BriroRelLog.logWarning(StringBuilderUtil.builderOf("ScheduleTaskUtil, shutdown error: ")
                    .append(e.getMessage()).toString());
        }
    }

    public void addTask(Runnable task, boolean loop, long delay, long period, String taskId) {
        BriroRelLog.logDebug("ScheduleTaskUtil addTask, repeat: " + loop + ", delay: " + delay
                + ", period: " + period + ", taskId: " + taskId);
        ScheduledFuture future;
        try{
            if(scheduler == null || scheduler.isShutdown()){
                scheduler = Executors.newSingleThreadScheduledExecutor(threadFactory);
                futures.clear();
            }

            // Repeats only when loop is set and delay is positive; loop with delay 0 runs once. A
            // non-positive period makes scheduleAtFixedRate throw, and the catch below logs it
            // without scheduling anything.
            if (loop && delay > 0) {
                future = scheduler.scheduleAtFixedRate(task, delay, period, TimeUnit.MILLISECONDS);
            } else {
                future = scheduler.schedule(task, delay, TimeUnit.MILLISECONDS);
            }
            // Tasks with a null or empty id still run but are not tracked.
            if (!TextUtils.isEmpty(taskId) && future != null) {
                futures.put(taskId, future);
            }
        } catch (Throwable e) {
            BriroRelLog.logWarning(StringBuilderUtil.builderOf("ScheduleTaskUtil, startAppActivityTracking error: ")
                    .append(e.getMessage()).toString());
        }
    }

    /**
     * Only forgets the id; the task itself is not cancelled and keeps running.
     */
    public void removeTask(String taskId){

        BriroRelLog.logDebug("ScheduleTaskUtil removeTask: " + taskId);

        futures.remove(taskId);
    }

    public void cancelTask(String taskId){

        BriroRelLog.logDebug("ScheduleTaskUtil cancelTask: " + taskId);

        if(TextUtils.isEmpty(taskId)){
            return ;
        }
        try{
            // Removing before cancelling means a second cancelTask with the same id finds nothing.
            // cancel(true) interrupts the task if it is running.
            ScheduledFuture future = (ScheduledFuture) futures.remove(taskId);
            if (future!=null){
                future.cancel(true);
            }
        } catch (Throwable e) {
            BriroRelLog.logWarning(StringBuilderUtil.builderOf("ScheduleTaskUtil, shutdown error: ")
                    .append(e.getMessage()).toString());
        }
    }
}
