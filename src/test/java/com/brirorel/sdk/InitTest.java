package com.brirorel.sdk;

import com.brirorel.sdk.code.SpinEnvironment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class InitTest extends SdkTestBase {

    private long initRequests() {
        return server.requests().stream().filter(r -> r.startsWith("GET /v1/spin/init")).count();
    }

    @Test
    public void initFetchesTheConfigAndReportsSuccessAgainOnARepeatCall() {
        initSdk();
        assertTrue(BriroRel.isInit());
        assertEquals(3, SpinEnvironment.Singleton.spinChecker.getPlacements().size());

        long initRequests = initRequests();
        BriroRel.initSDK(APP_KEY);
        await(() -> listener.calls.stream().filter("onInitSuccess"::equals).count() == 2);
        assertEquals(initRequests, initRequests());
    }
}
