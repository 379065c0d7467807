package com.cybeto.caihonglvxing.chat

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.AppDriver
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.StandIn
import com.cybeto.caihonglvxing.chat.ChatDriver.ME
import com.cybeto.caihonglvxing.chat.ChatDriver.PEER
import com.cybeto.caihonglvxing.chat.ChatDriver.text
import com.cybeto.caihonglvxing.ui.activity.HomeActivity
import com.cybeto.caihonglvxing.ui.activity.chat.ChatActivity
import com.cybeto.caihonglvxing.ui.fragment.home.HomeExploreFragment
import com.cybeto.caihonglvxing.ui.widget.CustomTabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Groups: the seeded 成都徒步群 (id 1) is owned by user 2, user 1 is its admin; user 3 (川西小鹿,
 * profile complete) is not in it unless a test puts them there.
 */
@RunWith(RobolectricTestRunner::class)
class GroupTest {

    private val server = StandIn.start()

    @Before
    fun seed() {
        server.seed("""{"users":[{"id":3,"username":"川西小鹿","phone":"13800000003","birthday":"2000-01-01","height":165,
            "weight":50,"habitat_province":"四川省","habitat_city":"成都市"}]}""")
        ChatMedia.install()
    }

    @After
    fun stop() = server.shutdown()

    private val group get() = server.collection("groups").single { it.get("id").asInt == 1 }

    private fun memberIds() = group.getAsJsonArray("members").map { it.asJsonObject.get("user_id").asInt }.toSet()

    private fun addUser3() = server.patch("groups", 1, """{"members":[{"user_id":2,"role":2,"group_nickname":"群主"},{"user_id":1,"role":1},{"user_id":3,"role":0}]}""")

    /** Explore tab → 群组: the public groups. */
    private fun groupList(home: HomeActivity): RecyclerView {
        AppDriver.tab(home, 1)
        val explore = home.supportFragmentManager.fragments.filterIsInstance<HomeExploreFragment>().single()
        explore.requireView().findViewById<CustomTabLayout>(R.id.tl_home_explore).getChildAt(2).performClick()
        StandIn.settle()
        return explore.childFragmentManager.findFragmentByTag("home_explore_page_5")!!.requireView().findViewById(R.id.rv_group_list)
    }

    private fun openGroup(home: HomeActivity): Activity {
        ChatDriver.rows(groupList(home)).first { text(it, R.id.tv_group_name) == "成都徒步群" }.performClick()
        return AppDriver.follow(home)
    }

    /** The group detail as user 1 (admin) or [phone] reaches it from the group list. */
    private fun detail(phone: String = ChatDriver.ME_PHONE): Pair<HomeActivity, Activity> {
        val home = ChatDriver.home(server, phone)
        return home to openGroup(home)
    }

    private fun members(detail: Activity): List<View> = ChatDriver.rows(detail.findViewById(R.id.rv_members))

