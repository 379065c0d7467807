// Stand-in for the com.hjq.permissions library (not served by any registry): only the members this app calls.
package com.hjq.permissions.permission

import android.Manifest
import com.hjq.permissions.permission.base.IPermission

object PermissionLists {

    /**
     * Each permission here carries only its manifest name. The library's permission objects also
     * model version limits and special permissions such as all-files access.
     */
    private data class Permission(private val name: String) : IPermission {
        override fun getPermissionName(): String = name
    }

    @JvmStatic
    fun getAccessFineLocationPermission(): IPermission = Permission(Manifest.permission.ACCESS_FINE_LOCATION)

    @JvmStatic
    fun getAccessCoarseLocationPermission(): IPermission = Permission(Manifest.permission.ACCESS_COARSE_LOCATION)

    @JvmStatic
    fun getReadExternalStoragePermission(): IPermission = Permission(Manifest.permission.READ_EXTERNAL_STORAGE)

    @JvmStatic
    fun getWriteExternalStoragePermission(): IPermission = Permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)

    @JvmStatic
    fun getPostNotificationsPermission(): IPermission = Permission(Manifest.permission.POST_NOTIFICATIONS)

    @JvmStatic
    fun getManageExternalStoragePermission(): IPermission = Permission(Manifest.permission.MANAGE_EXTERNAL_STORAGE)

    @JvmStatic
    fun getCameraPermission(): IPermission = Permission(Manifest.permission.CAMERA)
}
