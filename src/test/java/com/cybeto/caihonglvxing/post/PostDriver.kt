package com.cybeto.caihonglvxing.post

import android.app.Activity
import android.app.Dialog
import android.content.ClipboardManager
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.AppDriver
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.StandIn
import com.cybeto.caihonglvxing.ui.activity.HomeActivity
import com.cybeto.caihonglvxing.ui.activity.post.PostDetailActivity
import com.cybeto.caihonglvxing.ui.fragment.home.HomePostFragment
import com.cybeto.caihonglvxing.ui.widget.CustomTabLayout
import com.hjq.bar.TitleBar
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import server.BackendServer

/** Steps through the posts screens: the feeds of the first home tab, the post detail, its dialogs. */
object PostDriver {

    /** The feed page of the first home tab (0 推荐, 1 关注), tapping its tab first. */
    fun feed(home: HomeActivity, page: Int = 0): Fragment {
        AppDriver.tab(home, 0)
        val host = home.supportFragmentManager.fragments.filterIsInstance<HomePostFragment>().single()
        host.requireView().findViewById<CustomTabLayout>(R.id.tl_home_post).getChildAt(page).performClick()
        StandIn.settle()
        return host.childFragmentManager.findFragmentByTag("home_post_page_$page")!!
    }

    /** The texts of the feed's cards, in order. */
    fun cards(feed: Fragment): List<String> =
        rows(feed.requireView().findViewById(R.id.rv_home_dynamic_list)).map { text(it, R.id.tv_dynamic_waterfall_content) }

    fun card(feed: Fragment, content: String): View =
        rows(feed.requireView().findViewById(R.id.rv_home_dynamic_list))
            .first { text(it, R.id.tv_dynamic_waterfall_content) == content }

    /** Taps the feed card showing [content] and follows to the post detail. */
    fun open(home: HomeActivity, feed: Fragment, content: String): PostDetailActivity {
        card(feed, content).performClick()
        return AppDriver.follow(home)
    }

    /** The login screen a tap opened, logged in by the SMS code; closes it and returns the screen below. */
    fun login(from: Activity, server: BackendServer, phone: String = USER_1): Activity {
        val login: Activity = AppDriver.follow(from)
        assertEquals("LoginActivity", login.javaClass.simpleName)
        AppDriver.type(login, R.id.et_login_phone, phone)
        AppDriver.click(login, R.id.cv_phone_reset_countdown)
        AppDriver.type(login, R.id.et_phone_reset_code, server.lastSmsCode(phone)!!)
        AppDriver.click(login, R.id.btn_login_commit)
        return AppDriver.back()
    }

    /** The rows of a list, laid out first, tall enough for all of them (changed rows are bound again). */
    fun rows(list: RecyclerView): List<View> {
        layout(list.rootView)
        val width = list.width.takeIf { it > 0 } ?: 1080
        list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(list.left, list.top, list.left + width, list.top + 20000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    fun text(view: View, id: Int): String = view.findViewById<TextView>(id)?.text?.toString() ?: ""

    /** A view of a screen, the screen laid out first. */
    fun <T : View> view(activity: Activity, id: Int): T {
        layout(activity.window.decorView)
        return activity.findViewById(id)
    }

    fun text(activity: Activity, id: Int): String = view<TextView>(activity, id).text.toString()

    /** The comment rows of the post detail list (the header left out), as their texts. */
    fun comments(detail: PostDetailActivity): List<String> =
        rows(view(detail, R.id.rv_comment_list)).filter { it.findViewById<View>(R.id.tv_comment_content) != null }
            .map { text(it, R.id.tv_comment_content) }

    fun comment(detail: PostDetailActivity, content: String): View =
        rows(view(detail, R.id.rv_comment_list)).first { text(it, R.id.tv_comment_content) == content }

    fun titleBar(activity: Activity): TitleBar = find(activity.window.decorView) { it is TitleBar } as TitleBar

    /** Taps the title bar's right item (发布, the more icon, ...). */
    fun right(activity: Activity) {
        titleBar(activity).rightView.performClick()
        StandIn.settle()
    }

    fun dialog(): Dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } ?: error("no dialog showing")

    /** The entries of the menu dialog showing. */
    fun menu(): List<String> {
        val items = dialog().findViewById<LinearLayout>(R.id.ll_menu_dialog_items)
        return (0 until items.childCount).map { (items.getChildAt(it) as TextView).text.toString() }
    }

    fun choose(label: String) {
        val items = dialog().findViewById<LinearLayout>(R.id.ll_menu_dialog_items)
        (0 until items.childCount).map { items.getChildAt(it) as TextView }.first { it.text.toString() == label }.performClick()
        StandIn.settle()
    }

    /** Picks the entry [label] of the list dialog (AlertDialog items) showing. */
    fun pickItem(label: String) {
        val list = (dialog() as AlertDialog).listView
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == label }
        list.performItemClick(null, position, position.toLong())
        StandIn.settle()
    }

    fun clipboard(): String? = AppDriver.app.getSystemService(ClipboardManager::class.java)
        .primaryClip?.getItemAt(0)?.text?.toString()

    /** Settles until [done] holds (uploads take several hops between threads). */
    fun waitFor(what: String, done: () -> Boolean) {
        repeat(100) {
            if (done()) return
            StandIn.settle(4)
        }
        error("timed out waiting for $what")
    }

    /** A call to the stand-in as another user on another phone (e.g. the author deleting a post). */
    fun callAs(server: BackendServer, userId: Int, path: String, json: String) {
        val request = Request.Builder().url(server.apiUrl + path).header("token", server.tokenFor(userId))
            .post(json.toRequestBody("application/json".toMediaType())).build()
        OkHttpClient().newCall(request).execute().close()
    }

    /** The bytes the stand-in holds for an uploaded file's URL (stored under the key "post/<name>"). */
    fun uploaded(server: BackendServer, url: String): ByteArray? =
        if ("/post/" in url) server.file("post/" + url.substringAfterLast("/post/")) else null

    private fun find(view: View, match: (View) -> Boolean): View? {
        if (match(view)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), match)?.let { return it }
        return null
    }

    private fun layout(view: View) {
        val width = view.width.takeIf { it > 0 } ?: 1080
        val height = view.height.takeIf { it > 0 } ?: 1920
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, width, height)
    }

    /** Seed user 1 (旅行小助手): phone bound and profile complete, so the gate before actions lets it pass. */
    const val USER_1 = "13800000001"

    /** Makes the delivered intent visible to tests that check what a tap started. */
    fun started(activity: Activity): String? = shadowOf(activity).peekNextStartedActivity()?.component?.shortClassName
}
