/*
 * Tests of the home screen's message tab, run against a server from StandIn.start() whose stored
 * collections are checked alongside the views. Each test seeds data or has the peer send messages,
 * builds the home activity through ChatDriver, acts on views, and calls StandIn.settle so posted
 * work has run before anything is asserted. Assertions read both the screen (rows, counts,
 * dialogs, toasts) and the server's conversations and notifications, so a passing test shows the
 * UI and the stored state agree.
 */
package com.cybeto.caihonglvxing.chat

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.AppDriver
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.StandIn
import com.cybeto.caihonglvxing.chat.ChatDriver.ME
import com.cybeto.caihonglvxing.chat.ChatDriver.PEER_NAME
import com.cybeto.caihonglvxing.chat.ChatDriver.text
import com.hjq.bar.TitleBar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The message tab: conversations, notification categories and lists, deleting conversations. */
@RunWith(RobolectricTestRunner::class)
class MessageTabTest {

    /**
     * JUnit creates a new instance for each test method, so every test gets its own server, which
     * stop() shuts down after the test.
     */
    private val server = StandIn.start()

    @After
    fun stop() = server.shutdown()

    /**
     * Returns the conversation's per-user state object keyed by ME's string form; single throws
     * unless exactly one stored conversation has this id.
     */
    private fun myState(conversationId: String) = server.collection("conversations")
        .single { it.get("id").asString == conversationId }.getAsJsonObject("state").getAsJsonObject(ME.toString())

    /** J-CHAT-CONVERSATIONS: messages from user 2 show as a row with the last text and the unread count; the tab's title bar has no back arrow. */
    @Test
    fun conversationListShowsLastMessageAndUnreadCount() {
        // Two messages are sent in order, so the row must show the later text and an unread count
        // of 2.
        ChatDriver.peerSends(server, "周六一起爬山吗")
        ChatDriver.peerSends(server, "早上八点出发")
        val home = ChatDriver.home(server)
        val row = ChatDriver.conversation(home, PEER_NAME)
        assertEquals("早上八点出发", text(row, R.id.tv_conversation_message))
        assertEquals("2", text(row, R.id.tv_conversation_unread))
        // single fails if the message tab holds no TitleBar or more than one.
        val bar = ChatDriver.views(ChatDriver.messageTab(home).requireView()).filterIsInstance<TitleBar>().single()
        // The bar's first child, cast to TextView, must have no compound drawable in any of its
        // four slots.
        assertTrue((bar.getChildAt(0) as TextView).compoundDrawablesRelative.all { it == null })
    }

    /** J-CHAT-CONV-DELETE: long press → confirm → the row goes, the stand-in hides it for me. */
    @Test
    fun longPressDeletesAConversation() {
        // The returned message is kept so its conversation_id can be looked up on the server after
        // the row is gone.
        val sent = ChatDriver.peerSends(server, "在吗")
        val home = ChatDriver.home(server)
        ChatDriver.conversation(home, PEER_NAME).performLongClick()
        StandIn.settle(2)
        // The !! fails the test if the long press did not leave a confirmation dialog showing.
        ChatDriver.dialog()!!.findViewById<View>(R.id.tv_message_confirm).performClick()
        StandIn.settle()
        assertTrue(ChatDriver.conversations(home).none { text(it, R.id.tv_conversation_name) == PEER_NAME })
        // The row vanishing alone cannot tell hiding from deletion, so the stored hidden flag for
        // ME is read.
        assertTrue(myState(sent.get("conversation_id").asString).get("hidden").asBoolean)
    }

    /**
     * J-CHAT-NOTIF-CATEGORIES, J-CHAT-NOTIF-LIST: unread counts per category; a category lists its
     * notifications, reads them, and a comment notification opens its post.
     */
    @Test
    fun notificationCategoriesShowUnreadCountsAndOpenTheirList() {
        // Two comment notifications are seeded, the one ending in 好看 first; the list below is
        // expected to show them in the reverse order.
        server.seed("""{"notifications":[
            {"user_id":1,"sender_id":2,"category":2,"type":2,"target_id":"1","content":"评论了你：好看","title":"山野旅人评论了你"},
            {"user_id":1,"sender_id":2,"category":2,"type":2,"target_id":"1","content":"评论了你：想去"}]}""")
        val home = ChatDriver.home(server)
        val header = ChatDriver.messageTab(home).requireView().findViewById<View>(R.id.ll_home_message_categories)
        ChatDriver.layout(home.window.decorView)
        // The id is checked for null before text() is called, because most views in the header do
        // not contain tv_category_name; first throws if no category reads 评论.
        val comments = ChatDriver.views(header)
            .first { it.findViewById<View>(R.id.tv_category_name) != null && text(it, R.id.tv_category_name) == "评论" }
        assertEquals("2", text(comments, R.id.tv_category_unread))
        comments.performClick()
        val list: Activity = AppDriver.follow(home)
        assertEquals("NotificationListActivity", list.javaClass.simpleName)
        // Only rows with non-empty content take part in the order check and the tap below.
        val rows = ChatDriver.rows(list.findViewById<RecyclerView>(R.id.rv_notification_list))
            .filter { text(it, R.id.tv_content).isNotEmpty() }
        assertEquals(listOf("评论了你：想去", "评论了你：好看"), rows.map { text(it, R.id.tv_content) })
        // Opening the list must mark every stored notification read; the ?. makes a notification
        // with no read field fail the check.
        assertTrue(server.collection("notifications").all { it.get("read")?.asBoolean == true })
        // The first row is the later-seeded comment, whose tap must open PostDetailActivity.
        rows.first().performClick()
        assertEquals("PostDetailActivity", AppDriver.follow<Activity>(list).javaClass.simpleName)
    }

    /** J-CHAT-DELETE-ALL: Settings → 删除全部聊天记录 → confirm → every conversation of mine is hidden. */
    @Test
    fun settingsDeletesAllChats() {
        ChatDriver.peerSends(server, "你好")
        val home = ChatDriver.home(server)
        AppDriver.tab(home, 3)
        val list = home.findViewById<RecyclerView>(R.id.rv_home_mine_list)
        // After switching to tab 3 the mine list is scrolled to its last item so the row holding
        // ll_setting is created before it is looked up.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        StandIn.settle(4)
        home.findViewById<View>(R.id.ll_setting).performClick()
        val settings: Activity = AppDriver.follow(home)
        AppDriver.click(settings, R.id.sb_setting_delete_all_chat)
        ChatDriver.dialog()!!.findViewById<View>(R.id.tv_message_confirm).performClick()
        StandIn.settle()
        assertEquals("删除成功", AppDriver.lastToast())
        // Checks every stored conversation, not only the one created by this test.
        assertTrue(server.collection("conversations").all { myState(it.get("id").asString).get("hidden").asBoolean })
        AppDriver.back()
        // Back on the home screen, no conversation row may remain.
        assertTrue(ChatDriver.conversations(home).isEmpty())
    }
}
