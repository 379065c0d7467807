package com.cybeto.caihonglvxing.permission

import android.app.Activity
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.OnPermissionInterceptor
import com.hjq.permissions.permission.base.IPermission
import timber.log.Timber

/**
 *    desc   : 权限申请拦截器
 *
 * Logs what was refused and hands the result on; the callers show their own messages and
 * settings prompts for refused permissions.
 */
class PermissionInterceptor : OnPermissionInterceptor {

    override fun onRequestPermissionEnd(
        activity: Activity,
        requestList: List<IPermission>,
        grantedList: MutableList<IPermission>,
        deniedList: MutableList<IPermission>,
        callback: OnPermissionCallback
    ) {
        if (deniedList.isNotEmpty()) {
            Timber.w("权限被拒绝: %s", deniedList.joinToString { it.getPermissionName() })
        }
        callback.onResult(grantedList, deniedList)
    }
}
