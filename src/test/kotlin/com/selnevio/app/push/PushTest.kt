/*
 * Checks where FCMService's notifications lead. push builds a fresh service and hands it a message
 * with a fixed title and body plus the given data. It then reads the Intent wrapped in the
 * PendingIntent of the last posted notification. The test maps each notification_type to the
 * activity it opens.
 */
package com.selnevio.app.push

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.google.firebase.messaging.RemoteMessage
import com.selnevio.app.activities.AuthActivity
import com.selnevio.app.activities.SplashActivity
import com.selnevio.app.activities.WebActivity
import com.selnevio.app.utils.FCMService
import com.selnevio.app.utils.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /** The push service delivers a message; returns the intent that the notification's tap opens. */
    private fun push(vararg data: Pair<String, String>) =
        Robolectric.buildService(FCMService::class.java).create().get().let { service ->
            service.onMessageReceived(RemoteMessage.Builder("app@push").setData(mapOf("title" to "T", "body" to "B", *data)).build())
            val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Each push posts one more notification, so the last one is the one this message
            // created.
            shadowOf(shadowOf(manager).allNotifications.last().contentIntent).savedIntent
        }

    @Test
    fun aPushOpensWhereItsTypePoints() {
        assertEquals(AuthActivity::class.java.name, push("notification_type" to "SYNC").component?.className)
        val news = push("notification_type" to "NEWS", "post" to "42")
        assertEquals(WebActivity::class.java.name, news.component?.className)
        assertEquals("42", news.getStringExtra("news"))
        // NEWS without a post id falls back to the splash screen, as does DIVIDENDS.
        assertEquals(SplashActivity::class.java.name, push("notification_type" to "NEWS").component?.className)
        assertEquals(SplashActivity::class.java.name, push("notification_type" to "DIVIDENDS").component?.className)
        // First start is cleared here, so the assertion below can only pass if TRY_SUBSCRIPTION
        // sets it back.
        Settings.setFirstStart(false)
        push("notification_type" to "TRY_SUBSCRIPTION")
        assertTrue(Settings.isFirstStart())
    }
}
