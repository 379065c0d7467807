/*
 * Tests reporting content and then viewing the reports made. The post test logs in, opens the
 * first feed post and chooses 举报 from its title-bar menu. It first submits with no reason and
 * expects a refusal, then picks reason 2 with a note and checks each stored field. Finally it
 * follows the success dialog's 记录 to the records list. The chat test reports a peer's message from
 * its long-press menu and checks the stored type and the 聊天 label.
 */
package com.cybeto.caihonglvxing.common

import android.app.Activity
import android.widget.TextView
import com.cybeto.caihonglvxing.AppDriver
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.StandIn
import com.cybeto.caihonglvxing.chat.ChatDriver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReportTest {

    private val server = StandIn.start()

    @After
    fun stop() = server.shutdown()

    /**
     * J-COM-REPORT, J-COM-REPORT-RECORDS: a post reported from its detail menu (submitting without
     * a reason is refused first); the success dialog's 记录 lists the report with its target.
     */
    @Test
    fun postReportedFromItsMenuShowsInMyReports() {
        val home = AppDriver.launchHome()
        AppDriver.loginBySms(home, server, "13800000001")
        CommonDriver.feed(home).getChildAt(0).performClick()
        val detail: Activity = AppDriver.follow(home)
        CommonDriver.titleRight(detail)
        CommonDriver.tapInDialog("举报")
        val report: Activity = AppDriver.follow(detail)
        assertEquals("ReportActivity", report.javaClass.simpleName)

        CommonDriver.titleRight(report)
        assertEquals("请选择举报原因", AppDriver.lastToast())
        // Checking the server as well as the toast shows that a refused submit sent nothing.
        assertTrue(server.collection("reports").isEmpty())

        AppDriver.click(report, R.id.btn_reason_2)
        AppDriver.type(report, R.id.et_supplement, "评论里骂人")
        CommonDriver.titleRight(report)
        val saved = server.collection("reports").single()
        // A post report is stored with type 2, while the chat test below expects 4 for a reported
        // message.
        assertEquals(2, saved.get("type").asInt)
        // The first feed post is expected to be post 1 by user 2, and both ids are stored as
        // strings.
        assertEquals("1", saved.get("target_id").asString)
        assertEquals("2", saved.get("target_user_id").asString)
        assertEquals("骚扰谩骂", saved.get("reason").asString)
        assertEquals("评论里骂人", saved.get("description").asString)
        assertTrue(CommonDriver.texts(CommonDriver.dialog()!!.window!!.decorView).contains("已收到你的举报"))

        CommonDriver.tapInDialog("记录")
        val records: Activity = AppDriver.follow(report)
        assertEquals("ReportRecordActivity", records.javaClass.simpleName)
        val shown = CommonDriver.texts(records.window.decorView)
        // Passing shown as the message makes a failure print every text on the screen.
        assertTrue(shown.toString(), shown.contains("青城山后山的秋天"))
        assertTrue(shown.toString(), shown.any { it.contains("骚扰谩骂") })
    }

    /** J-COM-REPORT-RECORDS: a chat message reported from its long-press menu is listed as a 聊天 report. */
    @Test
    fun chatReportShowsAsChatInMyReports() {
        // chatWithPeer returns a pair, and only its second part, the chat screen, is needed here.
        val (_, chat) = ChatDriver.chatWithPeer(server, "加我领红包")
        ChatDriver.menu(ChatDriver.bubble(chat, "加我领红包"))
        ChatDriver.tapInDialog("举报")
        val report: Activity = AppDriver.follow(chat)
        AppDriver.click(report, R.id.btn_reason_2)
        CommonDriver.titleRight(report)
        assertEquals(4, server.collection("reports").single().get("type").asInt)
        CommonDriver.tapInDialog("记录")
        val records: Activity = AppDriver.follow(report)
        CommonDriver.layout(records.window.decorView)
        assertEquals("聊天", records.findViewById<TextView>(R.id.tv_report_type).text.toString())
    }
}
