package com.cybeto.caihonglvxing.user

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.AppDriver
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.StandIn
import com.cybeto.caihonglvxing.chat.ChatDriver
import com.cybeto.caihonglvxing.user.UserDriver.text
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OtherProfileTest {

    private val server = StandIn.start()

    @After
    fun stop() = server.shutdown()

    /** Logged in as user 1: the feed avatar of user 2's post opens user 2's profile. */
    private fun profile(): Activity = UserDriver.profileFromFeed(UserDriver.loggedInHome(server))

    private fun follows() = server.collection("follows").map { it.get("user_id").asInt to it.get("target_id").asInt }
    private fun blocks() = server.collection("blocks").map { it.get("user_id").asInt to it.get("target_id").asInt }

    private fun moreMenu(profile: Activity, entry: String) {
        AppDriver.click(profile, R.id.btn_more)
        UserDriver.tapInDialog(entry)
    }

    /** J-USER-OTHER-PROFILE: name, counts, info, intro, tags, group and shop, posts; my visit is recorded. */
    @Test
    fun profileShowsTheUserAndRecordsMyVisit() {
        server.seed("""{"album":[{"user_id":2,"image_url":"x.jpg","sort_order":1}]}""")
        val profile = profile()
        assertEquals("OtherProfileActivity", profile.javaClass.simpleName)
        assertEquals("山野旅人", text(profile, R.id.tv_other_name))
        assertEquals("0 粉丝", text(profile, R.id.tv_other_fans))
        assertEquals("1 动态", text(profile, R.id.tv_other_posts_count))
        assertTrue(text(profile, R.id.tv_other_info), text(profile, R.id.tv_other_info).endsWith("岁 · 178cm · 70kg"))
        assertEquals("周末爬山，欢迎同行", text(profile, R.id.tv_other_intro))
        assertEquals("IP属地: 四川", text(profile, R.id.tv_other_ip_location))
        UserDriver.scrollTo(profile.findViewById(R.id.fl_other_tags)) // below the 500dp photo header
        val tags = UserDriver.texts(profile.findViewById(R.id.fl_other_tags))
        assertTrue(tags.toString(), tags.containsAll(listOf("单身", "找驴友", "找健身搭子")))
        assertEquals("成都徒步群", text(profile, R.id.tv_group_name))
        assertEquals("山野户外店", text(profile, R.id.tv_merchant_name))
        assertEquals("+ 关注", text(profile, R.id.btn_other_follow))
        assertEquals(1, profile.findViewById<RecyclerView>(R.id.rv_other_post_list).adapter!!.itemCount)
        val visit = server.collection("visits").single()
        assertEquals(1, visit.get("user_id").asInt)
        assertEquals(2, visit.get("target_id").asInt)
    }

    /** J-USER-FOLLOW: following shows "已关注". */
    @Test
    fun followUser() {
        val profile = profile()
        AppDriver.click(profile, R.id.btn_other_follow)
        assertEquals("关注成功", AppDriver.lastToast())
        assertEquals("已关注", text(profile, R.id.btn_other_follow))
        assertEquals(listOf(1 to 2), follows())
    }

    /** J-USER-UNFOLLOW: a mutual follow is unfollowed; the button goes back to "+ 关注". */
    @Test
    fun unfollowUser() {
        server.seed("""{"follows":[{"user_id":1,"target_id":2},{"user_id":2,"target_id":1}]}""")
        val profile = profile()
        assertEquals("互相关注", text(profile, R.id.btn_other_follow))
        AppDriver.click(profile, R.id.btn_other_follow)
        assertEquals("已取消关注", AppDriver.lastToast())
        assertEquals("+ 关注", text(profile, R.id.btn_other_follow))
        assertEquals(listOf(2 to 1), follows())
    }

    /** A guest sees no follow button; the chat button sends him to login; nothing is stored. */
    @Test
    fun guestIsSentToLogin() {
        val profile = UserDriver.profileFromFeed(AppDriver.launchHome())
        assertEquals(View.GONE, profile.findViewById<View>(R.id.btn_other_follow).visibility)
        AppDriver.click(profile, R.id.btn_chat)
        assertEquals("LoginActivity", AppDriver.follow<Activity>(profile).javaClass.simpleName)
        assertEquals(0, server.collection("visits").size)
    }

    /** J-USER-BLOCK: "拉黑" in the more menu blocks; the profile then shows only the hint. */
    @Test
    fun blockUser() {
        val profile = profile()
        AppDriver.click(profile, R.id.btn_more)
        assertEquals(listOf("分享", "拉黑", "举报", "取消"), UserDriver.dialogTexts())
        UserDriver.tapInDialog("拉黑")
        assertEquals("已拉黑", AppDriver.lastToast())
        assertEquals(listOf(1 to 2), blocks())
        assertEquals("已将对方拉黑", text(profile, R.id.tv_block_hint))
        assertEquals(View.GONE, profile.findViewById<View>(R.id.btn_other_follow).visibility)
    }

    /** J-USER-UNBLOCK: "取消拉黑" lifts the block and the profile shows again. */
    @Test
    fun unblockUser() {
        server.seed("""{"blocks":[{"user_id":1,"target_id":2}]}""")
        val home = UserDriver.loggedInHome(server)
        // the feed hides a blocked user's posts: the block list leads to the profile
        val blockList: Activity = UserDriver.fromMine(home, R.id.ll_blacklist)
        UserDriver.tapText(blockList, "山野旅人")
        val profile: Activity = AppDriver.follow(blockList)
        assertEquals("已将对方拉黑", text(profile, R.id.tv_block_hint))
        moreMenu(profile, "取消拉黑")
        assertEquals("已取消拉黑", AppDriver.lastToast())
        assertEquals(emptyList<Pair<Int, Int>>(), blocks())
        assertEquals(View.GONE, profile.findViewById<View>(R.id.tv_block_hint).visibility)
        assertEquals("+ 关注", text(profile, R.id.btn_other_follow))
    }

    /** J-USER-UNBLOCK: once the other user lifts his block on me, a pull to refresh brings the more button back. */
    @Test
    fun moreButtonReturnsWhenTheOtherUserLiftsHisBlock() {
        val profile = profile()
        val refresh = profile.findViewById<SmartRefreshLayout>(R.id.srl_other_profile)
        ChatDriver.api(server, 2, "relation/block", """{"target_id":1}""")
        refresh.autoRefresh()
        StandIn.settle(40)
        assertEquals("对方已将我拉黑", text(profile, R.id.tv_block_hint))
        ChatDriver.api(server, 2, "relation/unblock", """{"target_id":1}""")
        refresh.autoRefresh()
        StandIn.settle(40)
        assertEquals(View.VISIBLE, profile.findViewById<View>(R.id.btn_more).visibility)
    }

    /** J-USER-SHARE-PROFILE: WeChat is not installed here (share fails); sharing into a chat sends a user card. */
    @Test
    fun shareProfile() {
        server.seed("""{"conversations":[{"id":1,"chat_type":0,"user_ids":[1,2],"from_user_id":1,"to_user_id":2}]}""")
        val profile = profile()
        moreMenu(profile, "分享")
        UserDriver.tapInDialog("微信")
        assertEquals("分享失败", AppDriver.lastToast())
        moreMenu(profile, "分享")
        UserDriver.tapInDialog("山野旅人")
        assertEquals("已分享", AppDriver.lastToast())
        val card = server.collection("messages").single()
        assertEquals(8, card.get("type").asInt)
        assertTrue(card.get("extra_info").asString, card.get("extra_info").asString.contains("\"id\":\"2\""))
    }
}
