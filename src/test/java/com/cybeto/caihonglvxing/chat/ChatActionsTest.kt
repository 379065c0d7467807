package com.cybeto.caihonglvxing.chat

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import com.cybeto.caihonglvxing.AppDriver
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.StandIn
import com.cybeto.caihonglvxing.chat.ChatDriver.ME
import com.cybeto.caihonglvxing.chat.ChatDriver.PEER
import com.cybeto.caihonglvxing.chat.ChatDriver.text
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The long-press menu of a message (quote, copy, delete, withdraw) and @-mentions in a group chat. */
@RunWith(RobolectricTestRunner::class)
class ChatActionsTest {

    private val server = StandIn.start()

    @After
    fun stop() = server.shutdown()

    private fun stored(id: String) = ChatDriver.stored(server).single { it.get("id").asString == id }

    /** The withdrawn-notice rows of a chat. */
    private fun notices(chat: android.app.Activity): List<String> =
        ChatDriver.rows(ChatDriver.chatList(chat)).filter { it.findViewById<View>(R.id.iv_chat_avatar) == null }
            .map { text(it, R.id.tv_chat_time) }

    /** J-CHAT-QUOTE: long-press → 引用 → the reply is sent with the quoted id; its bubble shows the quoted text. */
    @Test
    fun quoteAMessageInTheReply() {
        val (_, chat) = ChatDriver.chatWithPeer(server, "周六去吗")
        assertEquals("引用", ChatDriver.menu(ChatDriver.bubble(chat, "周六去吗")).first())
        ChatDriver.tapInDialog("引用")
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.quote_preview_view).visibility)
        ChatDriver.sendText(chat, "去")
        val quoted = ChatDriver.stored(server).first()
        assertEquals(quoted.get("id").asString, ChatDriver.stored(server).last().get("quote_message_id").asString)
        val quote = ChatDriver.bubble(chat, "去").findViewById<View>(R.id.quote_message_view)
        assertEquals(View.VISIBLE, quote.visibility)
        assertTrue(ChatDriver.allTexts(quote).any { it.contains("周六去吗") })
        assertEquals(View.GONE, chat.findViewById<View>(R.id.quote_preview_view).visibility)
    }

    /** J-CHAT-COPY: long-press a text → 复制 puts it on the clipboard; a photo offers no 复制. */
    @Test
    fun copyATextMessage() {
        ChatDriver.peerSends(server, "", json = """"type":2,"image_url":"${server.filesUrl}chat/door.png","width":64,"height":48""")
        val (_, chat) = ChatDriver.chatWithPeer(server, "房间号 302")
        assertFalse("复制" in ChatDriver.menu(ChatDriver.bubbles(chat).first(), R.id.iv_chat_image))
        ChatDriver.dialog()!!.dismiss()
        ChatDriver.menu(ChatDriver.bubble(chat, "房间号 302"))
        ChatDriver.tapInDialog("复制")
        val clipboard = chat.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("房间号 302", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("已复制", AppDriver.lastToast())
    }

    /** J-CHAT-DELETE-MSG: long-press → 删除 removes the bubble; the stand-in hides it from me only. */
    @Test
    fun deleteAMessageForMe() {
        val (_, chat) = ChatDriver.chatWithPeer(server, "广告消息")
        ChatDriver.sendText(chat, "好的")
        ChatDriver.menu(ChatDriver.bubble(chat, "广告消息"))
        ChatDriver.tapInDialog("删除")
        assertEquals(listOf("好的"), ChatDriver.texts(chat))
        val deleted = ChatDriver.stored(server).first()
        assertEquals(listOf(ME), deleted.getAsJsonArray("deleted_for").map { it.asInt })
        val forPeer = ChatDriver.api(server, PEER, "chat/conversation/messages", """{"conversation_id":"${chat.conversationId}"}""")
        assertEquals(2, forPeer.getAsJsonArray("data").size())
    }

    /** A message the stand-in refused has no id: 引用 is not offered, 删除 removes it here only. */
    @Test
    fun failedMessageCanOnlyBeDeleted() {
        val (_, chat) = ChatDriver.chatWithPeer(server)
        ChatDriver.api(server, PEER, "relation/block", """{"target_id":"$ME"}""")
        ChatDriver.sendText(chat, "还在吗")
        val menu = ChatDriver.menu(ChatDriver.bubble(chat, "还在吗"))
        assertFalse("引用" in menu)
        assertTrue("删除" in menu)
        ChatDriver.tapInDialog("删除")
        assertEquals(listOf("你好"), ChatDriver.texts(chat))
        assertEquals(1, ChatDriver.stored(server).size)
    }

    /**
     * J-CHAT-WITHDRAW: my message → 撤回 turns it into a notice; a message the peer withdraws while the
     * chat is open turns into a notice through the socket. 撤回 is not offered on the peer's message.
     */
    @Test
    fun withdrawAMessage() {
        val (_, chat) = ChatDriver.chatWithPeer(server, "你好")
        assertFalse("撤回" in ChatDriver.menu(ChatDriver.bubble(chat, "你好")))
        ChatDriver.dialog()!!.dismiss()
        ChatDriver.sendText(chat, "说错了")
        ChatDriver.menu(ChatDriver.bubble(chat, "说错了"))
        ChatDriver.tapInDialog("撤回")
        assertEquals(3, ChatDriver.stored(server).last().get("status").asInt)
        assertEquals(listOf("你好"), ChatDriver.texts(chat))
        val peerMessage = ChatDriver.stored(server).first().get("id").asString
        ChatDriver.api(server, PEER, "chat/message/revoke", """{"message_id":"$peerMessage"}""")
        StandIn.settle()
        assertEquals(3, stored(peerMessage).get("status").asInt)
        assertEquals(emptyList<String>(), ChatDriver.texts(chat))
        assertEquals(listOf("消息已撤回", "消息已撤回"), notices(chat))
    }

    /** J-CHAT-WITHDRAW (group): the admin (me) withdraws a member's message; the owner withdraws mine, over the socket. */
    @Test
    fun groupAdminWithdrawsAMembersMessage() {
        ChatDriver.api(server, PEER, "chat/message/send", """{"group_id":"1","type":1,"content":"周六见"}""")
        val chat = ChatDriver.openConversation(ChatDriver.home(server), "成都徒步群")
        ChatDriver.sendText(chat, "好的")
        ChatDriver.menu(ChatDriver.bubble(chat, "周六见"))
        ChatDriver.tapInDialog("撤回")
        assertEquals(3, ChatDriver.stored(server).first().get("status").asInt)
        val mine = ChatDriver.stored(server).last().get("id").asString
        ChatDriver.api(server, PEER, "chat/message/revoke", """{"message_id":"$mine"}""")
        StandIn.settle()
        assertEquals(emptyList<String>(), ChatDriver.texts(chat))
        assertEquals(listOf("消息已撤回", "消息已撤回"), notices(chat))
    }

    /** J-CHAT-MENTION: typing "@" in a group chat opens the member picker; the chosen member is sent as mentioned. */
    @Test
    fun mentionAGroupMember() {
        ChatDriver.api(server, PEER, "chat/message/send", """{"group_id":"1","type":1,"content":"周六见"}""")
        val home = ChatDriver.home(server)
        val chat = ChatDriver.openConversation(home, "成都徒步群")
        AppDriver.type(chat, R.id.et_chat_input, "@")
        val picker: android.app.Activity = AppDriver.follow(chat)
        assertEquals("SelectMentionMemberActivity", picker.javaClass.simpleName)
        val row = ChatDriver.rows(picker.findViewById(R.id.rv_mention_members)).first { text(it, R.id.tv_member_name) == "群主" }
        row.performClick()
        AppDriver.click(picker, R.id.tv_mention_done)
        ChatDriver.returnResult(picker)
        chat.findViewById<android.widget.EditText>(R.id.et_chat_input).text.append("到了吗")
        assertEquals("@群主 到了吗", text(chat, R.id.et_chat_input))
        AppDriver.click(chat, R.id.tv_chat_send)
        val sent = ChatDriver.stored(server).last()
        assertEquals("@群主 到了吗", sent.get("content").asString)
        assertEquals(listOf(PEER), sent.getAsJsonArray("mention_user_list").map { it.asInt })
    }
}
