/*
 * Keeps the session token and server addresses in a private SharedPreferences file. init must run
 * before any property access, because prefs is lateinit and throws until it is set.
 */
package com.selnera.memberapp

import android.content.Context
import android.content.SharedPreferences

object SessionManager {
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        // Only the first call opens the store; later calls from other activities change nothing.
        if (!::prefs.isInitialized) {
            prefs = context.applicationContext.getSharedPreferences(
                Constants.PREFS_NAME, Context.MODE_PRIVATE
            )
        }
    }

    var token: String?
        get() = prefs.getString(Constants.KEY_TOKEN, null)
        set(token) { prefs.edit().putString(Constants.KEY_TOKEN, token).apply() }

    /**
     * Reads fall back to the default when nothing is stored.
     */
    var baseUrl: String
        get() = prefs.getString(Constants.KEY_BASE_URL, null) ?: Constants.DEFAULT_BASE_URL
        set(url) { prefs.edit().putString(Constants.KEY_BASE_URL, url).apply() }

    var updateUrl: String
        get() = prefs.getString(Constants.KEY_UPDATE_URL, null) ?: Constants.DEFAULT_UPDATE_URL
        set(url) { prefs.edit().putString(Constants.KEY_UPDATE_URL, url).apply() }

    /**
     * Storing null removes the token key, so token then reads null.
     */
    fun logout() { token = null }
}
