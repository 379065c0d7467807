package com.cybeto.caihonglvxing.user

import android.app.Activity
import com.cybeto.caihonglvxing.AppDriver
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.StandIn
import com.cybeto.caihonglvxing.user.UserDriver.text
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PointsTest {

    private val server = StandIn.start()

    @After
    fun stop() = server.shutdown()

    private fun shownTexts(activity: Activity) = UserDriver.texts(activity.window.decorView)

    /** user 2 was paid 15 yuan for 150 points. */
    private val paidWithdrawal = """{"withdrawals":[{"user_id":2,"value":150,"money":15.0,"status":1}]}"""

    /** J-USER-RANKING: Explore → 附近 → 排行榜: points and withdrawal rankings; a row opens the user. */
    @Test
    fun rankingsShowPointsAndWithdrawals() {
        // Seeds user 2's paid withdrawal so the withdrawal ranking has an entry to show.
        server.seed(paidWithdrawal)
        val home = UserDriver.loggedInHome(server)
        UserDriver.tab(home, 1)
        // Opening the Explore tab raises the location permission popup; it must be dismissed
        // before the ranking text can be tapped.
        UserDriver.tapInDialog("取消") // the location permission popup of the nearby list
        UserDriver.tapText(home, "排行榜")
        assertTrue(shownTexts(home).containsAll(listOf("旅行小助手", "320积分", "山野旅人", "150积分")))
        UserDriver.tapText(home, "提现榜")
        // The ranking shows the seeded money 15.0 with one decimal place.
        assertTrue(shownTexts(home).containsAll(listOf("山野旅人", "15.0元")))
        UserDriver.tapText(home, "山野旅人")
        assertEquals("山野旅人", text(AppDriver.follow(home), R.id.tv_other_name))
    }

    /** J-USER-POINTS: Mine → points: total, withdrawn money, the points records and the withdrawal records. */
    @Test
    fun pointsDetailShowsTotalsAndRecords() {
        // The type 6 record of value 20 is expected to show as "+20" with the label 实名认证成功积分; the
        // withdrawal of 100 points paid 10.0 yuan.
        server.seed("""{"points_records":[{"user_id":1,"type":6,"value":20,"target_id":"1","is_read":false}],
            "withdrawals":[{"user_id":1,"value":100,"money":10.0,"status":1}]}""")
        val home = UserDriver.loggedInHome(server)
        val points: Activity = UserDriver.fromMine(home, R.id.ll_home_mine_points)
        assertEquals("PointsDetailActivity", points.javaClass.simpleName)
        // The total stays at user 1's 320, because a seeded withdrawal record does not deduct
        // points.
        assertEquals("320", text(points, R.id.tv_total_points))
        // The same 10.0 yuan is formatted here with two decimals, unlike the ranking's one.
        assertEquals("已提现：10.00元", text(points, R.id.tv_withdrawal_info))
        assertTrue(shownTexts(points).containsAll(listOf("+20", "实名认证成功积分")))
        AppDriver.click(points, R.id.tab_withdrawal)
        assertTrue(shownTexts(points).toString(), shownTexts(points).containsAll(listOf("10.00元", "扣除积分：100")))
        AppDriver.click(points, R.id.btn_ranking)
        val ranking: Activity = AppDriver.follow(points)
        assertTrue(shownTexts(ranking).containsAll(listOf("积分榜", "提现榜", "旅行小助手", "320积分")))
    }

    /** Fewer than 100 points: the withdrawal button only says the threshold. */
    @Test
    fun withdrawalNeedsOneHundredPoints() {
        // This phone number logs in a different user, who has fewer than 100 points.
        val home = UserDriver.loggedInHome(server, "13900000031")
        val points: Activity = UserDriver.fromMine(home, R.id.ll_home_mine_points)
        AppDriver.click(points, R.id.btn_withdrawal)
        assertEquals("提现门槛:100积分", AppDriver.lastToast())
    }

    /** J-USER-WITHDRAW: the form checks amount, account and name; the request takes the points off. */
    @Test
    fun withdrawPointsToAlipay() {
        val home = UserDriver.loggedInHome(server)
        val points: Activity = UserDriver.fromMine(home, R.id.ll_home_mine_points)
        AppDriver.click(points, R.id.btn_withdrawal)
        val form: Activity = AppDriver.follow(points)
        AppDriver.type(form, R.id.et_points, "50")
        AppDriver.click(form, R.id.btn_submit)
        // An amount of 50 is below the 100-point threshold, so the form refuses it before any
        // other check.
        assertEquals("提现门槛:100积分", AppDriver.lastToast())
        AppDriver.type(form, R.id.et_points, "200")
        // The money preview updates as the points are typed: 200 points / 10 = 20.0 yuan.
        assertEquals("20.0元", text(form, R.id.tv_money))
        AppDriver.click(form, R.id.btn_submit)
        // The checks run in order: amount, then Alipay account, then name. Each submit stops at
        // the first field that fails.
        assertEquals("请输入支付宝账号", AppDriver.lastToast())
        AppDriver.type(form, R.id.et_ali_account, "traveller@example.com")
        AppDriver.click(form, R.id.btn_submit)
        assertEquals("请输入姓名", AppDriver.lastToast())
        AppDriver.type(form, R.id.et_name, "张三")
        AppDriver.click(form, R.id.btn_submit)
        assertTrue(UserDriver.dialogTexts().any { it.startsWith("提现申请已提交") })
        val request = server.collection("withdrawals").single()
        assertEquals(200, request.get("value").asInt)
        assertEquals("traveller@example.com", request.get("ali_account").asString)
        // 320 − 200 = 120. The points are taken off when the request is stored, before the dialog
        // is confirmed.
        assertEquals(120, server.collection("users").single { it.get("id").asInt == 1 }.get("points").asInt)
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.tv_message_confirm).performClick()
        // Confirming the success dialog is what closes the form.
        assertTrue(form.isFinishing)
    }

    /** J-USER-CREDIT: Mine → credit: the records with sign, reason and admin; "规则" opens the rules page. */
    @Test
    fun creditRecordsAndRules() {
        // Type 1 is expected to show with a plus sign and type 2 with a minus: 5 → "+5", 10 →
        // "-10".
        server.seed("""{"credit_records":[{"user_id":1,"number":5,"type":1,"reason":"按时参加活动","admin_username":"管理员"},
            {"user_id":1,"number":10,"type":2,"reason":"活动缺席","admin_username":"管理员"}]}""")
        val home = UserDriver.loggedInHome(server)
        val credit: Activity = UserDriver.fromMine(home, R.id.ll_home_mine_credit)
        assertEquals("CreditRecordActivity", credit.javaClass.simpleName)
        assertTrue(shownTexts(credit).toString(), shownTexts(credit).containsAll(listOf("+5", "按时参加活动", "-10", "活动缺席")))
        UserDriver.tapText(credit, "规则")
        val rules: Activity = AppDriver.follow(credit)
        assertEquals("BrowserActivity", rules.javaClass.simpleName)
        // The rules page is a BrowserActivity; the test only checks that its intent extras mention
        // credit_rules.html.
        assertTrue(rules.intent.extras.toString().contains("credit_rules.html"))
    }
}
