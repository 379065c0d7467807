// Stand-in for the EasyHttp library (com.hjq.http, not served by any registry): only the members this app calls.
package com.hjq.http

import android.util.Log
import com.hjq.http.request.HttpRequest

object EasyLog {
    private const val TAG = "EasyHttp"

    /** Logs a response text when EasyConfig's log switch is on. */
    @JvmStatic
    fun printJson(httpRequest: HttpRequest<*>, json: String) {
        if (EasyConfig.getInstance().isLogEnabled) {
            Log.d(TAG, "${httpRequest.javaClass.simpleName}: $json")
        }
    }
}
