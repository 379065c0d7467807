// Stand-in for the com.hjq.toast library (not served by any registry): only the members this app calls.
package com.hjq.toast

import android.util.Log

open class ToastLogInterceptor {

    open fun isLogEnable(): Boolean = true

    open fun printLog(msg: String) {
        Log.i("Toaster", msg)
    }

    /** Logs every toast before it is shown; returning true would drop it. */
    fun intercept(text: CharSequence): Boolean {
        if (isLogEnable()) {
            printLog(text.toString())
        }
        return false
    }
}
