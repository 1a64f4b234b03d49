/*
 * Stores session values in one private SharedPreferences file. Each property reads the file on
 * every get and writes on every set, with no copy held in memory. apply saves to disk in the
 * background, while later reads already see the new value.
 */
package com.sdk.getidlib.model.data.cache.local

import android.content.Context
import android.content.SharedPreferences

/**
 * Values kept on disk between launches: the session and liveness tokens, the token deadline and
 * the names of the supported countries.
 */
class AppPreferences(context: Context) {

    /**
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Setting null removes the key, after which the getter gives null again.
     */
    var jwt: String?
        get() = preferences.getString(KEY_JWT, null)
        set(value) = preferences.edit().putString(KEY_JWT, value).apply()

    /**
     * The time in milliseconds at which the jwt expires, 0 when unknown.
     */
    var tokenDeadTime: Long
        get() = preferences.getLong(KEY_TOKEN_DEAD_TIME, 0L)
        set(value) = preferences.edit().putLong(KEY_TOKEN_DEAD_TIME, value).apply()

    var livenessJwt: String?
        get() = preferences.getString(KEY_LIVENESS_JWT, null)
        set(value) = preferences.edit().putString(KEY_LIVENESS_JWT, value).apply()

    /**
     * A copy of the stored set, since SharedPreferences must not see its own set modified.
     */
    var countries: MutableSet<String>
        get() = preferences.getStringSet(KEY_COUNTRIES, null)?.toMutableSet() ?: mutableSetOf()
        set(value) = preferences.edit().putStringSet(KEY_COUNTRIES, value.toSet()).apply()

    fun clear() {
        // Removes every key at once, the tokens, deadline and countries alike; tokenDeadTime then
        // reads 0.
        preferences.edit().clear().apply()
    }

    private companion object {
        const val PREFERENCES_NAME = "sdk_prefs"
        const val KEY_JWT = "jwt"
        const val KEY_TOKEN_DEAD_TIME = "token_dead_time"
        const val KEY_LIVENESS_JWT = "liveness_jwt"
        const val KEY_COUNTRIES = "countries"
    }
}
