/*
 * Sends the given news push state to the server, then queues a flip of the local news flag on the
 * main thread.
 */
package com.selnevio.app.fragments.main

import com.selnevio.app.SelneVioApp
import com.selnevio.app.cache.Enums
import com.selnevio.app.data.PushState
import com.selnevio.app.utils.FCMService
import com.selnevio.app.utils.Settings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class SettingsNewsPushUpdate(private val state: Enums.PushState) {

    suspend fun run(scope: CoroutineScope) {
        SelneVioApp.instance.api.setPushState(
            FCMService.PushType.NEWS.toString(),
            PushState(state.toString())
        )
        // The flag is inverted rather than set from state, and run returns before this launch
        // executes.
        scope.launch(Dispatchers.Main) { Settings.isPushingNews = !Settings.isPushingNews }
    }
}
