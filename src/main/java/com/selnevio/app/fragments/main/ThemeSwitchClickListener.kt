/*
 * Switches between dark and light style and logs which one was chosen. It then syncs the switch
 * and asks the fragment to apply the theme.
 */
package com.selnevio.app.fragments.main

import android.view.View
import android.widget.Switch
import com.selnevio.app.R
import com.selnevio.app.utils.AnalyticsManager
import com.selnevio.app.utils.Settings

class ThemeSwitchClickListener(private val rootView: View, private val fragment: SettingsFragment): View.OnClickListener {
    override fun onClick(v: View) {
        // Any style other than "dark", unset included, switches to dark.
        if (Settings.style == "dark") {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationTapToLightTheme)
            Settings.style = "light"
        } else {
            AnalyticsManager.sendEvent(AnalyticsManager.Event.NotificationTapToDarkTheme)
            Settings.style = "dark"
        }
        // The switch is set from the stored style rather than toggled, so it always matches
        // Settings.
        rootView.findViewById<Switch>(R.id.sw_theme).isChecked = (Settings.style == "dark")
        fragment.changeTheme()
    }
}
