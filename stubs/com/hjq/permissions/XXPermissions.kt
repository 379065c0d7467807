// Stand-in for the com.hjq.permissions library (not served by any registry): only the members this app calls.
// Checks with ContextCompat.checkSelfPermission and asks through the activity's ActivityResultRegistry
// (system permission dialog; all-files access through its settings page).
package com.hjq.permissions

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.hjq.permissions.permission.base.IPermission
import java.util.concurrent.atomic.AtomicInteger

class XXPermissions private constructor(private val activity: ComponentActivity) {

    private val permissions = mutableListOf<IPermission>()
    private var interceptor: OnPermissionInterceptor? = null
    private var description: OnPermissionDescription? = null

    fun permission(permission: IPermission): XXPermissions {
        permissions.add(permission)
        return this
    }

    fun permissions(permissions: List<IPermission>): XXPermissions {
        this.permissions.addAll(permissions)
        return this
    }

    fun interceptor(interceptor: OnPermissionInterceptor?): XXPermissions {
        this.interceptor = interceptor
        return this
    }

    fun description(description: OnPermissionDescription?): XXPermissions {
        this.description = description
        return this
    }

    /** The manifest is not checked by this stand-in, so there is nothing to turn off. */
    fun unchecked(): XXPermissions = this

    fun request(callback: OnPermissionCallback) {
        val requestList = permissions.distinctBy { it.getPermissionName() }
        val runtime = requestList.filter { !isSpecial(it) && !isGrantedPermission(activity, it) }
            .map { it.getPermissionName() }
        if (runtime.isNotEmpty()) {
            description?.onRequestPermissionStart(activity, requestList)
        }
        rememberRequested(activity, runtime)
        launch(ActivityResultContracts.RequestMultiplePermissions(), runtime.toTypedArray()) {
            if (runtime.isNotEmpty()) {
                description?.onRequestPermissionEnd(activity, requestList)
            }
            // Only the first special permission that is still denied gets its settings page here.
            // XXPermissions itself goes through each special permission it was asked for.
            val special = requestList.firstOrNull { isSpecial(it) && !isGrantedPermission(activity, it) }
            if (special == null) {
                finish(requestList, callback)
            } else {
                launch(ActivityResultContracts.StartActivityForResult(), settingsIntent(activity, listOf(special))) {
                    finish(requestList, callback)
                }
            }
        }
    }

    private fun <I, O> launch(contract: ActivityResultContract<I, O>, input: I, onResult: () -> Unit) {
        lateinit var launcher: ActivityResultLauncher<I>
        launcher = activity.activityResultRegistry.register("XXPermissions#" + nextKey.incrementAndGet(), contract) {
            launcher.unregister()
            onResult()
        }
        launcher.launch(input)
    }

    private fun finish(requestList: List<IPermission>, callback: OnPermissionCallback) {
        val grantedList = requestList.filter { isGrantedPermission(activity, it) }.toMutableList()
        val deniedList = requestList.filter { !isGrantedPermission(activity, it) }.toMutableList()
        val interceptor = interceptor
        if (interceptor != null) {
            interceptor.onRequestPermissionEnd(activity, requestList, grantedList, deniedList, callback)
        } else {
            callback.onResult(grantedList, deniedList)
        }
    }

    companion object {

        private const val PREFS = "xxpermissions_requested"
        private val nextKey = AtomicInteger()

        @JvmStatic
        fun with(activity: ComponentActivity): XXPermissions = XXPermissions(activity)

        @JvmStatic
        fun with(fragment: Fragment): XXPermissions = XXPermissions(fragment.requireActivity())

        @JvmStatic
        fun isGrantedPermission(context: Context, permission: IPermission): Boolean {
            if (permission.getPermissionName() == Manifest.permission.MANAGE_EXTERNAL_STORAGE &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            ) {
                return Environment.isExternalStorageManager()
            }
            return ContextCompat.checkSelfPermission(context, permission.getPermissionName()) ==
                PackageManager.PERMISSION_GRANTED
        }

        @JvmStatic
        fun isGrantedPermissions(context: Context, permissions: List<IPermission>): Boolean =
            permissions.all { isGrantedPermission(context, it) }

        @JvmStatic
        fun getDeniedPermissions(context: Context, permissions: List<IPermission>): List<IPermission> =
            permissions.filter { !isGrantedPermission(context, it) }

        /** Asked before, still denied, and the system will no longer show its dialog. */
        @JvmStatic
        fun isDoNotAskAgainPermission(activity: Activity, permission: IPermission): Boolean {
            if (isSpecial(permission) || isGrantedPermission(activity, permission)) return false
            val asked = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(permission.getPermissionName(), false)
            return asked && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission.getPermissionName())
        }

        @JvmStatic
        fun startPermissionActivity(context: Context, permissions: List<IPermission>) {
            val intent = settingsIntent(context, permissions)
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }

        /**
         * Below Android 11, this stub treats MANAGE_EXTERNAL_STORAGE as an ordinary runtime
         * permission. XXPermissions on those versions checks and asks for the read and write
         * storage permissions instead.
         */
        private fun isSpecial(permission: IPermission): Boolean =
            permission.getPermissionName() == Manifest.permission.MANAGE_EXTERNAL_STORAGE &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

        /** All-files access has its own settings page; everything else is on the app's details page. */
        private fun settingsIntent(context: Context, permissions: List<IPermission>): Intent {
            val uri = Uri.parse("package:" + context.packageName)
            return if (permissions.isNotEmpty() && permissions.all { isSpecial(it) }) {
                Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri)
            } else {
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
            }
        }

        private fun rememberRequested(context: Context, names: List<String>) {
            val editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            names.forEach { editor.putBoolean(it, true) }
            editor.apply()
        }
    }
}
