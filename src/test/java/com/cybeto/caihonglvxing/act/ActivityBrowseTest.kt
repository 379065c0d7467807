/*
 * Drives the visitor's side of activities through the running app against a local server started
 * for each test. Each test seeds data or uses what the server already holds, launches home, walks
 * the screens through AppDriver and ActDriver, then checks the visible texts and the records on
 * the server. The activity titled 周六青城山徒步, with id 1, is held by the server without any seeding,
 * and most tests open it. JUnit builds a fresh instance for each test, so every test gets its own
 * server, which stop shuts down afterwards.
 */
package com.cybeto.caihonglvxing.act

import android.app.Activity
import android.view.View
import com.cybeto.caihonglvxing.AppDriver
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.StandIn
import com.cybeto.caihonglvxing.act.ActDriver.text
import com.cybeto.caihonglvxing.ui.activity.account.LoginActivity
import com.cybeto.caihonglvxing.ui.activity.chat.ChatActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A visitor's side: the list, the detail, sign-up, consult, share, 我参加的. */
@RunWith(RobolectricTestRunner::class)
class ActivityBrowseTest {

    /**
     * Started by a field initializer, so it is running before any test step and before the app is
     * launched.
     */
    private val server = StandIn.start()

    @After
    fun stop() = server.shutdown()

    /** J-ACT-LIST: the 活动 section lists the activities with their status; each status tab lists its own. */
    @Test
    fun activitySectionListsActivitiesByStatus() {
        // The seeded rows join the activity the server already holds: the list below shows four
        // titles, not three. They come in descending id order: 4, 3, 2, then the held activity 1.
        server.seed("""{"activities": [{"id": 2, "user_id": 1, "title": "成都美食聚餐", "tags": [3], "participant_count": "6",
            "gathering_place_city": "成都市", "status": 1, "activity_status": 2},
            {"id": 3, "user_id": 1, "title": "峨眉山露营", "participant_count": "4", "status": 1, "activity_status": 3},
            {"id": 4, "user_id": 1, "title": "都江堰骑行", "participant_count": "5", "status": 1, "activity_status": 4}]}""")
        val home = AppDriver.launchHome()
        val all = ActDriver.openActivityList(home)
        assertEquals(listOf("都江堰骑行", "峨眉山露营", "成都美食聚餐", "周六青城山徒步"), ActDriver.column(all, R.id.tv_title))
        // activity_status maps to labels as 1 报名中, 2 筹备中, 3 进行中 and 4 已结束. A participant_count of
        // "5" is shown as 5人团.
        assertEquals(listOf("已结束", "进行中", "筹备中", "报名中"), ActDriver.column(all, R.id.tv_status))
        assertEquals(listOf("5人团", "4人团", "6人团", "10人团"), ActDriver.column(all, R.id.tv_participants))
        // Each tab opened by index shows one status. Tab 1 lists only the activity_status 1 row,
        // tab 2 only status 3 and tab 3 only status 4, so the 筹备中 row appears in none of them.
        assertEquals(listOf("周六青城山徒步"), ActDriver.column(ActDriver.openActivityList(home, 1), R.id.tv_title))
        assertEquals(listOf("峨眉山露营"), ActDriver.column(ActDriver.openActivityList(home, 2), R.id.tv_title))
        assertEquals(listOf("都江堰骑行"), ActDriver.column(ActDriver.openActivityList(home, 3), R.id.tv_title))
    }

    /** J-ACT-DETAIL: tapping a row opens the detail; the expense line tells the fees and refund policy. */
    @Test
    fun tappingAnActivityShowsItsDetail() {
        val home = AppDriver.launchHome()
        val detail = ActDriver.openDetail(home, "周六青城山徒步")
        assertEquals("周六青城山徒步", text(detail, R.id.tv_title))
        assertEquals("费用: 50元/人", text(detail, R.id.tv_expense_tag))
        // The held activity has 10 places and needs 3 to form the group. It has no approved
        // sign-ups, so all 10 places show as left.
        assertEquals("参团人数:10人 | 3人成团", text(detail, R.id.tv_participant_count))
        assertEquals("山野旅人", text(detail, R.id.tv_poster_name))
        assertEquals("活动正在报名中...", text(detail, R.id.tv_status))
        assertEquals("剩10个名额", text(detail, R.id.tv_left_count))
        val content = ActDriver.listTexts(detail.findViewById(R.id.rv_content))
        assertTrue(content.toString(), content.containsAll(listOf("前山进，后山出", "08:00 集合", "地铁站B口")))
        AppDriver.click(detail, R.id.tv_expense_desc)
        // The toast joins the fee line, the expense description and the refund policy, each after
        // a blank line and its own heading.
        assertEquals("费用: 50元/人\n\n费用说明:\n交通AA\n\n退款政策:\n出发前一天可退", AppDriver.lastToast())
    }

