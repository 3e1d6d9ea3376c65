/*
 * Checks, after a launch has bound SessionManager, that its settings live in the app preferences:
 * defaults for unset keys, writes that reach the stored values, the update URL falling back once
 * its key is removed, and logout removing the token.
 */
package com.selnera.memberapp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class SessionManagerTest : AppTestBase() {
    @Test
    fun settingsLiveInPrefsBoundByBaseActivity() {
        launch()
        assertEquals(Constants.DEFAULT_BASE_URL, SessionManager.baseUrl)
        // Matches the URL that AppTestBase stored before launch.
        assertEquals(server.url("/app/version.json").toString(), SessionManager.updateUrl)

        SessionManager.token = "t-1"
        SessionManager.baseUrl = "https://www.clubsite.example/m/"
        assertEquals("t-1", prefs.getString(Constants.KEY_TOKEN, null))
        assertEquals("https://www.clubsite.example/m/", prefs.getString(Constants.KEY_BASE_URL, null))
        assertEquals("https://www.clubsite.example/m/", SessionManager.baseUrl)

        // Removed behind SessionManager's back; the next assertion expects it to read the stored
        // value again, not a cached one.
        prefs.edit().remove(Constants.KEY_UPDATE_URL).commit()
        assertEquals(Constants.DEFAULT_UPDATE_URL, SessionManager.updateUrl)

        SessionManager.logout()
        assertNull(SessionManager.token)
        assertFalse(prefs.contains(Constants.KEY_TOKEN))
    }
}
