/*
 * Robolectric tests for SDK initialisation and the work that depends on it, run against a local
 * stub HTTP server held in the inherited server field. Each test drives the public BriroRel entry
 * points and then uses await to poll until the recording listener or a shared singleton
 * (SpinEnvironment, NetworkState, SpinKeyValueProvider) reaches the expected state. Request counts
 * logged by the stub server show which calls went over the network. Config parsing, connectivity
 * broadcasts and the install referrer are each checked on their own, and payouts and rewards are
 * checked both before and after init.
 */
package com.brirorel.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brirorel.sdk.code.AdConfigBuilder;
import com.brirorel.sdk.code.BriroRelInitializer;
import com.brirorel.sdk.code.InstallReferrerTracker;
import com.brirorel.sdk.code.JsonHelper;
import com.brirorel.sdk.code.NetworkState;
import com.brirorel.sdk.code.SpinEnvironment;
import com.brirorel.sdk.code.SpinKeyValueProvider;
import com.fentalix.bingo.stub.StubServer;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class InitTest extends SdkTestBase {

    /**
     * Counts the init fetches the stub server has logged so far; a test takes a snapshot before a
     * call and compares it afterwards to show that no new fetch happened.
     */
    private long initRequests() {
        return server.requests().stream().filter(r -> r.startsWith("GET /v1/spin/init")).count();
    }

    @Test
    public void initFetchesTheConfigAndReportsSuccessAgainOnARepeatCall() {
        initSdk();
        assertTrue(BriroRel.isInit());
        // Three placements are expected from the stub server's config once it has been parsed into
        // the shared adConfig.
        assertEquals(3, SpinEnvironment.Singleton.adConfig.getPlacements().size());

        // A second initSDK after a success must reuse the loaded config: the listener gets a
        // second onInitSuccess, yet the init request count stays the same.
        long initRequests = initRequests();
        BriroRel.initSDK(APP_KEY);
        await(() -> listener.calls.stream().filter("onInitSuccess"::equals).count() == 2);
        assertEquals(initRequests, initRequests());
    }

    @Test
    public void anUnknownKeyOrADownServerFailsInit() throws Exception {
        // The listener is set directly because initSdk is not used here; an unknown key makes the
        // stub answer 404, which surfaces as INIT_REQUEST_FAILED with the status in the error
        // message.
        BriroRel.setListener(listener);
        BriroRel.initSDK("no-such-key");
        await(() -> listener.has("onInitFailed:" + BriroRelInitializer.INIT_REQUEST_FAILED));
        assertFalse(BriroRel.isInit());
        assertTrue(listener.lastError.getMessage().contains("404"));

        // Position of the last colon in the base URL, kept so the port can be cut out after the
        // server is stopped; for example, a base URL ending in :8080 gives back 8080 in the
        // finally block.
        int port = server.baseUrl().lastIndexOf(':');
        server.stop();
        try {
            // Cleared so the await below cannot be satisfied by the failure recorded in the first
            // half of the test.
            listener.calls.clear();
            BriroRel.initSDK(APP_KEY);
            await(() -> listener.has("onInitFailed:" + BriroRelInitializer.INIT_REQUEST_FAILED));
            assertFalse(BriroRel.isInit());
        } finally {
            // Restarting in finally puts the server back on the same port for later tests even
            // when an assertion above fails.
            server = StubServer.start(Integer.parseInt(server.baseUrl().substring(port + 1)));
        }
    }

    @Test
    public void badConfigsAreRefused() throws Exception {
        // Each of these must throw: an empty string, a config with no api object, an api object
        // with log but no lad, and text that is not JSON.
        String[] bad = {"", "{\"pls\":[]}", "{\"api\":{\"log\":\"x\"},\"pls\":[]}", "not json"};
        for (String config : bad) {
            try {
                JsonHelper.parseInitConfig(config);
                // fail throws an AssertionError, which is an Error rather than an Exception, so
                // the catch below does not swallow it.
                fail("accepted " + config);
            } catch (Exception expected) {
                // refused
            }
        }
        // A minimal accepted config with placement 7, model 1, template t and one creative whose
        // img map holds i. The assertions show that the model becomes the type, the template and
        // image become the task list in that order, and this lone placement is returned as the
        // offer wall placement.
        AdConfigBuilder config = JsonHelper.parseInitConfig("{\"api\":{\"log\":\"l\",\"lad\":\"a\"},"
                + "\"pls\":[{\"id\":7,\"model\":1,\"tml\":\"t\",\"crs\":[{\"img\":{\"a\":\"i\"}}]}]}");
        assertEquals(1, config.getPlacements().get("7").getType());
        assertEquals("[t, i]", config.getPlacements().get("7").getTasks().toString());
        assertEquals("7", config.getOfferWallPlacement().getPlacementName());
    }

    private long requests(String path) {
        return server.requests().stream().filter(r -> r.startsWith(path)).count();
    }

    @Test
    public void payoutAndRewardsNeedInitThenGiveTheServersAmounts() {
        // Before init, payout and queryRewards must both report code 105, and no payout request
        // may reach the server.
        long payouts = requests("POST /v1/spin/payout");
        BriroRel.payout(listener);
        BriroRel.queryRewards(listener);
        await(() -> listener.has("onPayoutError:105") && listener.has("onGetRewardsError:105"));
        assertEquals(payouts, requests("POST /v1/spin/payout"));

        // After init with a user id set, the payout returns the whole balance that queryRewards
        // reported, and the next query shows 0.
        BriroRel.setUserId("player-1");
        initSdk();
        BriroRel.queryRewards(listener);
        await(() -> listener.has("onGetRewards"));
        int balance = listener.reward.getAmount();
        BriroRel.payout(listener);
        await(() -> listener.has("onPayout"));
        assertEquals(balance, (int) listener.payout);
        // Cleared so the next await waits for a fresh onGetRewards instead of matching the first
        // one.
        listener.calls.clear();
        BriroRel.queryRewards(listener);
        await(() -> listener.has("onGetRewards"));
        assertEquals(0, listener.reward.getAmount());

        // With the user id cleared, the payout fails with code 1 even though init is done.
        BriroRel.setUserId(null);
        BriroRel.payout(listener);
        await(() -> listener.has("onPayoutError:1"));
    }

    /**
     * Gives mobile and Wi-Fi the same state in the shadow ConnectivityManager, so the result is
     * the same whichever network the SDK reads; the DetailedState is looked up by the State's
     * name.
     */
    private static void setNetworks(ConnectivityManager manager, NetworkInfo.State state) {
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            Shadows.shadowOf(manager).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.valueOf(state.name()), type, 0, true, state));
        }
    }

    @Test
    public void aConnectivityBroadcastSetsTheConnectedState() {
        initSdk();
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Taking the network down and then up shows that the receiver reacts to a broadcast in
        // both directions.
        setNetworks(manager, NetworkInfo.State.DISCONNECTED);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> !NetworkState.getInstance().isConnected());

        setNetworks(manager, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> NetworkState.getInstance().isConnected());
    }

    /**
     * Read by the stub referrer service when a check calls it and written by the test between
     * checks, hence volatile.
     */
    private static volatile String referrer;

    @Test
    public void theInstallReferrerIsStoredOnce() {
        // Registers a Play Store package that exposes the install referrer service, and binds that
        // service to a stub which answers with the current referrer value.
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 80837300;
        Shadows.shadowOf(app.getPackageManager()).installPackage(store);
        ComponentName service = new ComponentName(store.packageName, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        Shadows.shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        Shadows.shadowOf(app.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(service,
                new IGetInstallReferrerService.Stub() {
                    @Override
                    public Bundle c(Bundle request) {
                        Bundle details = new Bundle();
                        details.putString("install_referrer", referrer);
                        return details;
                    }
                });

        // An organic referrer must store the key organic with the value 1.
        referrer = "utm_source=google-play&utm_medium=organic";
        InstallReferrerTracker.checkInstallReferrer(app);
        await(() -> SpinKeyValueProvider.getInstance().hasKey("organic"));
        assertEquals(1, (int) SpinKeyValueProvider.getInstance().getValueAs("organic", int.class));

        // A later check with a paid referrer must leave the stored value alone; settle gives any
        // background write time to land before the assertion.
        referrer = "utm_source=ads&utm_medium=cpc";
        InstallReferrerTracker.checkInstallReferrer(app);
        settle(200);
        assertEquals(1, (int) SpinKeyValueProvider.getInstance().getValueAs("organic", int.class));
    }
}
