package com.cybeto.caihonglvxing.chat

import android.app.Activity
import android.content.DialogInterface
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.AppDriver
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.StandIn
import com.cybeto.caihonglvxing.chat.ChatDriver.ME
import com.cybeto.caihonglvxing.chat.ChatDriver.PEER
import com.cybeto.caihonglvxing.chat.ChatDriver.PEER_NAME
import com.cybeto.caihonglvxing.chat.ChatDriver.text
import com.cybeto.caihonglvxing.ui.activity.HomeActivity
import com.cybeto.caihonglvxing.ui.activity.chat.ChatActivity
import com.cybeto.caihonglvxing.ui.activity.chat.ChatDetailActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The private chat's settings (detail, mute, clear, background, bubble) and the customer-service chat. */
@RunWith(RobolectricTestRunner::class)
class ChatSettingsTest {

    private val server = StandIn.start()

    @After
    fun stop() = server.shutdown()

    private fun myState() = server.collection("conversations").single().getAsJsonObject("state").getAsJsonObject(ME.toString())

    /** The chat with user 2 and its settings screen, opened from the title bar's right action. */
    private fun detail(): Pair<ChatActivity, Activity> {
        val (_, chat) = ChatDriver.chatWithPeer(server)
        ChatDriver.titleRight(chat)
        return chat to AppDriver.follow(chat)
    }

    /** J-CHAT-DETAIL: the title action opens the settings: the peer's name, relation and profile line. */
    @Test
    fun chatDetailShowsThePeer() {
        server.seed("""{"follows":[{"user_id":$PEER,"target_id":$ME}]}""")
        val (_, detail) = detail()
        assertTrue(detail is ChatDetailActivity)
        assertEquals(PEER_NAME, text(detail, R.id.tv_name))
        assertEquals("你的粉丝", text(detail, R.id.tv_relation))
        assertTrue(text(detail, R.id.tv_info).contains("178cm · 70kg"))
        AppDriver.click(detail, R.id.btn_user_detail)
        assertEquals("OtherProfileActivity", AppDriver.follow<Activity>(detail).javaClass.simpleName)
    }

    /** J-CHAT-MUTE: the 免打扰 switch mutes and unmutes the conversation at the stand-in. */
    @Test
    fun muteAndUnmuteTheConversation() {
        val (_, detail) = detail()
        AppDriver.click(detail, R.id.switch_mute)
        assertEquals("已开启免打扰", AppDriver.lastToast())
        assertTrue(myState().get("muted").asBoolean)
        AppDriver.click(detail, R.id.switch_mute)
        assertEquals("已关闭免打扰", AppDriver.lastToast())
        assertTrue(!myState().get("muted").asBoolean)
    }

    /** J-CHAT-CLEAR: 删除聊天记录 → confirm → the stand-in clears my history and the chat shows none. */
    @Test
    fun clearTheConversationHistory() {
        val (chat, detail) = detail()
        AppDriver.click(detail, R.id.ll_delete_messages)
        (ChatDriver.dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        StandIn.settle()
        assertEquals("已删除", AppDriver.lastToast())
        assertEquals(ChatDriver.stored(server).last().get("id").asInt, myState().get("cleared").asInt)
        assertTrue(detail.isFinishing)
        ChatDriver.returnResult(detail)
        assertEquals(emptyList<String>(), ChatDriver.texts(chat))
        val messages = ChatDriver.api(server, ME, "chat/conversation/messages", """{"conversation_id":"${chat.conversationId}"}""")
        assertEquals(0, messages.getAsJsonArray("data").size())
    }

    /** J-CHAT-CLEAR (group): 删除聊天记录 in the group settings empties the open group chat. */
    @Test
    fun clearTheGroupChatHistory() {
        ChatDriver.api(server, PEER, "chat/message/send", """{"group_id":"1","type":1,"content":"周六见"}""")
        val chat = ChatDriver.openConversation(ChatDriver.home(server), "成都徒步群")
        ChatDriver.titleRight(chat)
        val detail: Activity = AppDriver.follow(chat)
        AppDriver.click(detail, R.id.ll_delete_messages)
        (ChatDriver.dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        StandIn.settle()
        ChatDriver.returnResult(detail)
        assertEquals(emptyList<String>(), ChatDriver.texts(chat))
    }

    /** J-CHAT-BACKGROUND: 聊天背景 → 选择照片 → the photo becomes the chat's background; 重置 removes it. */
    @Test
    fun setAndResetTheChatBackground() {
        ChatMedia.install()
        ChatMedia.photo("bg")
        val (chat, detail) = detail()
        AppDriver.click(detail, R.id.ll_chat_bg)
        val background: Activity = AppDriver.follow(detail)
        AppDriver.click(background, R.id.layout_choose_photo)
        ChatMedia.pick(background)
        StandIn.settle()
        assertEquals("已保存", AppDriver.lastToast())
        assertNotNull((chat.findViewById<ImageView>(R.id.iv_chat_background).drawable as? BitmapDrawable)?.bitmap)
        AppDriver.click(background, R.id.layout_reset)
        assertEquals("已重置", AppDriver.lastToast())
        assertNull((chat.findViewById<ImageView>(R.id.iv_chat_background).drawable as? BitmapDrawable)?.bitmap)
    }

    /** J-CHAT-BUBBLE: 聊天气泡 → another style: saved to my profile at the stand-in; my bubbles use it. */
    @Test
    fun chooseAChatBubble() {
        val (chat, detail) = detail()
        ChatDriver.sendText(chat, "试试气泡")
        AppDriver.click(detail, R.id.ll_chat_bubble)
        val bubbles: Activity = AppDriver.follow(detail)
        val rows = ChatDriver.rows(bubbles.findViewById(R.id.rv_bubbles))
        rows[1].performClick()
        StandIn.settle()
        assertEquals("已修改", AppDriver.lastToast())
        val chosen = server.collection("users").single { it.get("id").asInt == ME }.get("bubble_id").asString
        assertTrue(chosen.isNotEmpty())
        assertEquals(chosen, chat.adapter!!.getData().last().bubble_id)
    }

    /** Home → 我的 → 客服 (the Mine tab's customer-service row). */
    private fun customerService(home: HomeActivity) {
        AppDriver.tab(home, 3)
        val list = home.findViewById<RecyclerView>(R.id.rv_home_mine_list)
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        StandIn.settle(4)
        home.findViewById<View>(R.id.ll_customer_service).performClick()
        StandIn.settle()
    }

    /** J-CHAT-CUSTOMER-SERVICE: 我的 → 客服 opens a chat with the service account (user 2); a message goes to it. */
    @Test
    fun customerServiceOpensAChat() {
        val home = ChatDriver.home(server)
        customerService(home)
        val chat: ChatActivity = AppDriver.follow(home)
        val conversation = server.collection("conversations").single()
        assertEquals(conversation.get("id").asString, chat.conversationId)
        assertEquals(setOf(ME, PEER), conversation.getAsJsonArray("user_ids").map { it.asInt }.toSet())
        ChatDriver.sendText(chat, "请问有货吗")
        assertEquals(PEER, ChatDriver.stored(server).last().get("to_user_id").asInt)
    }

    /** Logged out, 客服 asks to log in first. */
    @Test
    fun customerServiceAsksALoggedOutUserToLogIn() {
        val home = AppDriver.launchHome()
        customerService(home)
        assertEquals("LoginActivity", AppDriver.follow<Activity>(home).javaClass.simpleName)
    }
}
