package com.cybeto.caihonglvxing.act

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.AppDriver
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.StandIn
import com.cybeto.caihonglvxing.post.PhoneMedia
import com.cybeto.caihonglvxing.ui.activity.HomeActivity
import com.cybeto.caihonglvxing.ui.activity.act.ActivityDetailActivity
import com.cybeto.caihonglvxing.ui.activity.common.LocationPickerActivity
import com.cybeto.caihonglvxing.ui.widget.CustomTabLayout
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import server.BackendServer

/** Steps of the activity (group event) screens, as a user takes them. */
object ActDriver {

    /** Seed user 2 (山野旅人), the organizer of seed activity 1. */
    const val ORGANIZER_PHONE = "13800000002"

    /** Home → tab 发现 → section 活动 → status tab [status] (0 全部, 1 报名中, 2 进行中, 3 已结束): the list. */
    fun openActivityList(home: HomeActivity, status: Int = 0): RecyclerView {
        AppDriver.tab(home, 1)
        home.findViewById<CustomTabLayout>(R.id.tl_home_explore).getChildAt(1).performClick()
        StandIn.settle()
        if (status != 0) {
            home.findViewById<CustomTabLayout>(R.id.tl_home_explore_activity).getChildAt(status).performClick()
            StandIn.settle()
        }
        val host = home.supportFragmentManager.fragments.single { it.javaClass.simpleName == "HomeExploreFragment" }
        val page = host.childFragmentManager.fragments.single { it.isVisible && it.javaClass.simpleName == "ActivityListFragment" }
        return page.requireView().findViewById(R.id.rv_activity_list)
    }

    /** Pulls the list of the shown activity page down to refresh it, as a user does after coming back. */
    fun pullToRefresh(list: RecyclerView): RecyclerView {
        var parent = list.parent
        while (parent !is SmartRefreshLayout) parent = parent.parent
        parent.autoRefresh()
        StandIn.settle(40)
        return list
    }

