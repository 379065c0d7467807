package com.cybeto.caihonglvxing.account

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.AppDriver
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.StandIn
import com.cybeto.caihonglvxing.ui.activity.HomeActivity
import com.cybeto.caihonglvxing.ui.activity.SettingActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Steps of the account and settings jobs, on top of [AppDriver]. */
object AccountSteps {

    /** Mine tab → a row of its menu card (ll_setting, ll_about …) → the screen it opens. */
    fun <T : Activity> openMineMenu(home: HomeActivity, rowId: Int): T {
        AppDriver.tab(home, 3)
        val list = home.findViewById<RecyclerView>(R.id.rv_home_mine_list)
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        StandIn.settle(4)
        home.findViewById<View>(rowId).performClick()
        return AppDriver.follow(home)
    }

    fun openSettings(home: HomeActivity): SettingActivity = openMineMenu(home, R.id.ll_setting)

    /** The texts that the screen's text views show. */
    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The dialog shown last, if it still shows. */
    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** The texts of the dialog shown last. */
    fun dialogTexts(): List<String> = texts(dialog()!!.window!!.decorView)

    /** Taps a view of the dialog shown last. */
    fun tapInDialog(id: Int) {
        dialog()!!.findViewById<View>(id).performClick()
        StandIn.settle()
    }

    /** Lets [ms] pass on the main looper (timed dialogs), then lets replies arrive. */
    fun waitFor(ms: Long) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
        StandIn.settle()
    }

    /** The home key: the screen pauses and stops without closing. */
    fun toBackground(activity: Activity) {
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity)
        ShadowInstrumentation.getInstrumentation().callActivityOnStop(activity)
        StandIn.settle()
    }
}
