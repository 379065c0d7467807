// Stand-in for the com.hjq.core library (not served by any registry): only the members this app calls.
package com.hjq.core.tools

import android.os.SystemClock

object DoubleClickTools {

    private const val INTERVAL_MILLIS = 1500L

    private var lastClickTime = 0L

    /** True when the previous call was less than 1.5 s ago. */
    fun isOnDoubleClick(): Boolean {
        val now = SystemClock.elapsedRealtime()
        val isDouble = lastClickTime != 0L && now - lastClickTime < INTERVAL_MILLIS
        lastClickTime = now
        return isDouble
    }
}
