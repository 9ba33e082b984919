/*
 * Handles taps on the ongoing notification built by AliveNotifyUtils on versions below S, which
 * arrive as a broadcast. For the matching action it brings UnityPlayerActivity forward if the app
 * is in the background, then logs a click event.
 */
package com.unity3d.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * 通知点击处理接收器
 */
class AliveBroadcastReceiver() : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        try {
            Log.e("Dev", "NotificationBroadcastReceiver called with $intent")
            // Intents without an action are dropped.
            if (intent.action == null) {
                return
            }
            when (intent.action) {
                AliveNotifyUtils.INTENT_ACTION_SEND -> {
                    Log.e("Dev", "notification intent ")
                    // The activity is started only when the app is judged to be in the background.
                    // A receiver's context is not an Activity, so FLAG_ACTIVITY_NEW_TASK is
                    // required.
                    if (UnityPlayerActivity.isBackground(UnityPlayerActivity.app)) {
                        val openApp = Intent(context, UnityPlayerActivity::class.java)
                        openApp.addCategory(Intent.CATEGORY_LAUNCHER)
                        openApp.action = Intent.ACTION_MAIN
                        openApp.flags =
                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                        context.startActivity(openApp)
                    }
                    // The click is logged whether or not the activity was launched.
                    UnityPlayerActivity.BILog("app_click", "elementdetail", "inform_click")
                }
            }
        } catch (e: Exception) {
            // Every exception is caught and logged, so onReceive never throws.
            Log.e("Dev", "Failed to handle notification action " + e.localizedMessage)
        }

    }
}
