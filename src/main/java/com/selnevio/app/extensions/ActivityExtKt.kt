/*
 * Selects the app theme from the stored style setting: exactly "dark" gives the dark theme, any
 * other value gives the light one.
 */
@file:JvmName("ActivityExtKt")

package com.selnevio.app.extensions

import android.app.Activity
import com.selnevio.app.R
import com.selnevio.app.utils.Settings

fun Activity.setTheme(){
	if (Settings.style == "dark") this.setTheme(R.style.DarkAppTheme) else this.setTheme(R.style.LightAppTheme)
}

// The form the screens call: setTheme(this).
@JvmName("setThemeOf")
fun setTheme(activity: Activity) = activity.setTheme()
