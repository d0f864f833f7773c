/*
 * Looks up the system notification service once, at construction. On API 26 and later it also
 * registers a default-importance channel whose id and visible name are both the
 * notifications_channel string.
 */
package com.selnevio.app.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.selnevio.app.R

/**
 * The system notification manager, with the app's channel (notifications_channel) created on
 * Android 8 and later, where a notification needs one.
 */
class NotificationsManager(context: Context) {
    /**
     * The cast is nullable, so when the service can't be had the init block skips channel creation
     * through ?. rather than throwing.
     */
    val notificationManager: NotificationManager? =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?

    init {
        // Below API 26 there are no channels, and nothing is registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = context.getString(R.string.notifications_channel)
            notificationManager?.createNotificationChannel(
                NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
    }
}
