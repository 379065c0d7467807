/*
 * Shows a popup at the top of the screen that names the permissions being requested, and removes
 * it when the request ends. onRequestPermissionStart builds the text through permissionName and
 * keeps the popup in popupWindow. onRequestPermissionEnd dismisses and clears it, so the popup
 * stays up from a start until the matching end.
 */
package com.cybeto.caihonglvxing.permission

import android.Manifest
import android.app.Activity
import android.view.Gravity
import android.widget.PopupWindow
import com.cybeto.caihonglvxing.ui.popup.PermissionDescriptionPopup
import com.hjq.permissions.OnPermissionDescription
import com.hjq.permissions.permission.base.IPermission

/**
 *    desc   : 权限申请说明
 *
 * While the system permission dialog is up, a popup at the top of the screen says which permissions
 * are asked for and why.
 */
class PermissionDescription : OnPermissionDescription {

    private var popupWindow: PopupWindow? = null

    override fun onRequestPermissionStart(activity: Activity, requestList: List<IPermission>) {
        if (activity.isFinishing || activity.isDestroyed) {
            return
        }
        // Permissions that permissionName does not know map to null and are dropped. distinct
        // merges pairs such as fine and coarse location into a single "位置", so each group is named
        // once.
        val names = requestList.mapNotNull { permissionName(it.getPermissionName()) }.distinct()
        val text = if (names.isEmpty()) {
            "为了正常使用该功能，需要您授予相关权限"
        } else {
            "为了正常使用该功能，需要获取您的${names.joinToString("、")}权限"
        }
        // A popup still open from an earlier start is dismissed before it is replaced, so only one
        // is shown at a time.
        popupWindow?.dismiss()
        popupWindow = PermissionDescriptionPopup.Builder(activity)
            .setDescription(text)
            .create()
            .also { it.showAtLocation(activity.window.decorView, Gravity.TOP, 0, 0) }
    }

    override fun onRequestPermissionEnd(activity: Activity, requestList: List<IPermission>) {
        popupWindow?.dismiss()
        popupWindow = null
    }

    private fun permissionName(permission: String): String? {
        return when (permission) {
            Manifest.permission.CAMERA -> "相机"
            Manifest.permission.RECORD_AUDIO -> "麦克风"
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION -> "位置"
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.MANAGE_EXTERNAL_STORAGE -> "存储"
            Manifest.permission.POST_NOTIFICATIONS -> "通知"
            else -> null
        }
    }
}
