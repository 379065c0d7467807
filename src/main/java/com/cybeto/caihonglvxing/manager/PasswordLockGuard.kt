/*
 * Shows the password verification screen whenever the app comes to the foreground while the lock
 * is on and a non-empty password is stored. init registers this object once with ActivityManager's
 * application lifecycle callbacks. The page-showing flag kept through PasswordLockManager makes
 * each foreground entry open the verify screen at most once, and going to the background clears
 * it.
 */
package com.cybeto.caihonglvxing.manager

import android.app.Activity
import android.app.Application
import android.content.Intent
import com.cybeto.caihonglvxing.ui.activity.PasswordLockActivity
import com.cybeto.caihonglvxing.ui.activity.PasswordLockSetupActivity
import com.cybeto.caihonglvxing.ui.activity.PasswordLockVerifyActivity
import com.cybeto.caihonglvxing.ui.activity.SplashActivity
import com.hjq.core.manager.ActivityManager

/**
 * 应用级别的密码锁定守卫
 * 利用 ActivityManager 的生命周期回调来监听应用前后台切换
 */
object PasswordLockGuard : ActivityManager.ApplicationLifecycleCallback {

    private var initialized = false

    fun init(application: Application) {
        // Repeated init calls return here, so the callback is registered only once.
        if (initialized) return
        initialized = true
        ActivityManager.registerApplicationLifecycleCallback(this)
    }

    override fun onApplicationCreate(activity: Activity) {
        // 应用创建
    }

    override fun onApplicationDestroy(activity: Activity) {
        // 应用销毁，不重置状态
    }

    override fun onApplicationForeground(activity: Activity) {
        // 应用进入前台时，检查是否需要显示密码锁定
        if (PasswordLockManager.isEnabled(activity)) {
            val password = PasswordLockManager.getPassword(activity)
            // Splash and the lock screens themselves never trigger the redirect, and the flag
            // stays unset in that case.
            if (!password.isNullOrEmpty() && !PasswordLockManager.isPasswordPageShowing(activity)) {
                // 避免在启动页和锁定相关页面显示锁定
                if (activity is SplashActivity || 
                    activity is PasswordLockVerifyActivity ||
                    activity is PasswordLockActivity ||
                    activity is PasswordLockSetupActivity) {
                    return
                }
                // The flag is set before launching, so another foreground callback before the app
                // goes to the background does not open a second verify screen.
                PasswordLockManager.setPasswordPageShowing(activity, true)
                activity.startActivity(Intent(activity, PasswordLockVerifyActivity::class.java))
            }
        }
    }

    override fun onApplicationBackground(activity: Activity) {
        // 应用进入后台时，重置显示状态，以便下次回到前台时能显示锁定页
        PasswordLockManager.setPasswordPageShowing(activity, false)
    }
}
