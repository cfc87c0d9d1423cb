/*
 * Wraps SharedPreferences for string and boolean values. Writes use apply(), so they are committed
 * to disk asynchronously.
 */
package io.talbevo.sdk.core.data

import android.content.SharedPreferences
import javax.inject.Inject

class PreferencesStore @Inject constructor (
    private val sharedPreferences: SharedPreferences
) {
    /**
     * Returns the given default, "" if none is passed, when the key is absent.
     */
    fun getString(key: String, default: String = ""): String? {
        return sharedPreferences.getString(key, default)
    }

    fun saveString(key: String, value: String) {
        sharedPreferences.edit().putString(key, value).apply()
    }

    /**
     * Null when the key was never saved.
     */
    fun getBoolean(key: String): Boolean? {
        // contains() lets the method tell a stored false apart from a missing key.
        return if (sharedPreferences.contains(key)) sharedPreferences.getBoolean(key, false) else null
    }

    fun saveBoolean(key: String, value: Boolean) {
        sharedPreferences.edit().putBoolean(key, value).apply()
    }
}
