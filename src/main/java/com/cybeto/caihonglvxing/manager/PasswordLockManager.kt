/*
 * Every method forwards to UserCacheManager, so the lock switch, the password and the page-showing
 * flag all live in that cache, and each read returns whatever was last stored there.
 */
package com.cybeto.caihonglvxing.manager

import android.content.Context

/**
 * 密码锁定管理器
 * 管理密码锁定的开关状态和密码存储
 */
object PasswordLockManager {

    /**
     * 检查密码锁定是否已启用
     */
    fun isEnabled(context: Context): Boolean {
        return UserCacheManager.isPasswordLockEnabled()
    }

    /**
     * 获取保存的密码
     */
    fun getPassword(context: Context): String? {
        // May return null or empty; PasswordLockGuard treats both as no password and does not
        // lock.
        return UserCacheManager.getPasswordLockValue()
    }

    /**
     * 设置密码锁定开关
     */
    fun setEnabled(context: Context, enabled: Boolean) {
        UserCacheManager.setPasswordLockEnabled(enabled)
    }

    /**
     * 保存密码
     */
    fun setPassword(context: Context, password: String) {
        UserCacheManager.setPasswordLockValue(password)
    }

    /**
     * 检查是否正在显示密码页
     */
    fun isPasswordPageShowing(context: Context): Boolean {
        return UserCacheManager.isPasswordPageShowing()
    }

    /**
     * 设置密码页显示状态
     */
    fun setPasswordPageShowing(context: Context, showing: Boolean) {
        // PasswordLockGuard sets this to true when it opens the verify screen and back to false
        // when the app goes to the background.
        UserCacheManager.setPasswordPageShowing(showing)
    }
}
