// Stand-in for the com.hjq.permissions library (not served by any registry): only the members this app calls.
package com.hjq.permissions

import android.app.Activity
import com.hjq.permissions.permission.base.IPermission

/** Told when the system permission request starts and ends (e.g. to show why it is asked). */
interface OnPermissionDescription {
    fun onRequestPermissionStart(activity: Activity, requestList: List<IPermission>) {}

    fun onRequestPermissionEnd(activity: Activity, requestList: List<IPermission>) {}
}