    /** J-ACT-SIGNUP: a member signs up; the stand-in holds the pending sign-up and the sign-up bar goes. */
    @Test
    fun memberSignsUpForAnActivity() {
        val home = AppDriver.launchHome()
        AppDriver.loginBySms(home, server, "13900000009")
        val detail = ActDriver.openDetail(home, "周六青城山徒步")
        assertTrue(ActDriver.shown(detail, R.id.ll_bottom_user))
        AppDriver.click(detail, R.id.btn_signup)
        assertEquals("已提交报名申请", AppDriver.lastToast())
        // The user id is assigned at SMS login, so it is read back from the users collection.
        // single fails if no user or more than one user holds that phone.
        val me = server.collection("users").single { it.get("phone").asString == "13900000009" }.get("id").asInt
        val signUp = server.collection("registrations").single()
        assertEquals(1, signUp.get("activity_id").asInt)
        assertEquals(me, signUp.get("user_id").asInt)
        // Status 0 is a pending sign-up. The organizer tests use 1 for approved and 2 for
        // rejected.
        assertEquals(0, signUp.get("status").asInt)
        assertFalse(ActDriver.shown(detail, R.id.ll_bottom_user))
    }

    /** Signing up and consulting need a login: a guest is told so, or sent to the login screen. */
    @Test
    fun guestCannotSignUpAndIsSentToLoginToConsult() {
        val home = AppDriver.launchHome()
        val detail = ActDriver.openDetail(home, "周六青城山徒步")
        AppDriver.click(detail, R.id.btn_signup)
        assertEquals("请先登录", AppDriver.lastToast())
        // The refused sign-up leaves no record on the server.
        assertTrue(server.collection("registrations").isEmpty())
        AppDriver.click(detail, R.id.iv_consult_btn)
        // The login screen is checked only through the next started intent. It is never followed
        // or opened.
        assertEquals(LoginActivity::class.java.name, shadowOf(detail).nextStartedActivity.component!!.className)
    }

    /** J-ACT-CONSULT: the consult button opens a private chat with the organizer. */
    @Test
    fun consultOpensAChatWithTheOrganizer() {
        val home = AppDriver.launchHome()
        AppDriver.loginBySms(home, server, "13900000009")
        val detail = ActDriver.openDetail(home, "周六青城山徒步")
        AppDriver.click(detail, R.id.iv_consult_btn)
        val chat: Activity = AppDriver.follow(detail)
        assertEquals(ChatActivity::class.java, chat.javaClass)
        val texts = ActDriver.texts(chat.window.decorView)
        // Finding the organizer's name on the chat screen shows that the chat opened with the
        // organizer.
        assertTrue(texts.toString(), texts.contains("山野旅人"))
    }

    /** J-ACT-SHARE: the share sheet opens; the share SDK is a stand-in without a client, so sharing fails. */
    @Test
    fun shareOpensTheShareSheet() {
        val home = AppDriver.launchHome()
        val detail = ActDriver.openDetail(home, "周六青城山徒步")
        AppDriver.click(detail, R.id.btn_share)
        val wechat = ActDriver.inDialog<View>(R.id.ll_share_dialog_wechat)
        assertTrue(wechat.isShown)
        ActDriver.tap(wechat)
        assertEquals("分享失败", AppDriver.lastToast())
    }

    /**
     * J-ACT-MY-ATTENDED: an activity signed up for shows in 我参加的; once the organizer rejects the
     * sign-up, it no longer does.
     */
    @Test
    fun signedUpActivityShowsInMyAttendedUntilRejected() {
        val home = AppDriver.launchHome()
        AppDriver.loginBySms(home, server, "13900000009")
        val detail = ActDriver.openDetail(home, "周六青城山徒步")
        AppDriver.click(detail, R.id.btn_signup)
        AppDriver.back()
        AppDriver.tab(home, 3)
        AppDriver.click(home, R.id.ll_home_mine_participated)
        val attended: Activity = AppDriver.follow(home)
        assertEquals(listOf("周六青城山徒步"), ActDriver.column(attended.findViewById(R.id.rv_my_attended_activity_list), R.id.tv_title))
        // The registration id is read as a string and placed quoted in the JSON body.
        val signUp = server.collection("registrations").single().get("id").asString
        // Posts as user 2, who acts as the organizer of activity 1 here. Status 2 marks the
        // sign-up rejected, and the request carries a reason, as the organizer's screen would
        // send.
        ActDriver.postAs(server, 2, "activity/update_registration_status", """{"id": "$signUp", "status": 2, "reason": "名额已满"}""")
        AppDriver.back()
        // The attended list is opened again so it reloads from the server. The rejected sign-up no
        // longer appears, so the list is empty.
        AppDriver.click(home, R.id.ll_home_mine_participated)
        val again: Activity = AppDriver.follow(home)
        assertEquals(emptyList<String>(), ActDriver.column(again.findViewById(R.id.rv_my_attended_activity_list), R.id.tv_title))
    }
}
