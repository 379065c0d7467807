package com.cybeto.caihonglvxing.post

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.AppDriver
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.StandIn
import com.cybeto.caihonglvxing.ui.activity.HomeActivity
import com.cybeto.caihonglvxing.ui.activity.post.PostDetailActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PostMenuTest {

    private val server = StandIn.start()

    @After
    fun stop() = server.shutdown()

    private lateinit var home: HomeActivity

    /** Seed user 1 logged in, with a post of its own ("洱海边的日落"); opens the post [content] from the feed. */
    private fun openPost(content: String): PostDetailActivity {
        server.seed("""{"posts": [{"id": 2, "user_id": 1, "content": "洱海边的日落", "type": 1}]}""")
        home = AppDriver.launchHome()
        AppDriver.loginBySms(home, server, PostDriver.USER_1)
        return PostDriver.open(home, PostDriver.feed(home), content)
    }

    /** J-POST-LIKERS: on my own post the 赞和收藏 filter lists who liked and who collected it. */
    @Test
    fun myPostListsWhoLikedAndCollectedIt() {
        server.seed("""{"users": [{"id": 3, "username": "湖畔", "phone": "13800000003"}],
            "post_likes": [{"post_id": 2, "user_id": 2}], "post_favorites": [{"post_id": 2, "user_id": 3}]}""")
        val detail = openPost("洱海边的日落")
        val filter = PostDriver.view<View>(detail, R.id.tv_post_detail_header_like_favorite)
        assertEquals("赞和收藏 (2)", (filter as TextView).text.toString())
        filter.performClick()
        StandIn.settle()
        val rows = PostDriver.rows(PostDriver.view(detail, R.id.rv_comment_list))
            .filter { it.findViewById<View>(R.id.tv_like_favorite_username) != null }
        assertEquals(listOf("山野旅人", "湖畔"), rows.map { PostDriver.text(it, R.id.tv_like_favorite_username) })
        rows[0].performClick()
        assertEquals(".ui.activity.chat.OtherProfileActivity", PostDriver.started(detail))
    }

    /** On someone else's post the filter is not offered, and the more menu offers 举报 instead of 删除. */
    @Test
    fun othersPostsOfferNeitherLikersNorDelete() {
        val detail = openPost("青城山后山的秋天")
        assertEquals(View.GONE, PostDriver.view<View>(detail, R.id.tv_post_detail_header_like_favorite).visibility)
        PostDriver.right(detail)
        assertEquals(listOf("分享", "复制文字内容", "举报"), PostDriver.menu())
    }

    /** J-POST-DELETE: more → 删除 → confirm: the post is gone from the stand-in and the feed. */
    @Test
    fun deletingMyPostAsksFirstThenRemovesIt() {
        val detail = openPost("洱海边的日落")
        PostDriver.right(detail)
        PostDriver.choose("删除")
        assertEquals("确定要删除这条动态吗？", PostDriver.dialog().findViewById<TextView>(R.id.tv_message_message).text.toString())
        PostDriver.dialog().findViewById<View>(R.id.tv_message_confirm).performClick()
        StandIn.settle()
        assertEquals(listOf(1), server.collection("posts").map { it.get("id").asInt })
        assertTrue(detail.isFinishing)
        AppDriver.back()
        assertEquals(listOf("青城山后山的秋天"), PostDriver.cards(PostDriver.feed(home)))
    }

    /** J-POST-COPY-TEXT: more → 复制文字内容 puts the post's text on the clipboard. */
    @Test
    fun copyTextPutsThePostOnTheClipboard() {
        val detail = openPost("青城山后山的秋天")
        PostDriver.right(detail)
        PostDriver.choose("复制文字内容")
        assertEquals("青城山后山的秋天", PostDriver.clipboard())
        assertEquals("已复制", AppDriver.lastToast())
    }

    /**
     * J-POST-SHARE: more → 分享: a recent conversation gets the post card; WeChat cannot be reached
     * here (no client app), which the share listener reports.
     */
    @Test
    fun shareSendsThePostCardToAConversationAndReportsWhenWeChatFails() {
        server.seed("""{"conversations": [{"id": 1, "chat_type": 0, "user_ids": [1, 2], "from_user_id": 1, "to_user_id": 2, "touched": 1}]}""")
        val detail = openPost("青城山后山的秋天")
        PostDriver.right(detail)
        PostDriver.choose("分享")
        val conversations = PostDriver.dialog().findViewById<RecyclerView>(R.id.rv_share_dialog_conversation)
        assertEquals(View.VISIBLE, PostDriver.dialog().findViewById<View>(R.id.ll_share_dialog_conversation).visibility)
        PostDriver.rows(conversations)[0].performClick()
        StandIn.settle()
        val card = server.collection("messages").single()
        assertEquals(9, card.get("type").asInt)
        assertTrue(card.get("extra_info").asString.contains("\"id\":\"1\""))
        assertEquals("已分享", AppDriver.lastToast())
        PostDriver.right(detail)
        PostDriver.choose("分享")
        PostDriver.dialog().findViewById<View>(R.id.ll_share_dialog_wechat).performClick()
        StandIn.settle()
        assertEquals("分享失败", AppDriver.lastToast())
    }
}
