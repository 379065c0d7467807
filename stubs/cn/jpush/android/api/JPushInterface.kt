// Stand-in for the JPush / JCore SDK (not served by any registry): a push service that never connects, with only the members this app calls.
// It records what the app sets (debug mode, init, alias, badge) and has no registration: the
// registration id is empty, push counts as stopped, and an alias set with a callback is answered
// with code 6002 (timeout), since no server is reached.
package cn.jpush.android.api

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper

object JPushInterface {

    private const val CODE_TIMEOUT = 6002

    private var debugMode = false
    private var initialized = false
    private var alias: String? = null
    private var badgeNumber = 0

    @JvmStatic
    fun setDebugMode(debug: Boolean) {
        debugMode = debug
    }

    @JvmStatic
    fun init(context: Context) {
        initialized = true
    }

    @JvmStatic
    fun setAlias(context: Context, sequence: Int, alias: String) {
        this.alias = alias
    }

    @JvmStatic
    fun setAlias(context: Context, alias: String, callback: TagAliasCallback) {
        this.alias = alias
        Handler(Looper.getMainLooper()).post { callback.gotResult(CODE_TIMEOUT, alias, null) }
    }

    @JvmStatic
    fun getRegistrationID(context: Context): String = ""

    @JvmStatic
    fun isPushStopped(context: Context): Boolean = true

    /** Looked up by reflection with (Context, int). */
    @JvmStatic
    fun setBadgeNumber(context: Context, number: Int) {
        badgeNumber = number
    }

    /** Looked up by reflection with (Application, int). */
    @JvmStatic
    fun setBadgeNumber(context: Application, number: Int) {
        badgeNumber = number
    }
}
