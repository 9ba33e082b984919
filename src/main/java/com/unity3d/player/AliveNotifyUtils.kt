/*
 * Builds the app's ongoing, high-priority notification from a custom RemoteViews layout and
 * returns it without posting it; the caller must post it. executeNotification first cancels the
 * app's existing notifications and, on O and above, ensures the channel exists. It then picks the
 * tap action by version. On S and above, an immutable activity PendingIntent opens
 * UnityPlayerActivity directly. Below S, getSendIntent sends a broadcast with INTENT_ACTION_SEND
 * to AliveBroadcastReceiver, which decides whether to launch.
 */
package com.unity3d.player

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import android.widget.RemoteViews
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat

/**
 * 处理通知相关
 */
object AliveNotifyUtils {

    /**
     * Used as the request code for both kinds of PendingIntent, so repeated calls with an equal
     * intent resolve to the same PendingIntent.
     */
    const val ACTION_NOTIFY = 999
    private const val CHANNEL_ID = "CLEAN_FUNCTION"
    const val ALIVE_EXTRA_CLICK = "ALIVE_EXTRA_CLICK"
    /**
     * Must match the action that AliveBroadcastReceiver checks in onReceive.
     */
    const val INTENT_ACTION_SEND = "com.alive.out.intent.send"
    @SuppressLint("UnspecifiedImmutableFlag")
    fun executeNotification(
        context: Context
    ): Notification {
        // cancelAll removes every notification this app has posted, not only earlier copies of
        // this one. A null manager skips both the cancel and the channel setup.
        val manager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        manager?.cancelAll()
        // 创建通知渠道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and above, the channel must exist under CHANNEL_ID before this notification
            // is posted. Once a channel exists, later calls only update its name and description,
            // not its importance or sound.
            manager?.run { createNotificationChannel(context, this) }
        }
        val remoteViews =
            RemoteViews(context.packageName, R.layout.over_normal_notification)
        val builder: NotificationCompat.Builder =
            NotificationCompat.Builder(context, CHANNEL_ID)
        builder.setSmallIcon(R.drawable.app_icon)
        // Priority only applies below O; from O on, the channel's importance governs.
        builder.priority = NotificationCompat.PRIORITY_HIGH
        // With auto-cancel off and ongoing set below, a tap does not remove the notification and
        // the user cannot swipe it away.
        builder.setAutoCancel(false)
        builder.setContent(remoteViews)
        // 构建通知栏点击意图
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val intent = Intent(context, UnityPlayerActivity::class.java)
            intent.action = Intent.ACTION_MAIN
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            // SINGLE_TOP with CLEAR_TOP reuses an existing UnityPlayerActivity instead of stacking
            // a new copy.
            intent.flags =
                Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            builder.setContentIntent(
                PendingIntent.getActivity(
                    context,
                    ACTION_NOTIFY,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
        }else{
            // Below S, the tap goes through AliveBroadcastReceiver rather than opening the
            // activity directly.
            builder.setContentIntent(getSendIntent(context, ACTION_NOTIFY))
        }
        builder.setVisibility(Notification.VISIBILITY_PUBLIC)
        builder.setOngoing(true)
        val notification: Notification = builder.build()
        return notification
    }

    @Suppress("deprecation")
    private fun getSendIntent(context: Context, actionCode: Int): PendingIntent {
        // The explicit component means only AliveBroadcastReceiver receives this broadcast.
        val intent = Intent(context, AliveBroadcastReceiver::class.java)
        intent.action = INTENT_ACTION_SEND
        Log.e("Dev", "send notification intent ")
        val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getBroadcast(
                context,
                actionCode,
                intent, PendingIntent.FLAG_IMMUTABLE
            )
        } else {
            PendingIntent.getBroadcast(
                context,
                actionCode,
                intent, PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
        return pendingIntent
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(
        context: Context,
        notificationManager: NotificationManager
    ) {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "OverseaNotificationChannel",
            NotificationManager.IMPORTANCE_HIGH //设置优先级。
        )
        channel.description = "Oversea msg notifier "
        // Importance is fixed when the channel is first created; later calls cannot raise or lower
        // it.
        channel.importance = NotificationManager.IMPORTANCE_HIGH
        channel.lockscreenVisibility = Notification.VISIBILITY_SECRET
        channel.enableLights(false)
        channel.enableVibration(false)
        channel.setShowBadge(false)
        // A null sound makes the channel silent, which matches the disabled vibration and lights.
        channel.setSound(null, null)
        channel.setBypassDnd(true)
        notificationManager.createNotificationChannel(channel)
    }



}
