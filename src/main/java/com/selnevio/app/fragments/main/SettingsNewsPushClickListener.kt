/*
 * Toggles news push notifications: on tap it logs and reports the event, asks the server to switch
 * the news push state to the opposite of the stored setting, and only after that call returns
 * flips the switch and the stored flag on the main thread.
 */
package com.selnevio.app.fragments.main

import android.util.Log
import android.view.View
import android.widget.Switch

import com.selnevio.app.SelneVioApp
import com.selnevio.app.R
import com.selnevio.app.cache.DataCache
import com.selnevio.app.cache.Enums
import com.selnevio.app.data.PushState
import com.selnevio.app.utils.AnalyticsManager
import com.selnevio.app.utils.FCMService
import com.selnevio.app.utils.Settings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class SettingsNewsPushClickListener(
        private val parentView: View,
        private val fragment: SettingsFragment
) : View.OnClickListener {
    override fun onClick(v: View) {
        Log.d(
                DataCache.TAP_TAG, "btn_ads "
                + fragment.activity?.componentName?.shortClassName
        )
        AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationTapToSwAds)
        // Example: if isPushingNews is true, the server is sent DISABLED.
        val newState =
                if (Settings.isPushingNews) Enums.PushState.DISABLED else Enums.PushState.ENABLED
        // A new scope with its own Job and the fragment's handler, so errors are reported and the
        // work is not cancelled with the fragment.
        CoroutineScope(Job() + fragment.coroutineHandler).launch {
            SelneVioApp.instance.api.setPushState(
                    FCMService.PushType.NEWS.toString(),
                    PushState(newState.toString())
            )
            // Reached only if setPushState returns without throwing, so a failed request leaves
            // both the switch and the setting unchanged.
            launch(Dispatchers.Main) {
                // The switch and the setting are each inverted rather than set from newState, so
                // they stay aligned only while they start out equal.
                parentView.findViewById<Switch>(R.id.sw_news).isChecked =
                        !parentView.findViewById<Switch>(R.id.sw_news).isChecked
                Settings.isPushingNews = !Settings.isPushingNews
            }
        }
    }

}
