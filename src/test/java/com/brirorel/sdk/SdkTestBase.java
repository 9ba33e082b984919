/*
 * Gives every SDK test a fresh start: before each test, reflection clears the SDK singletons'
 * fields, caches, placement flags and download lists, and empties FileProvider's static cache. It
 * then connects to the server on the port from the environment's server URL, reusing one already
 * running in this JVM. Tests call initSdk or initSdkAndLoad, then wait with await or settle. Those
 * run the main looper between short sleeps so that callbacks posted there can reach
 * RecordingListener. All of this state is static, so tests built on this class can't run in
 * parallel without interfering.
 */
package com.brirorel.sdk;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.brirorel.sdk.code.BannerAd;
import com.brirorel.sdk.code.DownloadTasks;
import com.brirorel.sdk.code.PlacementInfo;
import com.brirorel.sdk.code.SpinEnvironment;
import com.brirorel.sdk.code.SpinKeyValueProvider;
import com.brirorel.sdk.model.SpinReward;
import com.brirorel.sdk.utils.Error;
import com.brirorel.sdk.utils.provider.BriroRelProvider;
import com.fentalix.bingo.stub.StubServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * Runs each test on a fresh SDK against the server stand-in, at the address the app's manifest
 * gives. The SDK's singletons outlive a test, so their state is cleared before each one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    /**
     * Must be a key under "apps" in the server's init.json; otherwise the init request gets a 404.
     */
    public static final String APP_KEY = "demo-app-key";
    /**
     * Placement ids that the readiness checks wait on; the server accepts a placement only when it
     * appears in the app's "pls" list, compared by its "id" string.
     */
    public static final String INTERACTIVE = "1001";
    public static final String OFFER_WALL = "1002";
    public static final String GSPACE = "1003";

    /**
     * Shared across tests: start returns the server already bound to that port, so balances,
     * claimed rewards and recorded events carry over from earlier tests.
     */
    protected StubServer server;
    /**
     * Replaced before each test, so its calls list holds only this test's callbacks.
     */
    protected RecordingListener listener;

    /**
     * Reads private fields by name; renaming any of them makes getDeclaredField throw
     * NoSuchFieldException here, and every test then fails in setup.
     */
    @Before
    public void resetSdk() throws Exception {
        SpinEnvironment environment = SpinEnvironment.Singleton;
        environment.adConfig = null;
        environment.spinListener = null;
        environment.isInit = false;
        environment.appKey = null;
        environment.setForced(false);
        environment.setUserId(null);
        environment.setForegroundEnable(false);
        // The nested class is found by its binary name, Outer$Inner; nulling its static instance
        // field drops the object left by the previous test.
        setStatic(Class.forName(BriroRelProvider.class.getName() + "$DatabaseHelper"), "instance", null);
        setStatic(BannerAd.class, "controllers", null);
        ((Map<?, ?>) getField(BannerAd.class, "loadedFlags", null)).clear();
        ((Map<?, ?>) getField(SpinKeyValueProvider.class, "cache", SpinKeyValueProvider.getInstance())).clear();
        DownloadTasks.getTasks().clear();
        DownloadTasks.getListeners().clear();
        // Set directly to a WeakReference holding null, so the field still holds a reference
        // object but points at no activity.
        Field current = SpinEnvironment.class.getDeclaredField("currentActivity");
        current.setAccessible(true);
        current.set(environment, new WeakReference<Activity>(null));
        for (String flags : new String[]{"interactiveFlags", "offerWallFlags", "gSpaceFlags"}) {
            ((Map<?, ?>) getField(PlacementInfo.class, flags, PlacementInfo.Singleton)).clear();
        }
        ((Map<?, ?>) getField(FileProvider.class, "sCache", null)).clear();
        // Uri.getPort gives -1 when the URL names no port, and InetSocketAddress rejects -1, so
        // the configured server URL needs an explicit port.
        server = StubServer.start(Uri.parse(environment.getServerUrl()).getPort());
        listener = new RecordingListener();
    }

    /**
     * Reads a field by name whatever its access; pass null as the target for a static field.
     */
    private static Object getField(Class<?> type, String name, Object target) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * Sets a static field whatever its access; on a static final field, field.set throws
     * IllegalAccessException.
     */
    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Runs the main looper until the condition holds; fails after 15 seconds.
     */
    public static void await(BooleanSupplier condition) {
        // The deadline is checked before each idle, so at most about 15000 / 20 = 750 polls
        // happen, fewer when idling takes time; the idle after the loop runs main-thread tasks
        // posted by whatever made the condition true.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            idle();
            sleep(20);
        }
        idle();
    }

    /**
     * Lets background work run for a while, running the main looper meanwhile.
     */
    public static void settle(long millis) {
        // Unlike await, this never fails and always waits the full time; settle(0) still idles the
        // looper once.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            sleep(20);
        }
        idle();
    }

    /**
     * Runs the main looper's pending tasks on the calling thread; callbacks posted to the main
     * thread run only when a test gets here.
     */
    public static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; from then on every sleep returns at once, so await
            // keeps polling without pause until its deadline.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Initialises the SDK with the stand-in's app key and waits for onInitSuccess.
     */
    protected void initSdk() {
        // The listener is set before init so the recorder is in place for the init outcome;
        // onInitFailed doesn't end the wait, so a failed init shows up as a 15-second timeout.
        BriroRel.setListener(listener);
        BriroRel.initSDK(APP_KEY);
        await(() -> listener.has("onInitSuccess"));
    }

    /**
     * initSdk, then waits until the three placements' resources are loaded.
     */
    protected void initSdkAndLoad() {
        initSdk();
        // All three are polled together, so the wait ends only when all of them report ready on
        // the same poll.
        await(() -> BriroRel.isInteractiveReady(INTERACTIVE) && BriroRel.isOfferWallReady(OFFER_WALL)
                && BriroRel.isGSpaceReady(GSPACE));
    }

    /**
     * Records each callback as "name" or "name:placementId" or "name:placementId:errorCode".
     */
    public static class RecordingListener implements BriroRel.SpinListener, BriroRel.PayoutCallback,
            BriroRel.QueryRewardsCallback {
        /**
         * Safe for the test thread to read while callbacks add entries from other threads; the
         * volatile fields below likewise make the latest values visible across threads.
         */
        public final List<String> calls = new CopyOnWriteArrayList<>();
        public volatile Error lastError;
        public volatile SpinReward reward;
        public volatile Integer payout;

        /**
         * Exact match only: "onIconReady" does not match "onIconReady:1001".
         */
        public boolean has(String call) {
            return calls.contains(call);
        }

        /**
         * lastError is overwritten on every call, with null for callbacks without an error, so it
         * reflects only the latest callback. Example: onIconLoadFailed("1001", e), where
         * e.getCode() gives 5, records "onIconLoadFailed:1001:5".
         */
        private void record(String call, Error error) {
            lastError = error;
            calls.add(error == null ? call : call + ":" + error.getCode());
        }

        @Override
        public void onInitFailed(Error error) {
            record("onInitFailed", error);
        }

        @Override
        public void onInitSuccess() {
            record("onInitSuccess", null);
        }

        @Override
        public void onIconClick(String placementId) {
            record("onIconClick:" + placementId, null);
        }

        @Override
        public void onIconLoadFailed(String placementId, Error error) {
            record("onIconLoadFailed:" + placementId, error);
        }

        @Override
        public void onIconReady(String placementId) {
            record("onIconReady:" + placementId, null);
        }

        @Override
        public void onIconShowFailed(String placementId, Error error) {
            record("onIconShowFailed:" + placementId, error);
        }

        @Override
        public void onInteractiveClose(String placementId) {
            record("onInteractiveClose:" + placementId, null);
        }

        @Override
        public void onInteractiveOpen(String placementId) {
            record("onInteractiveOpen:" + placementId, null);
        }

        @Override
        public void onInteractiveOpenFailed(String placementId, Error error) {
            record("onInteractiveOpenFailed:" + placementId, error);
        }

        @Override
        public void onOfferWallClose(String placementId) {
            record("onOfferWallClose:" + placementId, null);
        }

        @Override
        public void onOfferWallOpen(String placementId) {
            record("onOfferWallOpen:" + placementId, null);
        }

        @Override
        public void onOfferWallOpenFailed(String placementId, Error error) {
            record("onOfferWallOpenFailed:" + placementId, error);
        }

        @Override
        public void onGSpaceClose(String placementId) {
            record("onGSpaceClose:" + placementId, null);
        }

        @Override
        public void onGSpaceOpen(String placementId) {
            record("onGSpaceOpen:" + placementId, null);
        }

        @Override
        public void onGSpaceOpenFailed(String placementId, Error error) {
            record("onGSpaceOpenFailed:" + placementId, error);
        }

        @Override
        public void onUserInteraction(String placementId, String deepLink) {
            // The deep link is part of the entry, so has needs the exact link too; a null link is
            // recorded as "null".
            record("onUserInteraction:" + placementId + ":" + deepLink, null);
        }

        @Override
        public void onPayout(int amount) {
            // Stored before the call is recorded, so once has("onPayout") is true the amount can
            // already be read.
            payout = amount;
            record("onPayout", null);
        }

        @Override
        public void onPayoutError(Error error) {
            record("onPayoutError", error);
        }

        @Override
        public void onGetRewards(SpinReward result) {
            // Set before the call is recorded, so a test that sees "onGetRewards" can read reward
            // right away.
            reward = result;
            record("onGetRewards", null);
        }

        @Override
        public void onGetRewardsError(Error error) {
            record("onGetRewardsError", error);
        }
    }
}
