/*
 * Drives the organizer's side of activities. Logged in with ORGANIZER_PHONE, the organizer opens
 * an activity's detail and from there reaches the sign-up list, the status screen, the cancel
 * screen or the simple editor. Tests seed either a pending sign-up for the held activity 1 or the
 * reviewed, unpublished activity 3, act on the screens, then check both the toasts and the records
 * on the server. Screens are reached by click followed by follow. Results travel back through back
 * or returnResult before the earlier screen is checked again.
 */
package com.cybeto.caihonglvxing.act

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.AppDriver
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.StandIn
import com.cybeto.caihonglvxing.act.ActDriver.ORGANIZER_PHONE
import com.cybeto.caihonglvxing.act.ActDriver.text
import com.cybeto.caihonglvxing.ui.activity.HomeActivity
import com.cybeto.caihonglvxing.ui.activity.act.ActivityCancelActivity
import com.cybeto.caihonglvxing.ui.activity.act.ActivityDetailActivity
import com.cybeto.caihonglvxing.ui.activity.act.ActivityRegistrationListActivity
import com.cybeto.caihonglvxing.ui.activity.act.AddOrEditActSimpleActivity
import com.cybeto.caihonglvxing.ui.activity.act.EditActivityStatusActivity
import com.cybeto.caihonglvxing.ui.activity.act.MyPostAcActivity
import com.cybeto.caihonglvxing.ui.activity.act.RejectReasonActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The organizer's side: review sign-ups, move the activity through its states, edit, cancel, my published. */
@RunWith(RobolectricTestRunner::class)
class ActivityOrganizerTest {

    /**
     * A fresh server for every test, since JUnit builds a new instance for each one.
     */
    private val server = StandIn.start()

    @After
    fun stop() = server.shutdown()

    /** An activity of the organizer that passed review and is not published yet (activity_status 0). */
    private val planned = """{"activities": [{"id": 3, "user_id": 2, "type": 1, "title": "夜爬峨眉山", "intro": "",
        "cover_url": "https://cdn.example/emei.jpg", "tags": [1], "participant_count": "8", "min_participant_count": 2,
        "has_expense": 0, "expense": "0", "details": [{"type": 0, "title": "", "content": "夜里十点出发"}], "schedules": [],
        "gathering_time": "2030-11-01 22:00", "gathering_place_province": "四川省", "gathering_place_city": "乐山市",
        "gathering_place_district": "峨眉山市", "gathering_place_address": "报国寺", "status": 1, "activity_status": 0}]}"""

    /** User 1's pending sign-up for seed activity 1. */
    private val signUp = """{"registrations": [{"id": 1, "activity_id": 1, "user_id": 1, "status": 0}]}"""

    /**
     * Every test here acts as the organizer, so the home returned is always logged in.
     */
    private fun organizerHome(): HomeActivity {
        val home = AppDriver.launchHome()
        AppDriver.loginBySms(home, server, ORGANIZER_PHONE)
        return home
    }

    private fun registrations(detail: ActivityDetailActivity): ActivityRegistrationListActivity {
        AppDriver.click(detail, R.id.btn_apply_list)
        return AppDriver.follow(detail)
    }

    private fun list(activity: Activity): RecyclerView = activity.findViewById(R.id.rv_list)

    /**
     * Fails unless exactly one activity has this id, so a missing or duplicated record fails the
     * test.
     */
    private fun stored(id: Int) = server.collection("activities").single { it.get("id").asInt == id }

    /** J-ACT-REGISTRATIONS: the organizer sees the pending count and the sign-ups with their buttons. */
    @Test
    fun organizerSeesTheSignUpsOfHisActivity() {
        server.seed(signUp)
        val detail = ActDriver.openDetail(organizerHome(), "周六青城山徒步")
        // The organizer sees the poster's bottom bar. The count of 1 is the single seeded pending
        // sign-up.
        assertTrue(ActDriver.shown(detail, R.id.ll_bottom_poster))
        assertEquals("1", text(detail, R.id.tv_pending_count))
        assertEquals("活动状态:报名中", text(detail, R.id.btn_change_status))
        val screen = registrations(detail)
        val row = ActDriver.row(list(screen), R.id.tv_username, "旅行小助手")
        assertTrue(row.findViewById<View>(R.id.ll_actions).isShown)
        // A pending row shows its approve and reject actions and hides the status label.
        assertEquals(View.GONE, row.findViewById<View>(R.id.tv_status).visibility)
    }

