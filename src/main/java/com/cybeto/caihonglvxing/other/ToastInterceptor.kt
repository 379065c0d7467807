/*
 * Sends toast library log messages to Timber under tag "Toaster", only when AppConfig.isLogEnable
 * is true.
 */
package com.cybeto.caihonglvxing.other

import com.hjq.toast.ToastLogInterceptor
import timber.log.Timber

/**
 * desc   : Toast 打印日志拦截
 *  */
class ToastInterceptor : ToastLogInterceptor() {

    override fun isLogEnable(): Boolean {
        return AppConfig.isLogEnable
    }

    override fun printLog(msg: String) {
        Timber.tag("Toaster").i(msg)
    }
}
