package com.selnevio.app

import com.selnevio.app.utils.Settings
import com.selnevio.stubserver.StubServer

/**
 * Test base: points the app at the stand-in backend (stubs/server). Call begin() in @Before, after
 * the Application is created and before anything calls the Api.
 */
object Backend {

    /**
     * Starts the server once per JVM, puts its state back to the seed and sets Settings.baseUrl;
     * with session (the default), Settings.sid gets a fresh anonymous session, as Api.auth hands out.
     */
    fun begin(session: Boolean = true) {
        StubServer.start()
        StubServer.reset()
        Settings.baseUrl = StubServer.baseUrl
        if (session) Settings.sid = StubServer.newSession()
    }
}
