/*
 * Turns each Firebase data message into a system notification and stores refreshed tokens through
 * Settings. onMessageReceived sets the notifications and notificationType fields first, and
 * getIntent reads notificationType, so it must run after them. The notification_type value picks
 * the push type, falling back to INFO for unknown or missing values, and the type then picks the
 * activity the notification opens.
 */
package com.selnevio.app.utils

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import com.selnevio.app.R
import com.selnevio.app.activities.AuthActivity
import com.selnevio.app.activities.SplashActivity
import com.selnevio.app.activities.WebActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class FCMService : FirebaseMessagingService() {
    inline fun <reified T : Enum<T>> enumContains(name: String): Boolean {
        return enumValues<T>().any { it.name == name }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        notifications = NotificationsManager(applicationContext)
        val notificatonTypeString = remoteMessage.data["notification_type"] ?: ""
        // Checking the name first keeps valueOf from throwing on an unknown or empty value. The
        // match is case-sensitive.
        notificationType = if (enumContains<PushType>(notificatonTypeString)) PushType.valueOf(remoteMessage.data["notification_type"] ?: "") else PushType.INFO
        if (PushType.TRY_SUBSCRIPTION == notificationType) {
            Settings.setFirstStart(true)
        }
        val channelId = applicationContext.getString(R.string.notifications_channel)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.logo)
            .setContentTitle(remoteMessage.data["title"] ?: "")
            .setContentText(remoteMessage.data["body"] ?: "")
            .setAutoCancel(true)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        val intent = getIntent(remoteMessage.data)
        // A fixed request code with FLAG_UPDATE_CURRENT means a new push replaces the extras of
        // any pending intent made earlier.
        notificationBuilder.setContentIntent(PendingIntent.getActivity(applicationContext, 1001, intent, PendingIntent.FLAG_UPDATE_CURRENT))
        val notificationManager: NotificationManager? = notifications.notificationManager
        // Notification id 0 is reused, so each push replaces the one already shown.
        notificationManager?.notify(0, notificationBuilder.build())
    }

    private fun getIntent(data: Map<String, String>): Intent {
        // SYNC opens AuthActivity, and NEWS with a non-empty post opens WebActivity with that
        // post. Every other case opens SplashActivity with the title and body.
        return if (notificationType == PushType.SYNC) {
            Intent(applicationContext, AuthActivity::class.java).apply {
                putExtra("from_push", true)
            }
        } else if (data["post"].isNullOrEmpty() || notificationType != PushType.NEWS) {
            Intent(applicationContext, SplashActivity::class.java).apply {
                putExtra("notificationTitle", data["title"] ?: "")
                putExtra("notificationData", data["body"] ?: "")
            }
        } else {
            Intent(applicationContext, WebActivity::class.java).apply {
                putExtra("news", data["post"])
                putExtra("from_push", true)
            }
        }

    }

    override fun onNewToken(token: String) = Settings.setToken(token)
    lateinit var notifications: NotificationsManager
    lateinit var notificationType: PushType

    enum class PushType {
        NEWS,

        DIVIDENDS,

        SUBSCRIPTION_CANCELLED,
        TRY_SUBSCRIPTION,

        SYNC, INFO
    }
}