    /** J-ACT-APPROVE: approving a sign-up says 已同意 and the stand-in holds it approved. */
    @Test
    fun organizerApprovesASignUp() {
        server.seed(signUp)
        val screen = registrations(ActDriver.openDetail(organizerHome(), "周六青城山徒步"))
        ActDriver.tap(ActDriver.row(list(screen), R.id.tv_username, "旅行小助手").findViewById(R.id.tv_approve))
        assertEquals("已同意", AppDriver.lastToast())
        // The server record moves from status 0 to 1, and the row now shows its status text.
        assertEquals(1, server.collection("registrations").single().get("status").asInt)
        assertEquals(listOf("已同意"), ActDriver.column(list(screen), R.id.tv_status))
    }

    /** J-ACT-REJECT: rejecting needs a reason; with one, the sign-up is rejected and shows the reason. */
    @Test
    fun organizerRejectsASignUpWithAReason() {
        server.seed(signUp)
        val screen = registrations(ActDriver.openDetail(organizerHome(), "周六青城山徒步"))
        ActDriver.tap(ActDriver.row(list(screen), R.id.tv_username, "旅行小助手").findViewById(R.id.tv_reject))
        // Rejecting opens a reason screen instead of acting at once.
        val reason: RejectReasonActivity = AppDriver.follow(screen)
        AppDriver.click(reason, R.id.btn_confirm)
        assertEquals("请输入拒绝原因", AppDriver.lastToast())
        AppDriver.type(reason, R.id.et_reason, "名额已满")
        AppDriver.click(reason, R.id.btn_confirm)
        // Going back to the list delivers the reason. The 已拒绝 toast and the server update are
        // checked only after that.
        AppDriver.back()
        assertEquals("已拒绝", AppDriver.lastToast())
        val registration = server.collection("registrations").single()
        assertEquals(2, registration.get("status").asInt)
        assertEquals("名额已满", registration.get("reject_reason").asString)
        // The row shows the stored reason after the 拒绝原因： label.
        assertEquals(listOf("拒绝原因：名额已满"), ActDriver.column(list(screen), R.id.tv_reason))
    }

    /** J-ACT-REJECT: the reason screen rebuilt (a rotation) before the reason is confirmed still rejects the sign-up. */
    @Test
    fun rejectionSurvivesTheReasonScreenBeingRebuilt() {
        server.seed(signUp)
        val screen = registrations(ActDriver.openDetail(organizerHome(), "周六青城山徒步"))
        ActDriver.tap(ActDriver.row(list(screen), R.id.tv_username, "旅行小助手").findViewById(R.id.tv_reject))
        // recreate replaces the reason screen with a new instance, as a rotation would. Only that
        // new instance is used afterwards.
        AppDriver.follow<RejectReasonActivity>(screen)
        val reason = AppDriver.recreate()
        AppDriver.type(reason, R.id.et_reason, "名额已满")
        AppDriver.click(reason, R.id.btn_confirm)
        AppDriver.back()
        // Status 2 proves the rebuilt screen still knew which sign-up to reject.
        assertEquals(2, server.collection("registrations").single().get("status").asInt)
    }

    /** J-ACT-STATUS: the organizer publishes an activity, then closes its sign-up; each step is recorded. */
    @Test
    fun organizerAdvancesTheActivityStatus() {
        server.seed(planned)
        val detail = ActDriver.openDetail(organizerHome(), "夜爬峨眉山")
        // On the detail, activity_status 0 is described as reviewed and waiting for the organizer
        // to publish.
        assertEquals("审核已通过，等待组织者发布活动。", text(detail, R.id.tv_status))
        AppDriver.click(detail, R.id.btn_change_status)
        val status: EditActivityStatusActivity = AppDriver.follow(detail)
        assertEquals("发布", text(status, R.id.btn_action1))
        assertFalse(ActDriver.shown(status, R.id.btn_action2))
        // Each press of the first action advances activity_status by one: 0 to 1 on 发布, then 1 to
        // 2 on 结束报名. The button label then names the next step.
        AppDriver.click(status, R.id.btn_action1)
        assertEquals("操作成功", AppDriver.lastToast())
        assertEquals(1, stored(3).get("activity_status").asInt)
        assertEquals("结束报名", text(status, R.id.btn_action1))
        // Once the activity is published, the second action, which leads to cancelling, is shown.
        assertTrue(ActDriver.shown(status, R.id.btn_action2))
        AppDriver.click(status, R.id.btn_action1)
        assertEquals(2, stored(3).get("activity_status").asInt)
        assertEquals("开始活动", text(status, R.id.btn_action1))
        // Two rows, one for each step taken.
        assertEquals(2, ActDriver.rows(status.findViewById(R.id.rv_list)).size)
        AppDriver.back()
        // Back on the detail, the status button reads 筹备中, matching activity_status 2.
        assertEquals("活动状态:筹备中", text(detail, R.id.btn_change_status))
    }

