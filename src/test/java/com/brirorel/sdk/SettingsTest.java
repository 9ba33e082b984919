/*
 * Checks that the user id and foreground flag set through BriroRel read back unchanged, and that
 * SdkLogger writes under the tag "BriroRel" only after debug(true).
 */
package com.brirorel.sdk;

import com.brirorel.sdk.code.SdkLogger;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SettingsTest extends SdkTestBase {

    @Test
    public void userIdDebugAndForegroundFlagAreKept() {
        BriroRel.setUserId("player-7");
        BriroRel.setForegroundEnable(true);
        assertEquals("player-7", BriroRel.getUserId());
        assertTrue(BriroRel.isForegroundEnable());

        ShadowLog.clear();
        // Logged before debug is on, so it must not appear.
        SdkLogger.logInfo("hidden");
        BriroRel.debug(true);
        SdkLogger.logInfo("shown");
        assertEquals(1, ShadowLog.getLogsForTag("BriroRel").size());
        assertEquals("shown", ShadowLog.getLogsForTag("BriroRel").get(0).msg);
    }
}
