// Stand-in for the com.hjq.permissions library (not served by any registry): only the members this app calls.
package com.hjq.permissions

import android.app.Activity
import com.hjq.permissions.permission.base.IPermission

/** Sees the outcome of a request before the caller's callback; by default hands it straight on. */
interface OnPermissionInterceptor {
    fun onRequestPermissionEnd(
        activity: Activity,
        requestList: List<IPermission>,
        grantedList: MutableList<IPermission>,
        deniedList: MutableList<IPermission>,
        callback: OnPermissionCallback
    ) {
        callback.onResult(grantedList, deniedList)
    }
}