    private fun confirm() {
        (ChatDriver.dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        StandIn.settle()
    }

    /** J-GROUP-PUBLIC-LIST: the explore tab's 群组 lists the public groups; logged out, a tap asks to log in. */
    @Test
    fun publicGroupsAreListed() {
        val home = AppDriver.launchHome()
        val row = ChatDriver.rows(groupList(home)).first { text(it, R.id.tv_group_name) == "成都徒步群" }
        assertEquals("2人", text(row, R.id.tv_member_count))
        assertEquals("每周六出发", text(row, R.id.tv_announcement))
        row.performClick()
        assertEquals("LoginActivity", AppDriver.follow<Activity>(home).javaClass.simpleName)
    }

    /** J-GROUP-JOIN, J-CHAT-OPEN-GROUP: a non-member sees the group's info, joins, and lands in its chat. */
    @Test
    fun joinAGroupAndEnterItsChat() {
        val (_, info) = detail("13800000003")
        assertEquals("GroupInfoActivity", info.javaClass.simpleName)
        assertEquals("2人", text(info, R.id.tv_member_count))
        assertEquals("加入群聊", text(info, R.id.btn_join_group))
        AppDriver.click(info, R.id.btn_join_group)
        assertEquals("加入成功", AppDriver.lastToast())
        assertTrue(3 in memberIds())
        val chat: ChatActivity = AppDriver.follow(info)
        assertEquals("成都徒步群", ChatDriver.title(chat))
        assertTrue(chat.isGroupChat)
        ChatDriver.sendText(chat, "大家好")
        val sent = ChatDriver.stored(server).last()
        assertEquals(1, sent.get("chat_type").asInt)
        assertEquals(group.get("conversation_id").asInt, sent.get("conversation_id").asInt)
    }

    /** J-CHAT-OPEN-GROUP: a group conversation opens the group chat; senders show with their group nickname; no 阅后即焚. */
    @Test
    fun groupChatShowsSendersByTheirGroupNickname() {
        ChatDriver.api(server, PEER, "chat/message/send", """{"group_id":"1","type":1,"content":"周六见"}""")
        val home = ChatDriver.home(server)
        val chat = ChatDriver.openConversation(home, "成都徒步群")
        assertTrue(chat.isGroupChat)
        val row = ChatDriver.bubble(chat, "周六见")
        assertTrue(text(row, R.id.tv_chat_sender).startsWith("群主"))
        AppDriver.click(chat, R.id.iv_chat_more)
        val panel = ChatDriver.allTexts(chat.findViewById(R.id.fl_chat_panel))
        assertTrue(panel.contains("照片"))
        assertFalse(panel.contains("阅后即焚"))
    }

    /** J-GROUP-USER-GROUPS: a profile's group entry lists the groups that user owns. */
    @Test
    fun aProfileListsTheGroupsItsUserOwns() {
        val home = ChatDriver.home(server)
        val profile = ChatDriver.peerProfile(home)
        AppDriver.click(profile, R.id.ll_group_view)
        val list: Activity = AppDriver.follow(profile)
        assertEquals("PersonalGroupListActivity", list.javaClass.simpleName)
        val rows = ChatDriver.rows(list.findViewById(R.id.rv_personal_group_list)).filter { text(it, R.id.tv_group_name).isNotEmpty() }
        assertEquals(listOf("成都徒步群"), rows.map { text(it, R.id.tv_group_name) })
        rows[0].performClick()
        assertEquals("GroupDetailActivity", AppDriver.follow<Activity>(list).javaClass.simpleName)
    }

    /** J-GROUP-DETAIL: an admin sees name, count, members with the invite cell, nickname, announcement and the edit buttons. */
    @Test
    fun groupDetailShowsTheGroup() {
        val (_, detail) = detail()
        assertEquals("GroupDetailActivity", detail.javaClass.simpleName)
        assertEquals("成都徒步群", text(detail, R.id.tv_group_name))
        assertEquals("成员2人", text(detail, R.id.tv_numbers))
        assertEquals("未设置", text(detail, R.id.tv_nickname))
        assertEquals("每周六出发", text(detail, R.id.tv_announcement))
        assertEquals(3, members(detail).size)
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.btn_edit_group_info).visibility)
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.btn_leave_group).visibility)
    }

    /** J-GROUP-MEMBERS: the member count opens the whole member list. */
    @Test
    fun memberCountOpensAllMembers() {
        val (_, detail) = detail()
        AppDriver.click(detail, R.id.ll_member_count_container)
        val list: Activity = AppDriver.follow(detail)
        val names = ChatDriver.rows(list.findViewById(R.id.rv_group_member_list)).map { text(it, R.id.tv_member_name) }.filter { it.isNotEmpty() }
        assertEquals(setOf("群主", "旅行小助手"), names.toSet())
    }

    /** J-GROUP-INVITE: the admin's "+" cell → pick a contact → 完成 → the contact is a member and shows in the grid. */
    @Test
    fun inviteAContactIntoTheGroup() {
        ChatDriver.peerSends(server, "你好呀", from = 3, to = ME)
        val (_, detail) = detail()
        members(detail).last().performClick()
        val select: Activity = AppDriver.follow(detail)
        val rows = ChatDriver.rows(select.findViewById(R.id.rv_conversation_list))
        assertEquals(listOf("川西小鹿"), rows.map { text(it, R.id.tv_conversation_title) })
        rows[0].performClick()
        assertEquals("完成(1)", text(select, R.id.btn_complete))
        AppDriver.click(select, R.id.btn_complete)
        ChatDriver.returnResult(select)
        assertEquals("邀请成功", AppDriver.lastToast())
        assertTrue(3 in memberIds())
        assertEquals(4, members(detail).size)
        assertEquals("成员3人", text(detail, R.id.tv_numbers))
    }

    /** J-GROUP-EDIT-NAME: tap the name → an empty name is refused → a new name is saved and shows in the detail and the chat list. */
    @Test
    fun renameTheGroup() {
        ChatDriver.api(server, PEER, "chat/message/send", """{"group_id":"1","type":1,"content":"改个名"}""")
        val (home, detail) = detail()
        AppDriver.click(detail, R.id.tv_group_name)
        val edit: Activity = AppDriver.follow(detail)
        AppDriver.type(edit, R.id.et_group_name, " ")
        AppDriver.click(edit, R.id.btn_save)
        assertEquals("请输入群名称", AppDriver.lastToast())
        AppDriver.type(edit, R.id.et_group_name, "成都徒步二群")
        AppDriver.click(edit, R.id.btn_save)
        assertEquals("已更新", AppDriver.lastToast())
        assertEquals("成都徒步二群", group.get("name").asString)
        AppDriver.back()
        assertEquals("成都徒步二群", text(detail, R.id.tv_group_name))
        AppDriver.back()
        ChatDriver.conversation(home, "成都徒步二群")
    }

    /** J-GROUP-EDIT-AVATAR: tap the avatar → pick a photo → uploaded and set as the group's avatar. */
    @Test
    fun changeTheGroupAvatar() {
        ChatMedia.photo("avatar")
        val (_, detail) = detail()
        AppDriver.click(detail, R.id.iv_group_avatar)
        ChatMedia.pick(detail)
        StandIn.settle()
        assertEquals("头像已更新", AppDriver.lastToast())
        assertTrue(group.get("avatar").asString.startsWith(server.filesUrl))
    }

    /** J-GROUP-EDIT-COVER: 编辑 → 编辑群封面 → pick a photo → uploaded and set as the cover. */
    @Test
    fun changeTheGroupCover() {
        ChatMedia.photo("cover")
        val (_, detail) = detail()
        AppDriver.click(detail, R.id.btn_edit_group_info)
        ChatDriver.tapInDialog("编辑群封面")
        ChatMedia.pick(detail)
        StandIn.settle()
        assertEquals("封面已更新", AppDriver.lastToast())
        assertTrue(group.get("cover").asString.startsWith(server.filesUrl))
    }

    /** J-GROUP-ANNOUNCE-VIEW: a plain member reads the announcement; the admin-only edits are not offered. */
    @Test
    fun memberReadsTheAnnouncement() {
        addUser3()
        val (_, detail) = detail("13800000003")
        assertEquals(View.GONE, detail.findViewById<View>(R.id.btn_edit_group_info).visibility)
        assertEquals(View.GONE, detail.findViewById<View>(R.id.btn_edit_announcement).visibility)
        assertEquals(3, members(detail).size)
        AppDriver.click(detail, R.id.tv_group_name)
        AppDriver.click(detail, R.id.tv_announcement)
        val view: Activity = AppDriver.follow(detail)
        assertEquals("GroupAnnouncementActivity", view.javaClass.simpleName)
        assertEquals("每周六出发", text(view, R.id.tv_group_announcement))
    }

    /** J-GROUP-ANNOUNCE-EDIT: the admin edits and saves the announcement. */
    @Test
    fun adminEditsTheAnnouncement() {
        val (_, detail) = detail()
        AppDriver.click(detail, R.id.btn_edit_announcement)
        val edit: Activity = AppDriver.follow(detail)
        assertEquals("每周六出发", text(edit, R.id.et_group_announcement))
        AppDriver.type(edit, R.id.et_group_announcement, "本周改为周日出发")
        AppDriver.click(edit, R.id.btn_save)
        assertEquals("已更新", AppDriver.lastToast())
        assertEquals("本周改为周日出发", group.get("announcement").asString)
    }

    /** J-GROUP-NICKNAME: an empty nickname is refused; a nickname is saved and shows in the detail. */
    @Test
    fun setMyGroupNickname() {
        val (_, detail) = detail()
        AppDriver.click(detail, R.id.ll_nickname)
        val edit: Activity = AppDriver.follow(detail)
        AppDriver.click(edit, R.id.btn_save)
        assertEquals("请输入群昵称", AppDriver.lastToast())
        AppDriver.type(edit, R.id.et_group_nickname, "小助手")
        AppDriver.click(edit, R.id.btn_save)
        assertEquals("已更新", AppDriver.lastToast())
        assertEquals("小助手", group.getAsJsonArray("members").map { it.asJsonObject }.single { it.get("user_id").asInt == ME }.get("group_nickname").asString)
        AppDriver.back()
        assertEquals("小助手", text(detail, R.id.tv_nickname))
    }

    /** J-GROUP-LEAVE: a member leaves after confirming; the owner is not offered the button. */
    @Test
    fun memberLeavesTheGroup() {
        addUser3()
        val (_, detail) = detail("13800000003")
        AppDriver.click(detail, R.id.btn_leave_group)
        confirm()
        assertEquals("已退出群聊", AppDriver.lastToast())
        assertFalse(3 in memberIds())
        assertTrue(detail.isFinishing)
    }
}
