// Stand-in for the com.hjq.core library (not served by any registry): only the members this app calls.
package com.hjq.core.manager

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import java.io.File

/**
 * Tracks the app's activities through Application.ActivityLifecycleCallbacks (after [init]) and
 * reports when the app as a whole is created, destroyed, comes to the foreground or goes to the background.
 */
object ActivityManager {

    private lateinit var application: Application
    private val activities = ArrayList<Activity>()
    private val callbacks = ArrayList<ApplicationLifecycleCallback>()
    private var startedCount = 0

    /** The activity currently resumed, null while none is. */
    var resumedActivity: Activity? = null
        private set

    fun init(application: Application) {
        this.application = application
        // A new application starts with no activities (tests run several in one JVM).
        activities.clear()
        startedCount = 0
        resumedActivity = null
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks)
    }

    fun getApplication(): Application = application

    /** The most recently created activity that is not yet destroyed. */
    fun getTopActivity(): Activity? = activities.lastOrNull()

    fun registerApplicationLifecycleCallback(callback: ApplicationLifecycleCallback) {
        callbacks.add(callback)
    }

    /** Finishes every activity except those of the given classes. */
    fun finishAllActivities(vararg keep: Class<out Activity>) {
        for (activity in ArrayList(activities)) {
            if (activity.javaClass !in keep && !activity.isFinishing) {
                activity.finish()
            }
        }
    }

    fun isMainProcess(context: Context): Boolean {
        val processName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            File("/proc/self/cmdline").readText().trim(' ', '\u0000')
        }
        // An unknown process name is taken as the main process.
        return processName.isNullOrEmpty() || processName == context.packageName
    }

    private val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            activities.add(activity)
            if (activities.size == 1) {
                for (callback in ArrayList(callbacks)) callback.onApplicationCreate(activity)
            }
        }

        override fun onActivityStarted(activity: Activity) {
            startedCount++
            if (startedCount == 1) {
                for (callback in ArrayList(callbacks)) callback.onApplicationForeground(activity)
            }
        }

        override fun onActivityResumed(activity: Activity) {
            resumedActivity = activity
        }

        override fun onActivityPaused(activity: Activity) {
            if (resumedActivity === activity) {
                resumedActivity = null
            }
        }

        override fun onActivityStopped(activity: Activity) {
            startedCount--
            if (startedCount == 0) {
                for (callback in ArrayList(callbacks)) callback.onApplicationBackground(activity)
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {
            activities.remove(activity)
            if (activities.isEmpty()) {
                for (callback in ArrayList(callbacks)) callback.onApplicationDestroy(activity)
            }
        }
    }

    interface ApplicationLifecycleCallback {

        fun onApplicationCreate(activity: Activity)

        fun onApplicationDestroy(activity: Activity)

        fun onApplicationForeground(activity: Activity)

        fun onApplicationBackground(activity: Activity)
    }
}
