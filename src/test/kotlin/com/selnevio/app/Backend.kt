/*
 * Resets the shared test environment. The order is the server first, then the app's cached data,
 * then the settings its network layer reads, so nothing a test starts sees another test's state.
 */
package com.selnevio.app

import com.selnevio.app.cache.DataCache
import com.selnevio.app.data.Profile
import com.selnevio.app.utils.Settings
import com.selnevio.stubserver.StubServer

/**
 * Test base: points the app at the stand-in backend (stubs/server). Call begin() in @Before, after
 * the Application is created and before anything calls the Api.
 */
object Backend {

    /**
     * Starts the server once per JVM, puts its state back to the seed, empties the app's cached profile
     * and payouts, and sets Settings.baseUrl;
     * with session (the default), Settings.sid gets a fresh anonymous session, as Api.auth hands out.
     */
    fun begin(session: Boolean = true) {
        StubServer.start()
        // Runs on every call, even when start had already run in this JVM, so server-side writes
        // never carry over from one test to the next.
        StubServer.reset()
        // DataCache is an object that outlives one test's Application: its profile and payouts start empty again
        DataCache.profile = Profile.emptyProfile
        DataCache.clearDividendsData()
        Settings.baseUrl = StubServer.baseUrl
        // begin(false) leaves sid as it is, for flows that obtain their own session.
        if (session) Settings.sid = StubServer.newSession()
    }
}
