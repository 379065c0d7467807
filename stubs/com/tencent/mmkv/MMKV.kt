// Stand-in for MMKV (the served artifact holds native code only and cannot load on the JVM):
// each MMKV instance hands on to a SharedPreferences file named after its id. Only the members
// this app calls; as with MMKV, every put/remove is written at once, commit() flushes to disk.
package com.tencent.mmkv

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val mmapID: String) {

    /** The file of the application that initialized MMKV last (the context caches it). */
    private val preferences: SharedPreferences
        get() = (appContext ?: currentApplication()).getSharedPreferences("mmkv_$mmapID", Context.MODE_PRIVATE)

    fun getString(key: String, defaultValue: String?): String? = preferences.getString(key, defaultValue)

    fun getInt(key: String, defaultValue: Int): Int = preferences.getInt(key, defaultValue)

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = preferences.getBoolean(key, defaultValue)

    fun getLong(key: String, defaultValue: Long): Long = preferences.getLong(key, defaultValue)

    fun putString(key: String, value: String?): MMKV = apply { preferences.edit().putString(key, value).apply() }

    fun putInt(key: String, value: Int): MMKV = apply { preferences.edit().putInt(key, value).apply() }

    fun putBoolean(key: String, value: Boolean): MMKV = apply { preferences.edit().putBoolean(key, value).apply() }

    fun putLong(key: String, value: Long): MMKV = apply { preferences.edit().putLong(key, value).apply() }

    fun remove(key: String): MMKV = apply { preferences.edit().remove(key).apply() }

    fun commit(): Boolean = preferences.edit().commit()

    fun clearMemoryCache() {
        // SharedPreferences keeps no cache apart from its file contents, so there is nothing to drop.
    }

    fun clearAll() {
        preferences.edit().clear().commit()
    }

    companion object {
        private var appContext: Context? = null

        @JvmStatic
        fun initialize(context: Context): String {
            appContext = context.applicationContext
            return context.filesDir.absolutePath + "/mmkv"
        }

        @JvmStatic
        fun mmkvWithID(mmapID: String): MMKV = MMKV(mmapID)

        /** Used when initialize() was never called: the running process's Application. */
        private fun currentApplication(): Application =
            Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application
    }
}