    /** J-ACT-CANCEL: cancelling asks for a reason and a confirmation; the activity is then cancelled. */
    @Test
    fun organizerCancelsTheActivityWithAReason() {
        val detail = ActDriver.openDetail(organizerHome(), "周六青城山徒步")
        AppDriver.click(detail, R.id.btn_change_status)
        val status: EditActivityStatusActivity = AppDriver.follow(detail)
        // The held activity is already 报名中, so the second action is shown and leads to the cancel
        // screen.
        AppDriver.click(status, R.id.btn_action2)
        val cancel: ActivityCancelActivity = AppDriver.follow(status)
        AppDriver.click(cancel, R.id.btn_cancel)
        assertEquals("请输入取消原因", AppDriver.lastToast())
        AppDriver.type(cancel, R.id.et_reason, "天气预报有暴雨")
        AppDriver.click(cancel, R.id.btn_cancel)
        // A confirmation dialog must be accepted before the cancellation is sent.
        ActDriver.tapInDialog("确认")
        assertEquals("活动已取消", AppDriver.lastToast())
        // A cancelled activity is stored as activity_status 5, together with its reason.
        assertEquals(5, stored(1).get("activity_status").asInt)
        assertEquals("天气预报有暴雨", stored(1).get("cancellation_reason").asString)
        ActDriver.returnResult(cancel)
        // After cancelling, no further status action is offered.
        assertFalse(ActDriver.shown(status, R.id.btn_action1))
        AppDriver.back()
        // The detail shows the cancelled status and the stored reason in separate views.
        assertEquals("该活动已取消。", text(detail, R.id.tv_status))
        assertEquals("天气预报有暴雨", text(detail, R.id.tv_status_reason))
    }

    /** J-ACT-EDIT: the organizer edits an unpublished activity in the simple form and resubmits it. */
    @Test
    fun organizerEditsAndResubmitsHisActivity() {
        server.seed(planned)
        val detail = ActDriver.openDetail(organizerHome(), "夜爬峨眉山")
        AppDriver.click(detail, R.id.btn_edit)
        val editor: AddOrEditActSimpleActivity = AppDriver.follow(detail)
        assertEquals("夜爬峨眉山", text(editor, R.id.et_title))
        assertEquals("夜里十点出发", text(editor, R.id.et_content))
        // The seeded minimum 2 and count 8 are shown as a range. The location parts are joined
        // without spaces.
        assertEquals("2~8人", text(editor, R.id.tv_participant_content))
        assertEquals("四川省乐山市峨眉山市报国寺", text(editor, R.id.tv_location_content))
        // Clearing the title makes submit refuse with this form's own message, 请填写活动标题.
        AppDriver.type(editor, R.id.et_title, "")
        AppDriver.click(editor, R.id.btn_submit)
        assertEquals("请填写活动标题", AppDriver.lastToast())
        AppDriver.type(editor, R.id.et_title, "夜爬峨眉山看日出")
        AppDriver.click(editor, R.id.btn_submit)
        // Waits for the update request before the toast and the server are checked.
        StandIn.settle()
        assertEquals("提交成功", AppDriver.lastToast())
        assertTrue(editor.isFinishing)
        assertEquals("夜爬峨眉山看日出", stored(3).get("title").asString)
        // The detail block, left untouched in the form, keeps its content on resubmit.
        assertEquals("夜里十点出发", stored(3).getAsJsonArray("details")[0].asJsonObject.get("content").asString)
        AppDriver.back()
        // The detail shows the changed title after the editor closes.
        assertEquals("夜爬峨眉山看日出", text(detail, R.id.tv_title))
    }

    /** J-ACT-MY-PUBLISHED: 我发布的 lists the organizer's activities; a row opens the detail. */
    @Test
    fun myPublishedListsMyActivities() {
        server.seed(planned)
        val home = organizerHome()
        AppDriver.tab(home, 3)
        AppDriver.click(home, R.id.ll_home_mine_published)
        val mine: MyPostAcActivity = AppDriver.follow(home)
        val list = mine.findViewById<RecyclerView>(R.id.rv_my_post_activity_list)
        // Listed by descending id: activity 3 before activity 1.
        assertEquals(listOf("夜爬峨眉山", "周六青城山徒步"), ActDriver.column(list, R.id.tv_title))
        // This list labels activity_status 0 as 未开始 and 1 as 报名中.
        assertEquals(listOf("未开始", "报名中"), ActDriver.column(list, R.id.tv_status))
        ActDriver.tap(ActDriver.row(list, R.id.tv_title, "夜爬峨眉山"))
        // Tapping a row opens the detail of that activity.
        val detail: ActivityDetailActivity = AppDriver.follow(mine)
        assertEquals("夜爬峨眉山", text(detail, R.id.tv_title))
    }
}
