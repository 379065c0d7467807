package com.cybeto.caihonglvxing

import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.ui.activity.HomeActivity
import com.cybeto.caihonglvxing.ui.activity.SplashActivity
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.BackendServer

/**
 * Drives the app as a user does: from the launcher, through taps on the screens it shows. It keeps
 * the back stack, pausing the screen that starts another and resuming it when the top one closes.
 */
object AppDriver {

    private val stack = ArrayList<ActivityController<out Activity>>()

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Launcher → SplashActivity (accepting the privacy agreement on first start) → HomeActivity. */
    fun launchHome(): HomeActivity {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        stack.clear()
        // a fresh start: the manifest's providers start (Robolectric makes them only on first use), and
        // ProcessLifecycleOwner (one per process) forgets the earlier tests' screens, which never stop
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            ShadowContentResolver.getProvider(Uri.parse("content://" + it.authority))
        }
        val owner = ProcessLifecycleOwner.get()
        mapOf("mStartedCounter" to 0, "mResumedCounter" to 0, "mPauseSent" to true, "mStopSent" to true).forEach { (name, value) ->
            ProcessLifecycleOwner::class.java.getDeclaredField(name).apply { isAccessible = true }.set(owner, value)
        }
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).also { stack.add(it) }.setup().get()
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<View>(R.id.tv_message_confirm)?.performClick()
        StandIn.settle()
        return follow(splash)
    }

    /** Opens a home tab by tapping the bottom navigation (0 posts, 1 explore, 2 messages, 3 mine). */
    fun tab(home: HomeActivity, index: Int) {
        home.findViewById<RecyclerView>(R.id.rv_home_navigation).getChildAt(index).performClick()
        StandIn.settle()
    }

    /** Starts the activity that [from] started last, as the system would, and returns it. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> follow(from: Activity): T {
        val intent = shadowOf(from).nextStartedActivity ?: error("${from.javaClass.simpleName} started nothing")
        val type = Class.forName(intent.component!!.className) as Class<T>
        stack.firstOrNull { it.get() === from }?.let { controller ->
            controller.pause().stop()
            if (from.isFinishing) {
                controller.destroy()
                stack.remove(controller)
            }
        }
        val controller = Robolectric.buildActivity(type, intent)
        stack.add(controller)
        val activity = controller.setup().get()
        StandIn.settle()
        return activity
    }

    /** Closes the top screen if it finished itself (or with the back key), and resumes the one below. */
    fun back(): Activity {
        val top = stack.removeAt(stack.size - 1)
        if (!top.get().isFinishing) top.get().onBackPressed()
        top.pause().stop().destroy()
        val below = stack.last()
        below.restart().resume() // restart() runs onRestart and onStart
        StandIn.settle()
        return below.get()
    }

    /** The Home key: the top screen pauses and stops, so the app is in the background; [reopen] brings it back. */
    fun pressHome() {
        stack.last().pause().stop()
    }

    fun reopen() {
        stack.last().restart().resume()
        StandIn.settle()
    }

    /** The top screen is destroyed and built again from its saved state, as on a rotation; returns the new one. */
    fun recreate(): Activity {
        stack.last().recreate()
        StandIn.settle()
        return stack.last().get()
    }

    fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        StandIn.settle()
    }

    fun type(activity: Activity, id: Int, text: String) {
        activity.findViewById<EditText>(id).setText(text)
    }

    /** The text of the last toast (Toaster shows its own text view). */
    fun lastToast(): String? = (ShadowToast.getLatestToast()?.view as? TextView)?.text?.toString()

    /** The login screen as the Mine tab opens it for a logged-out user, logged in by SMS code. */
    fun loginBySms(home: HomeActivity, server: BackendServer, phone: String) {
        click(fillSmsLogin(home, server, phone), R.id.btn_login_commit)
        back()
    }

    /** Opens the login screen from the Mine tab and fills in the phone and its SMS code. */
    fun fillSmsLogin(home: HomeActivity, server: BackendServer, phone: String): Activity {
        tab(home, 3)
        home.findViewById<View>(R.id.ll_home_mine_header).performClick()
        val login: Activity = follow(home)
        assertEquals("LoginActivity", login.javaClass.simpleName)
        type(login, R.id.et_login_phone, phone)
        click(login, R.id.cv_phone_reset_countdown)
        type(login, R.id.et_phone_reset_code, server.lastSmsCode(phone)!!)
        return login
    }
}
