package com.cybeto.caihonglvxing.chat

import android.widget.EditText
import com.cybeto.caihonglvxing.AppDriver
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.StandIn
import com.cybeto.caihonglvxing.chat.ChatDriver.ME
import com.cybeto.caihonglvxing.chat.ChatDriver.PEER
import com.cybeto.caihonglvxing.chat.ChatDriver.PEER_NAME
import com.cybeto.caihonglvxing.chat.ChatDriver.text
import com.cybeto.caihonglvxing.ui.activity.chat.ChatActivity
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Opening a private chat, sending and receiving text, older pages. */
@RunWith(RobolectricTestRunner::class)
class ChatMessagingTest {

    private val server = StandIn.start()

    @After
    fun stop() = server.shutdown()

    /** J-CHAT-OPEN: profile → 私聊 creates the conversation; the title is the peer's name. */
    @Test
    fun profileChatButtonOpensANewConversation() {
        val home = ChatDriver.home(server)
        val profile = ChatDriver.peerProfile(home)
        AppDriver.click(profile, R.id.btn_chat)
        val chat: ChatActivity = AppDriver.follow(profile)
        assertEquals(PEER_NAME, ChatDriver.title(chat))
        val conversation = server.collection("conversations").single()
        assertEquals(conversation.get("id").asString, chat.conversationId)
        assertEquals(setOf(ME, PEER), conversation.getAsJsonArray("user_ids").map { it.asInt }.toSet())
    }

    /** J-CHAT-SEND-TEXT: text with an emoji from the panel goes to the stand-in, the bubble shows it, the list reflects it. */
    @Test
    fun sendTextWithEmoji() {
        val (home, chat) = ChatDriver.chatWithPeer(server)
        AppDriver.type(chat, R.id.et_chat_input, "到了")
        chat.findViewById<EditText>(R.id.et_chat_input).setSelection(2) // the cursor after the typed text
        AppDriver.click(chat, R.id.iv_chat_emoji)
        val emojis = ChatDriver.rows(chat.findViewById(R.id.rv_emoji))
        val emoji = text(emojis[0], R.id.tv_emoji)
        emojis[0].performClick()
        AppDriver.click(chat, R.id.tv_chat_send)
        val stored = ChatDriver.stored(server).last()
        assertEquals("到了$emoji", stored.get("content").asString)
        assertEquals(ME, stored.get("from_user_id").asInt)
        assertEquals(1, stored.get("type").asInt)
        assertEquals(listOf("你好", "到了$emoji"), ChatDriver.texts(chat))
        assertEquals("", text(chat, R.id.et_chat_input))
        AppDriver.back()
        assertEquals("到了$emoji", text(ChatDriver.conversation(home, PEER_NAME), R.id.tv_conversation_message))
    }

    /** J-CHAT-RECEIVE: a message user 2 sends while the chat is open arrives through the socket and is marked read. */
    @Test
    fun messageFromPeerArrivesWhileTheChatIsOpen() {
        val (_, chat) = ChatDriver.chatWithPeer(server)
        assertTrue(server.openSockets(ME) > 0)
        ChatDriver.peerSends(server, "我到门口了")
        StandIn.settle()
        assertEquals(listOf("你好", "我到门口了"), ChatDriver.texts(chat))
        val state = server.collection("conversations").single().getAsJsonObject("state").getAsJsonObject(ME.toString())
        assertEquals(0, state.get("unread").asInt)
    }

    /** J-CHAT-HISTORY: the chat opens on the newest 30; pulling down puts the older ones above; an empty page adds nothing. */
    @Test
    fun pullingDownLoadsOlderMessages() {
        for (i in 1..34) ChatDriver.peerSends(server, "消息$i")
        val (_, chat) = ChatDriver.chatWithPeer(server, "消息35")
        assertEquals((6..35).map { "消息$it" }, chat.adapter!!.getData().mapNotNull { it.content })
        val refresh = chat.findViewById<SmartRefreshLayout>(R.id.rl_chat_refresh)
        refresh.autoRefresh()
        StandIn.settle()
        assertEquals((1..35).map { "消息$it" }, chat.adapter!!.getData().mapNotNull { it.content })
        refresh.autoRefresh()
        StandIn.settle()
        assertEquals(35, chat.adapter!!.getData().mapNotNull { it.content }.size)
    }

    /** A send the stand-in refuses (user 2 blocked me) leaves the bubble marked failed and stores nothing. */
    @Test
    fun refusedSendMarksTheBubbleFailed() {
        val (_, chat) = ChatDriver.chatWithPeer(server)
        ChatDriver.api(server, PEER, "relation/block", """{"target_id":"$ME"}""")
        ChatDriver.sendText(chat, "还在吗")
        val message = chat.adapter!!.getData().last()
        assertEquals("还在吗", message.content)
        assertEquals(2, message.status)
        assertEquals(1, ChatDriver.stored(server).size)
    }
}
