/*
 * Stores the profile, two separate dividend lists and a news map in the private "cache_profile"
 * SharedPreferences, each as a Gson JSON string under its own key. Each getter returns a default
 * when its key is absent and otherwise parses the stored JSON back into the typed value. Each
 * setter replaces the whole value and writes it with commit.
 */
package com.selnevio.app.utils

import android.content.Context
import android.content.SharedPreferences
import com.selnevio.app.SelneVioApp
import com.selnevio.app.data.DividendsData
import com.selnevio.app.data.News
import com.selnevio.app.data.Profile
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object CacheProfile {
    /**
     * The preferences are opened on first access to this object, which needs
     * SelneVioApp.getInstance() to be ready.
     */
    val prefs: SharedPreferences = SelneVioApp.getInstance().getSharedPreferences("cache_profile", Context.MODE_PRIVATE)

    fun getProfile(): Profile {
        // When the key is missing, this returns the shared Profile.emptyProfile without parsing
        // anything.
        if (!prefs.contains("profile")) return Profile.emptyProfile
        return Gson().fromJson(
            prefs.getString("profile", "{}") ?: "{}",
            object : TypeToken<Profile>() {}.type
        )
    }

    fun setProfile(profile: Profile) {
        prefs.edit().apply {
            this.putString("profile", Gson().toJson(profile))
            // commit writes to disk synchronously, blocking the calling thread, and its boolean
            // result is ignored.
            this.commit()
        }
    }

    /**
     * The "dividends_for_assets" key is independent of "dividends", so the two lists never
     * overwrite each other.
     */
    fun getDividendsForAssets(): ArrayList<DividendsData> {
        if (!prefs.contains("dividends_for_assets")) return ArrayList()
        return Gson().fromJson(
            prefs.getString("dividends_for_assets", "{}") ?: "{}",
            object : TypeToken<ArrayList<DividendsData>>() {}.type
        )
    }

    fun setDividendsForAssets(divList: ArrayList<DividendsData>) {
        prefs.edit().apply {
            this.putString("dividends_for_assets", Gson().toJson(divList))
            this.commit()
        }
    }

    fun getDividends(): ArrayList<DividendsData> {
        if (!prefs.contains("dividends")) return ArrayList()
        return Gson().fromJson(
            prefs.getString("dividends", "{}") ?: "{}",
            object : TypeToken<ArrayList<DividendsData>>() {}.type
        )
    }

    fun setDividends(divList: ArrayList<DividendsData>) {
        prefs.edit().apply {
            this.putString("dividends", Gson().toJson(divList))
            this.commit()
        }
    }

    fun getNews(): MutableMap<Int, News> {
        if (!prefs.contains("news")) return mutableMapOf()
        // JSON object keys are strings, so Gson stores a key such as 5 as "5" and converts it back
        // to Int using the TypeToken.
        return Gson().fromJson(
            prefs.getString("news", "{}") ?: "{}",
            object : TypeToken<MutableMap<Int, News>>() {}.type
        )
    }

    fun setNews(news: MutableMap<Int, News>) {
        prefs.edit().apply {
            this.putString("news", Gson().toJson(news))
            this.commit()
        }
    }
}
