/*
 * Defines the key-value store used by the managers, with an implementation over SharedPreferences.
 * AndroidStorageContext.initialize must run before the first createStorage call, which reads its
 * context to open the named private preferences file. Each call wraps that file in a fresh
 * SharedPreferencesStorage. Writes go through apply, so the new value is visible to reads at once
 * while the disk write happens in the background.
 */
package com.zalmero.data

import android.content.Context
import android.content.SharedPreferences

/**
 * The key-value store the managers persist to. Backed by SharedPreferences with native types, so
 * ThemeProvider can read the same files directly.
 */
interface KeyValueStorage {
    fun getBoolean(key: String, default: Boolean): Boolean
    fun putBoolean(key: String, value: Boolean)
    fun getFloat(key: String, default: Float): Float
    fun putFloat(key: String, value: Float)
    fun getInt(key: String, default: Int): Int
    fun putInt(key: String, value: Int)
    /**
     * This is the only getter whose default may be null, which lets callers test whether a key
     * exists, as the saved-game check does.
     */
    fun getString(key: String, default: String?): String?
    fun putString(key: String, value: String)
    fun getStringSet(key: String, default: Set<String>): Set<String>
    fun putStringSet(key: String, value: Set<String>)
    fun remove(key: String)
    fun clear()
}

/** Holds the application context that createStorage opens its files with. */
object AndroidStorageContext {
    /**
     * Reading this before initialize throws UninitializedPropertyAccessException. The private
     * setter leaves initialize as the only way to set it.
     */
    lateinit var context: Context
        private set

    fun initialize(context: Context) {
        // The application context is kept rather than the caller's, so an activity passed in is
        // not held.
        this.context = context.applicationContext
    }
}

fun createStorage(name: String): KeyValueStorage =
    SharedPreferencesStorage(AndroidStorageContext.context.getSharedPreferences(name, Context.MODE_PRIVATE))

private class SharedPreferencesStorage(private val prefs: SharedPreferences) : KeyValueStorage {
    override fun getBoolean(key: String, default: Boolean) = prefs.getBoolean(key, default)
    override fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()
    override fun getFloat(key: String, default: Float) = prefs.getFloat(key, default)
    override fun putFloat(key: String, value: Float) = prefs.edit().putFloat(key, value).apply()
    override fun getInt(key: String, default: Int) = prefs.getInt(key, default)
    override fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()
    override fun getString(key: String, default: String?): String? = prefs.getString(key, default)
    override fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()
    // The set is copied because SharedPreferences does not allow changing the set it returns. A
    // null result falls back to the default.
    override fun getStringSet(key: String, default: Set<String>): Set<String> =
        prefs.getStringSet(key, default)?.toSet() ?: default
    override fun putStringSet(key: String, value: Set<String>) = prefs.edit().putStringSet(key, value).apply()
    override fun remove(key: String) = prefs.edit().remove(key).apply()
    // Removes every key in this one preferences file only.
    override fun clear() = prefs.edit().clear().apply()
}
