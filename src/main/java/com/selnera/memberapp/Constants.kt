/*
 * Shared defaults: server and update addresses, preference file and key names, and a list of host
 * names.
 */
package com.selnera.memberapp

object Constants {
    const val DEFAULT_BASE_URL = "https://portal.clubsite.example/"
    /**
     * Built from DEFAULT_BASE_URL at compile time, so both point at one server.
     */
    const val DEFAULT_UPDATE_URL = DEFAULT_BASE_URL + "app/version.json"

    const val PREFS_NAME = "bxzh_member_prefs"
    const val KEY_TOKEN = "token"
    const val KEY_BASE_URL = "base_url"
    const val KEY_UPDATE_URL = "update_url"

    val INTERNAL_HOSTS = listOf(
        "portal.clubsite.example",
        "clubsite.example",
        "www.clubsite.example"
    )
}
