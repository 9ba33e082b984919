/*
 * Robolectric tests for offer wall app tasks. A page creates a task through its JavaScript bridge,
 * SpinService measures how long the partner app has been in the foreground from UsageStatsManager
 * events, and each step reached is claimed from the stub server, stored under appId_task_step and
 * announced with a toast. Helpers set up a fresh user with usage access, seed shadow usage events
 * relative to a fixed now, and run the service that task creation asks for. stopTracking runs
 * after every test so that one test's tracking does not feed the next.
 */
package com.brirorel.sdk;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.os.Process;
import android.widget.TextView;

import com.brirorel.sdk.code.*;
import com.brirorel.sdk.service.SpinService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.lang.reflect.Method;
import java.util.List;

import static android.app.usage.UsageEvents.Event.ACTIVITY_PAUSED;
import static android.app.usage.UsageEvents.Event.ACTIVITY_RESUMED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class OfferTaskTest extends SdkTestBase {

    private static final String APP = "com.example.partner";
    /**
     * A task for APP under campaign 501 paid in coins; step 1 needs 1 minute of use and step 2
     * needs 5.
     */
    private static final String TASK = "{\"appId\":\"" + APP + "\",\"cid\":501,\"cur\":\"coins\",\"is\":[{\"step\":1,\"min\":1},{\"step\":2,\"min\":5}]}";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured once per test instance so that every seeded event and every expected duration share
     * one reference time.
     */
    private final long now = System.currentTimeMillis();

    @After
    public void stopTracking() {
        AppTrackManager.getInstance().stopAppActivityTracking();
    }

    /** initSdk for a new user (the stand-in keeps claims per user); returns the offer wall page's bridge. */
    private OfferJsInterface page() {
        initSdk();
        BriroRel.setUserId("ow-" + System.nanoTime());
        // Grants the usage stats op for this uid, so usage queries read events instead of
        // returning zero.
        access(AppOpsManager.MODE_ALLOWED);
        return (OfferJsInterface) shadowOf(BannerAd.getController(OFFER_WALL).getWebView()).getJavascriptInterface(AdWebView.BRIDGE_NAME);
    }

    private void access(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    private ShadowUsageStatsManager usage() {
        return shadowOf(app.getSystemService(UsageStatsManager.class));
    }

    /**
     * Adds a resume at now minus fromAgo and, when toAgo is positive, a pause at now minus toAgo;
     * use(120_000, 0) means two minutes so far with the app still on top.
     */
    private void use(long fromAgo, long toAgo) {
        usage().addEvent(APP, now - fromAgo, ACTIVITY_RESUMED);
        if (toAgo > 0) usage().addEvent(APP, now - toAgo, ACTIVITY_PAUSED);
    }

    /**
     * Task creation asks the app to start SpinService, and the shadow only records that request,
     * so the recorded intent is checked and the service is then run by hand with start id 1.
     */
    private ServiceController<SpinService> startService() {
        await(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(SpinService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        return Robolectric.buildService(SpinService.class).create().startCommand(0, 1);
    }

    private long claims() {
        return server.requests().stream().filter(r -> r.startsWith("POST /v1/spin/ow/reward")).count();
    }

    /**
     * True only when the stored step equals step and exactly toasts toasts have been shown, so a
     * duplicate claim or an extra toast makes it false.
     */
    private static boolean claimed(String appId, int step, int toasts) {
        return Integer.valueOf(step).equals(SpinKeyValueProvider.getInstance().getValueAs(appId + "_task_step", int.class))
                && ShadowToast.shownToastCount() == toasts;
    }

    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    @Test
    public void pageTaskIsTrackedWhileOnTopAndItsStepClaimedWithAToast() {
        OfferJsInterface bridge = page();
        // Two minutes on top passes step 1's one minute but not step 2's five, so exactly one
        // claim and one toast are expected; settle then shows that no second toast follows.
        use(120_000, 0);
        bridge.onOwTaskCreated(TASK);
        ServiceController<SpinService> service = startService();
        assertEquals(OFFER_WALL, OfferTaskManager.getOfferTask(APP).getPid());
        await(() -> claimed(APP, 1, 1));
        settle(300);
        assertTrue(claimed(APP, 1, 1));
        assertEquals("You earned 10 coins", toast());
        // getAppUsage reports seconds: 120 plus the time the test itself took, kept below 140.
        long seconds = bridge.getAppUsage(APP);
        assertTrue("usage " + seconds, seconds >= 120 && seconds < 140);
        service.destroy();
    }

    @Test
    public void usageBeforeTheServiceStartsIsClaimedOnceWithAToastAndTheLastStepEndsTheTask() {
        page().onOwTaskCreated(TASK);
        use(7_200_000, 7_080_000); // 2 minutes, not on top now
        long before = claims();
        // Starting the service must claim step 1 from usage that happened before it ran.
        ServiceController<SpinService> service = startService();
        await(() -> claimed(APP, 1, 1));
        assertEquals("You earned 10 coins", toast());
        // Another start with id 2 must not claim step 1 again, so the claim count rises by only
        // one.
        service.startCommand(0, 2);
        settle(300);
        assertEquals(before + 1, claims());

        use(5_400_000, 4_800_000); // 10 minutes more
        // Twelve minutes in total pass step 2's five minutes, and step 2 is the last step, so the
        // task leaves both the list and the lookup.
        service.startCommand(0, 3);
        await(() -> claimed(APP, 2, 2));
        assertEquals("You earned 30 coins", toast());
        assertEquals(before + 2, claims());
        assertEquals(List.of(), OfferTaskManager.getTaskList());
        assertNull(OfferTaskManager.getOfferTask(APP));
        // each start replaced the tracking thread, not added one
        await(() -> Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("spin-ats")).count() <= 1);
        service.destroy();
    }

    @Test
    public void rewardStepIsTheHighestWhoseMinutesAreReached() throws Exception {
        // calculateRewardStep is private and is reached through reflection. It takes milliseconds
        // and returns the highest step whose minutes are met, or -1 when none is met or the task
        // has no steps: 59,999 ms is under 1 minute and 299,999 ms is under 5.
        Method step = OfferTaskManager.class.getDeclaredMethod("calculateRewardStep", OfferTask.class, long.class);
        step.setAccessible(true);
        OfferTask task = OfferTask.parse(new JSONObject(TASK));
        assertEquals(-1, step.invoke(null, task, 59_999L));
        assertEquals(1, step.invoke(null, task, 60_000L));
        assertEquals(1, step.invoke(null, task, 299_999L));
        assertEquals(2, step.invoke(null, task, 300_000L));
        assertEquals(-1, step.invoke(null, OfferTask.parse(new JSONObject("{\"appId\":\"x\"}")), 600_000L));
    }

    @Test
    public void tasksCreatedTogetherAreAllKept() {
        OfferJsInterface bridge = page();
        // Eight tasks for different apps, created back to back, must each start a service and must
        // all stay in the task list.
        for (int i = 0; i < 8; i++) bridge.onOwTaskCreated(TASK.replace(APP, "com.example.app" + i));
        await(() -> shadowOf(app).getAllStartedServices().size() == 8);
        assertEquals(8, OfferTaskManager.getTaskList().size());
    }

    @Test
    public void refusedClaimsStoreNothingAndShowNoToast() {
        OfferJsInterface bridge = page();
        // A task for a different app under campaign 999, which the server does not know.
        bridge.onOwTaskCreated(TASK.replace("501", "999").replace(APP, "com.example.unknown"));
        bridge.onOwTaskCreated(TASK);
        await(() -> shadowOf(app).getAllStartedServices().size() == 2);
        long before = claims();
        // The claim for the unknown app is sent but refused, so no step is stored for it.
        OfferTaskManager.reportTaskUsage(app, "com.example.unknown", 90_000); // stand-in: code 1
        await(() -> claims() == before + 1);
        OfferTaskManager.reportTaskUsage(app, APP, 90_000);
        await(() -> claimed(APP, 1, 1));
        // Removing the stored step makes the next report try step 1 again; the server refuses the
        // repeat, so nothing is stored and no second toast appears.
        SpinKeyValueProvider.getInstance().removeValue(APP + "_task_step");
        OfferTaskManager.reportTaskUsage(app, APP, 90_000); // stand-in: code 2, already claimed
        await(() -> claims() == before + 3);
        settle(300);
        assertFalse(claimed("com.example.unknown", 1, 1) || claimed(APP, 1, 1));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void usageSumsResumedPausedPairsCountsATrailingResumeToTheEndAndNeedsUsageAccess() {
        page();
        // A 1,000-second window that starts one hour ago.
        long begin = now - 3_600_000, end = begin + 1_000_000;
        ShadowUsageStatsManager usage = usage();
        usage.addEvent(APP, begin + 10_000, ACTIVITY_PAUSED);   // on top since before begin: 10 s
        usage.addEvent(APP, begin + 100_000, ACTIVITY_RESUMED);
        usage.addEvent("com.other", begin + 120_000, ACTIVITY_RESUMED);
        usage.addEvent(APP, begin + 130_000, ACTIVITY_RESUMED); // repeated resume: ignored
        usage.addEvent(APP, begin + 160_000, ACTIVITY_PAUSED);  // 60 s
        usage.addEvent(APP, begin + 170_000, ACTIVITY_PAUSED);  // repeated pause: ignored
        usage.addEvent(APP, begin + 900_000, ACTIVITY_RESUMED); // still on top at the end: 100 s
        // 10 s + 60 s + 100 s = 170 s; the other package's resume does not break APP's interval.
        assertEquals(170_000, UsageQueryUtil.queryForegroundTime(app, begin, end, APP).totalMillis);
        assertEquals(0, UsageQueryUtil.queryForegroundTime(app, begin, end, "com.absent").totalMillis);
        // With usage access denied, the query returns zero instead of reading the events.
        access(AppOpsManager.MODE_IGNORED);
        assertEquals(0, UsageQueryUtil.queryForegroundTime(app, begin, end, APP).totalMillis);
    }
}
