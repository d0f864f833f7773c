/*
 * Stores the profile, two dividend lists, news and messages as JSON strings in a private
 * SharedPreferences file, one key per kind of data. Each getter returns an empty default when its
 * key is absent, and otherwise parses the stored JSON with Gson into the typed value. Setters
 * serialize and write at once with commit, and the remove functions delete their keys. The
 * properties at the end only route to these getters and setters, so every read parses storage
 * again, and changes to a returned object are kept only after it is passed back to a setter.
 */
package com.selnevio.app.cache

import android.content.Context
import android.content.SharedPreferences
import com.selnevio.app.SelneVioApp
import com.selnevio.app.data.DividendsData
import com.selnevio.app.data.MessageResponse
import com.selnevio.app.data.News
import com.selnevio.app.data.Profile
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object CacheProfile {
    /**
     * Fetched from the application instance on every access rather than held in a field.
     */
    val prefs: SharedPreferences get() =
            SelneVioApp.instance.getSharedPreferences("cache_profile", Context.MODE_PRIVATE)

    fun getProfile(): Profile {
        // The contains check keeps a missing key from being parsed, so the "{}" fallback below is
        // used only if getString still yields null.
        if (!prefs.contains("profile")) return Profile.emptyProfile
        return Gson().fromJson(prefs.getString("profile", "{}")?:"{}",
                object : TypeToken<Profile>() {}.type)
    }

    fun setProfile(profile: Profile) {
        prefs.edit().run {
            putString("profile", Gson().toJson(profile))
            // commit writes synchronously and blocks the calling thread until the file is written,
            // unlike apply.
            commit()
        }
    }

    fun removeProfile() {
        prefs.edit().run {
            remove("profile")
            commit()
        }
    }

    fun getDividendsForAssets(): ArrayList<DividendsData> {
        if (!prefs.contains("dividends_for_assets")) return arrayListOf()
        // The anonymous TypeToken subclass carries the generic element type, so Gson builds
        // DividendsData items instead of untyped maps.
        return Gson().fromJson(prefs.getString("dividends_for_assets", "{}")?:"{}",
                object : TypeToken<ArrayList<DividendsData>>() {}.type)
    }

    fun setDividendsForAssets(divList: ArrayList<DividendsData>) {
        prefs.edit().run {
            putString("dividends_for_assets", Gson().toJson(divList))
            commit()
        }
    }

    fun removeDividendsForAssets() {
        prefs.edit().run {
            remove("dividends_for_assets")
            commit()
        }
    }

    fun getDividends(): ArrayList<DividendsData> {
        if (!prefs.contains("dividends")) return arrayListOf()
        return Gson().fromJson(prefs.getString("dividends", "{}")?:"{}",
                object : TypeToken<ArrayList<DividendsData>>() {}.type)
    }

    fun setDividends(divList: ArrayList<DividendsData>) {
        prefs.edit().run {
            putString("dividends", Gson().toJson(divList))
            commit()
        }
    }

    fun removeDividends() {
        prefs.edit().run {
            remove("dividends")
            commit()
        }
    }

    fun getNews(): MutableMap<Int, News> {
        if (!prefs.contains("news")) return mutableMapOf()
        // Gson writes map keys as JSON strings, so key 5 is stored as "5" and turned back into the
        // Int 5 on read through this TypeToken.
        return Gson().fromJson(prefs.getString("news", "{}")?:"{}",
                object : TypeToken<MutableMap<Int, News>>() {}.type)
    }

    fun setNews(news: MutableMap<Int, News>) {
        prefs.edit().run {
            putString("news", Gson().toJson(news))
            commit()
        }
    }

    fun removeNews() {
        prefs.edit().run {
            remove("news")
            commit()
        }
    }

    fun getMessages(): MutableMap<Int, ArrayList<MessageResponse>> {
        if (!prefs.contains("messages")) return mutableMapOf()
        return Gson().fromJson(prefs.getString("messages", "{}")?:"{}",
                object : TypeToken<MutableMap<Int, ArrayList<MessageResponse>>>() {}.type)
    }

    fun setMessages(messages: MutableMap<Int, ArrayList<MessageResponse>>) {
        prefs.edit().run {
            putString("messages", Gson().toJson(messages))
            commit()
        }
    }

    // Property forms of the accessors above, as DataCache, Web and AssetActivity use them.
    @get:JvmName("profileValue") @set:JvmName("setProfileValue") var profile: Profile get() = getProfile(); set(value) = setProfile(value)
    /**
     * The JvmName renames on each of these properties keep their JVM accessors from clashing with
     * the getDividends and setDividends functions, which have the same signatures.
     */
    @get:JvmName("dividendsValue") @set:JvmName("setDividendsValue") var dividends: ArrayList<DividendsData> get() = getDividends(); set(value) = setDividends(value)
    @get:JvmName("dividendsForAssetsValue") @set:JvmName("setDividendsForAssetsValue") var dividendsForAssets: ArrayList<DividendsData> get() = getDividendsForAssets(); set(value) = setDividendsForAssets(value)
    @get:JvmName("newsValue") @set:JvmName("setNewsValue") var news: MutableMap<Int, News> get() = getNews(); set(value) = setNews(value)
    /**
     * Reading messages parses the whole stored map each time, so adding to the returned map is
     * lost unless the map is assigned back.
     */
    @get:JvmName("messagesValue") @set:JvmName("setMessagesValue") var messages: MutableMap<Int, ArrayList<MessageResponse>> get() = getMessages(); set(value) = setMessages(value)
}