    /** Lays a list out tall enough that every row is bound, and returns the rows. */
    fun rows(list: RecyclerView): List<View> {
        list.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST)
        )
        list.layout(0, 0, 1080, list.measuredHeight)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** The texts of one view id in each row of a list. */
    fun column(list: RecyclerView, id: Int): List<String> =
        rows(list).mapNotNull { it.findViewById<TextView>(id)?.text?.toString() }

    /** The row of [list] whose view [id] shows [text]. */
    fun row(list: RecyclerView, id: Int, text: String): View =
        rows(list).firstOrNull { it.findViewById<TextView>(id)?.text?.toString() == text }
            ?: error("no row '$text' in ${column(list, id)}")

    fun tap(view: View) {
        view.performClick()
        StandIn.settle()
    }

    /** Home → 发现 → 活动 → the activity titled [title]. */
    fun openDetail(home: HomeActivity, title: String): ActivityDetailActivity {
        tap(row(openActivityList(home), R.id.tv_title, title))
        return AppDriver.follow(home)
    }

    /** Home → 发现 → 活动 → the create button → 快速发布 / 详细发布: the editor it opens. */
    fun openCreate(home: HomeActivity, choice: String): Activity {
        openActivityList(home)
        AppDriver.click(home, R.id.iv_home_explore_create)
        tapInDialog(choice)
        return AppDriver.follow(home)
    }

    fun text(activity: Activity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

    fun shown(activity: Activity, id: Int): Boolean = activity.findViewById<View>(id).visibility == View.VISIBLE

    /** Every text a view tree shows. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.trim()?.takeIf { it.isNotEmpty() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The texts of all rows of a list, laid out tall. */
    fun listTexts(list: RecyclerView): List<String> = rows(list).flatMap { texts(it) }

    /** The dialog or popup shown last, while it shows. */
    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** The view [id] of the dialog or popup shown last. */
    fun <T : View> inDialog(id: Int): T = dialog()!!.findViewById(id)

    /** Taps the text [text] in the dialog or popup shown last. */
    fun tapInDialog(text: String) {
        val root = dialog()!!.window!!.decorView
        tap(views(root).firstOrNull { it is TextView && it.isShown && it.text.toString() == text } ?: error("no \"$text\" in ${texts(root)}"))
    }

    private fun views(root: View): Sequence<View> = sequence {
        yield(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) yieldAll(views(root.getChildAt(i)))
    }

    /** Closes [top], which finished itself with a result, and hands the result to the screen below. */
    fun returnResult(top: Activity): Activity {
        val resultCode = shadowOf(top).resultCode
        val data = shadowOf(top).resultIntent
        val below = AppDriver.back()
        shadowOf(below).receiveResult(top.intent, resultCode, data)
        StandIn.settle()
        return below
    }

    /** In the date picker and then the time picker: picks the moment and confirms each. */
    fun pickTime(year: Int, month: Int, day: Int, hour: Int, minute: Int) {
        val date = ShadowDialog.getLatestDialog() as DatePickerDialog
        date.updateDate(year, month - 1, day)
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        StandIn.settle(2)
        val time = ShadowDialog.getLatestDialog() as TimePickerDialog
        time.updateTime(hour, minute)
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        StandIn.settle(2)
    }

    /**
     * In the location picker that [caller] opened: the place chosen there comes back to [caller]. The map
     * stand-in has no places to tap, so the picker finishes with the result it gives for a chosen place.
     */
    fun pickPlace(caller: Activity, name: String, province: String, city: String, district: String) {
        val picker: Activity = AppDriver.follow(caller)
        assertEquals(LocationPickerActivity::class.java, picker.javaClass)
        val result = Intent()
            .putExtra(LocationPickerActivity.EXTRA_LOCATION_NAME, name)
            .putExtra(LocationPickerActivity.EXTRA_LOCATION_ADDRESS, "$province$city$district$name")
            .putExtra(LocationPickerActivity.EXTRA_LATITUDE, 30.66)
            .putExtra(LocationPickerActivity.EXTRA_LONGITUDE, 104.06)
            .putExtra(LocationPickerActivity.EXTRA_PROVINCE, province)
            .putExtra(LocationPickerActivity.EXTRA_CITY, city)
            .putExtra(LocationPickerActivity.EXTRA_DISTRICT, district)
            .putExtra(LocationPickerActivity.EXTRA_ADDRESS, name)
        picker.setResult(Activity.RESULT_OK, result)
        picker.finish()
        returnResult(picker)
    }

    /** Types into the EditText [id] inside a view (a list row). */
    fun type(root: View, id: Int, text: String) {
        root.findViewById<EditText>(id).setText(text)
    }

    private val client = OkHttpClient()

    /** POSTs [json] to an API path as user [userId], as that user's own app would. */
    fun postAs(server: BackendServer, userId: Int, path: String, json: String): String {
        val request = Request.Builder().url(server.apiUrl + path).header("token", server.tokenFor(userId))
            .post(json.toRequestBody("application/json".toMediaType())).build()
        return client.newCall(request).execute().use { it.body!!.string() }
    }

    /** In the tag screen: taps the tags [names] and submits them. */
    fun chooseTags(screen: Activity, vararg names: String) {
        names.forEach { tap(row(screen.findViewById(R.id.rv_tags), R.id.tv_tag_name, it)) }
        AppDriver.click(screen, R.id.btn_submit)
        returnResult(screen)
    }

    /** In the simple form: the participant row's popup, filled with [min] and [max] and confirmed. */
    fun setParticipants(editor: Activity, min: String, max: String) {
        AppDriver.click(editor, R.id.ll_participant)
        inDialog<EditText>(R.id.et_min_count).setText(min)
        inDialog<EditText>(R.id.et_max_count).setText(max)
        tap(inDialog(R.id.btn_confirm))
    }

    /** Fills the simple form: tag 徒步, the gallery's first picture as cover, title, 3~8 people, text, time, place. */
    fun fillSimpleForm(editor: Activity, title: String) {
        AppDriver.click(editor, R.id.ll_tags)
        chooseTags(AppDriver.follow(editor), "徒步")
        AppDriver.click(editor, R.id.iv_cover)
        PhoneMedia.pick(editor, 1)
        AppDriver.type(editor, R.id.et_title, title)
        setParticipants(editor, "3", "8")
        AppDriver.type(editor, R.id.et_content, "一起去龙泉山看桃花")
        AppDriver.click(editor, R.id.ll_time)
        pickTime(2030, 6, 1, 8, 30)
        AppDriver.click(editor, R.id.ll_location)
        pickPlace(editor, "春熙路地铁站", "四川省", "成都市", "锦江区")
    }

    /** In the full editor: taps 编辑 of the section titled [title] and returns the screen it opens. */
    fun editSection(editor: Activity, title: String): Activity {
        val list = editor.findViewById<RecyclerView>(R.id.rv_content)
        tap(row(list, R.id.tv_section_title, title).findViewById(R.id.tv_section_edit))
        return AppDriver.follow(editor)
    }

    /** A button of the full editor's content list (header AI, footer preview / submit). */
    fun editorButton(editor: Activity, id: Int): View =
        rows(editor.findViewById(R.id.rv_content)).firstNotNullOf { it.findViewById<View>(id) }

    /** The texts the full editor's content list shows. */
    fun editorTexts(editor: Activity): List<String> = listTexts(editor.findViewById(R.id.rv_content))
}
