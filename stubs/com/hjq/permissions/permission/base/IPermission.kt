// Stand-in for the com.hjq.permissions library (not served by any registry): only the members this app calls.
package com.hjq.permissions.permission.base

/** One permission, carrying its android.Manifest.permission name. */
interface IPermission {
    fun getPermissionName(): String
}
