/*
 * Drives UnityPlayerActivity under Robolectric with a reset SDK and checks three things. First,
 * the activity starts and the SDK initialises from it. Second, it posts exactly one ongoing
 * notification on the high-importance channel "CLEAN_FUNCTION", and tapping that notification
 * targets the activity. Third, AliveBroadcastReceiver reacts only to
 * AliveNotifyUtils.INTENT_ACTION_SEND: it starts the activity when none is in front, and it logs
 * an "app_click" entry under "BILog" on every such tap.
 */
package com.unity3d.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.brirorel.sdk.BriroRel;
import com.brirorel.sdk.SdkTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class UnityPlayerActivityTest extends SdkTestBase {

    /**
     * ShadowLog keeps entries for the whole test, so the tests compare counts taken before and
     * after a tap rather than absolute numbers.
     */
    private static long clickLogs() {
        return ShadowLog.getLogsForTag("BILog").stream().filter(log -> log.msg.startsWith("app_click")).count();
    }

    @Test
    public void launchingTheAppRunsItsActivityAndTheGameCanUseTheSdk() {
        ActivityController<UnityPlayerActivity> app = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        assertFalse(app.get().isFinishing());
        // The activity that was just set up must not count as being in the background.
        assertFalse(UnityPlayerActivity.isBackground(UnityPlayerActivity.app));

        initSdk();
        assertTrue(BriroRel.isInit());
    }

    @Test
    public void theAppPostsOneOngoingNotificationWhoseTapOpensIt() {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        assertEquals(1, Shadows.shadowOf(manager).getAllNotifications().size());
        Notification notification = Shadows.shadowOf(manager).getAllNotifications().get(0);
        assertEquals("CLEAN_FUNCTION", notification.getChannelId());
        // Only the ongoing bit is checked, not the whole flags value.
        assertNotEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);
        NotificationChannel channel = manager.getNotificationChannel("CLEAN_FUNCTION");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        Intent tap = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void aTapOpensTheAppOnlyFromTheBackgroundAndIsLoggedEitherWay() {
        Context context = RuntimeEnvironment.getApplication();
        AliveBroadcastReceiver receiver = new AliveBroadcastReceiver();

        long logs = clickLogs();
        // An unrelated action must start nothing and log nothing.
        receiver.onReceive(context, new Intent("some.other.action"));
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(logs, clickLogs());

        // With no activity set up yet in this test, the tap must start UnityPlayerActivity and add
        // one click log.
        receiver.onReceive(context, new Intent(AliveNotifyUtils.INTENT_ACTION_SEND));
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(logs + 1, clickLogs());

        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // Clears the start intents recorded so far, so the check below sees only what the next tap
        // starts.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // The activity is now in front: the tap starts nothing but is still logged.
        receiver.onReceive(context, new Intent(AliveNotifyUtils.INTENT_ACTION_SEND));
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(logs + 2, clickLogs());
    }
}
