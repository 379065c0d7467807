package com.cybeto.caihonglvxing.other

import android.app.Application
import android.os.Process
import com.cybeto.caihonglvxing.ui.activity.common.RestartActivity
import timber.log.Timber

/**
 *    desc   : 崩溃捕捉类
 *
 * An uncaught exception on any thread opens RestartActivity (which tells the user and starts the
 * app again from the splash screen) and ends the crashed process.
 */
class CrashHandler private constructor(private val application: Application) : Thread.UncaughtExceptionHandler {

    companion object {

        /**
         * 注册崩溃捕捉（在应用启动时调用）
         */
        fun register(application: Application) {
            Thread.setDefaultUncaughtExceptionHandler(CrashHandler(application))
        }
    }

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        Timber.e(throwable, "未捕获的异常: %s", thread.name)
        RestartActivity.start(application)
        Process.killProcess(Process.myPid())
    }
}
