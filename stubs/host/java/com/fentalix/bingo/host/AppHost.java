// Stand-in for an Android device: starts the server stand-in on this machine, then runs the app
// under Robolectric as its Android host. It launches UnityPlayerActivity and plays the part of the
// game's scripts (GameScript), printing the SDK's callbacks. Not part of the app.
package com.fentalix.bingo.host;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.brirorel.sdk.BriroRel;
import com.brirorel.sdk.activity.WebActivity;
import com.brirorel.sdk.model.SpinReward;
import com.brirorel.sdk.utils.Error;
import com.fentalix.bingo.stub.StubServer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.function.BooleanSupplier;

public class AppHost {

    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        StubServer server = StubServer.start(18765);
        System.out.println("server stand-in on " + server.baseUrl());
        Result result = new JUnitCore().run(Request.method(Device.class, "runApp"));
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Device {
        @Test
        public void runApp() {
            Robolectric.buildActivity(UnityPlayerActivity.class).setup();
            System.out.println("UnityPlayerActivity started");
            GameScript.run();
        }

        /**
         * What the device does with an activity the app starts; the user then leaves it with back.
         */
        static void showStartedScreen() {
            Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent == null) {
                return;
            }
            // Builds WebActivity from the intent whatever component the intent names, unlike an
            // Android device, which starts the activity the intent names.
            Activity screen = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
            System.out.println("device: shows " + intent.getComponent().getShortClassName() + ", user presses back");
            GameScript.await(() -> false, 500);
            screen.onBackPressed();
        }
    }

    /**
     * What the game's scripts do with the SDK.
     */
    static class GameScript {
        static volatile boolean initDone;
        static volatile boolean rewardsDone;
        static volatile boolean payoutDone;

        static void run() {
            BriroRel.setListener(new PrintingListener());
            BriroRel.setUserId("player-1");
            BriroRel.initSDK("demo-app-key");
            await(() -> initDone);
            await(() -> BriroRel.isOfferWallReady("1002"));
            System.out.println("isOfferWallReady(1002) = " + BriroRel.isOfferWallReady("1002"));
            BriroRel.openOfferWall("1002");
            Device.showStartedScreen();
            await(() -> false, 500);
            BriroRel.queryRewards(new BriroRel.QueryRewardsCallback() {
                @Override
                public void onGetRewards(SpinReward result) {
                    System.out.println("onGetRewards " + result);
                    rewardsDone = true;
                }

                @Override
                public void onGetRewardsError(Error error) {
                    System.out.println("onGetRewardsError " + error);
                    rewardsDone = true;
                }
            });
            await(() -> rewardsDone);
            BriroRel.payout(new BriroRel.PayoutCallback() {
                @Override
                public void onPayout(int amount) {
                    System.out.println("onPayout " + amount);
                    payoutDone = true;
                }

                @Override
                public void onPayoutError(Error error) {
                    System.out.println("onPayoutError " + error);
                    payoutDone = true;
                }
            });
            await(() -> payoutDone);
        }

        static void await(BooleanSupplier condition) {
            await(condition, 20000);
        }

        /**
         * Runs the main looper until the condition holds, for at most timeout milliseconds.
         */
        static void await(BooleanSupplier condition, long timeout) {
            long end = System.currentTimeMillis() + timeout;
            while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static class PrintingListener implements BriroRel.SpinListener {
        private static void print(String callback) {
            System.out.println("listener: " + callback);
        }

        @Override
        public void onInitFailed(Error error) {
            print("onInitFailed " + error);
            GameScript.initDone = true;
        }

        @Override
        public void onInitSuccess() {
            print("onInitSuccess");
            GameScript.initDone = true;
        }

        @Override
        public void onIconClick(String placementId) {
            print("onIconClick " + placementId);
        }

        @Override
        public void onIconLoadFailed(String placementId, Error error) {
            print("onIconLoadFailed " + placementId + " " + error);
        }

        @Override
        public void onIconReady(String placementId) {
            print("onIconReady " + placementId);
        }

        @Override
        public void onIconShowFailed(String placementId, Error error) {
            print("onIconShowFailed " + placementId + " " + error);
        }

        @Override
        public void onInteractiveClose(String placementId) {
            print("onInteractiveClose " + placementId);
        }

        @Override
        public void onInteractiveOpen(String placementId) {
            print("onInteractiveOpen " + placementId);
        }

        @Override
        public void onInteractiveOpenFailed(String placementId, Error error) {
            print("onInteractiveOpenFailed " + placementId + " " + error);
        }

        @Override
        public void onOfferWallClose(String placementId) {
            print("onOfferWallClose " + placementId);
        }

        @Override
        public void onOfferWallOpen(String placementId) {
            print("onOfferWallOpen " + placementId);
        }

        @Override
        public void onOfferWallOpenFailed(String placementId, Error error) {
            print("onOfferWallOpenFailed " + placementId + " " + error);
        }

        @Override
        public void onGSpaceClose(String placementId) {
            print("onGSpaceClose " + placementId);
        }

        @Override
        public void onGSpaceOpen(String placementId) {
            print("onGSpaceOpen " + placementId);
        }

        @Override
        public void onGSpaceOpenFailed(String placementId, Error error) {
            print("onGSpaceOpenFailed " + placementId + " " + error);
        }

        @Override
        public void onUserInteraction(String placementId, String deepLink) {
            print("onUserInteraction " + placementId + " " + deepLink);
        }
    }
}
