// Stand-in for the JPush / JCore SDK (not served by any registry): a push service that never connects, with only the members this app calls.
// Records whether the app allows data collection; nothing is collected either way.
package cn.jiguang.api.utils

import android.content.Context

object JCollectionAuth {

    private var auth = false

    @JvmStatic
    fun setAuth(context: Context, auth: Boolean) {
        this.auth = auth
    }
}
