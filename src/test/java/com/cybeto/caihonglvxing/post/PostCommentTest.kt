/*
 * Tests the post detail's comment popup: an empty comment is refused, a text comment is sent, a
 * picture is attached, replies are made, and the more menu copies or deletes a comment. Each test
 * opens the seed post as logged-in user 1 and sends through send. It then checks the server's
 * "comments" collection and also the list and counters on the detail screen. The picture test must
 * call PhoneMedia.install and photo before the picker opens, so that the media store lists the
 * photo.
 */
package com.cybeto.caihonglvxing.post

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.AppDriver
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.StandIn
import com.cybeto.caihonglvxing.ui.activity.post.PostDetailActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PostCommentTest {

    private val server = StandIn.start()

    @After
    fun stop() = server.shutdown()

    /** Seed user 1 logged in, the seed post opened from the feed. */
    private fun openPost(): PostDetailActivity {
        val home = AppDriver.launchHome()
        AppDriver.loginBySms(home, server, PostDriver.USER_1)
        return PostDriver.open(home, PostDriver.feed(home), "青城山后山的秋天")
    }

    /** Types into the comment popup showing and taps 发送. */
    private fun send(text: String) {
        // PostDriver.dialog throws unless a dialog is showing, so the popup must already be open.
        val popup = PostDriver.dialog()
        popup.findViewById<EditText>(R.id.et_comment).setText(text)
        popup.findViewById<View>(R.id.btn_send).performClick()
        // Settling lets the request and the UI update finish before the caller asserts.
        StandIn.settle()
    }

    /**
     * Reads the collection fresh on each call, so it reflects the latest sends and deletes.
     */
    private fun comments() = server.collection("comments")

    /** J-POST-COMMENT: an empty comment is refused; a text comment is stored, listed and counted. */
    @Test
    fun commentIsListedAndCountedAndAnEmptyOneIsRefused() {
        val detail = openPost()
        AppDriver.click(detail, R.id.ll_post_detail_comment)
        assertEquals("说点什么...", PostDriver.dialog().findViewById<EditText>(R.id.et_comment).hint.toString())
        // Text made only of spaces counts as empty, so nothing reaches the server.
        send("   ")
        assertEquals("请输入评论内容或选择图片", AppDriver.lastToast())
        assertEquals(0, comments().size)
        AppDriver.click(detail, R.id.ll_post_detail_comment)
        send("秋天的颜色真好")
        val saved = comments().single()
        assertEquals("秋天的颜色真好", saved.get("content").asString)
        // Zero marks a top-level comment; in the seeds, replies carry their parent's id here.
        assertEquals(0, saved.get("father_comment_id").asInt)
        assertEquals(listOf("秋天的颜色真好"), PostDriver.comments(detail))
        assertEquals("1", PostDriver.text(detail, R.id.tv_post_detail_comment_count))
        assertEquals("评论 (1)", PostDriver.text(detail, R.id.tv_post_detail_header_comment))
    }

    /** J-POST-COMMENT with a picture: picked in the gallery, uploaded, sent with the comment. */
    @Test
    fun commentWithAPictureUploadsItFirst() {
        PhoneMedia.install()
        PhoneMedia.photo("leaves")
        val detail = openPost()
        AppDriver.click(detail, R.id.ll_post_detail_comment)
        val tiles = PostDriver.dialog().findViewById<RecyclerView>(R.id.rv_comment_images)
        // The first tile of the popup's image grid opens the gallery picker; PhoneMedia.pick then
        // taps one tile and hands the result back to detail.
        PostDriver.rows(tiles)[0].performClick()
        PhoneMedia.pick(detail, 1)
        // With one picture chosen, the grid holds two items.
        assertEquals(2, tiles.adapter!!.itemCount)
        send("落叶")
        // The upload makes several hops between threads, so this polls: up to 100 rounds of
        // settle(4).
        PostDriver.waitFor("the comment") { comments().isNotEmpty() }
        val urls = comments().single().getAsJsonArray("image_url_arr").map { it.asString }
        assertEquals(1, urls.size)
        // PostDriver.uploaded returns bytes only for a URL containing "/post/" that the server
        // stored, so a non-null result proves the upload; urls[0] is the failure message.
        assertNotNull(urls[0], PostDriver.uploaded(server, urls[0]))
        PostDriver.waitFor("the comment row") { PostDriver.comments(detail) == listOf("落叶") }
        val row = PostDriver.comment(detail, "落叶")
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.ll_comment_images).visibility)
    }

    /** J-POST-COMMENT-REPLY: tapping a comment replies to its author; the reply shows under it. */
    @Test
    fun replyToACommentShowsUnderIt() {
        // Two top-level comments on post 1, both by user 2, whose nickname appears in the reply
        // hint.
        server.seed("""{"comments": [{"id": 5, "post_id": 1, "user_id": 2, "content": "欢迎来玩", "reply_to_comment_id": 0, "father_comment_id": 0},
            {"id": 6, "post_id": 1, "user_id": 2, "content": "第二条", "reply_to_comment_id": 0, "father_comment_id": 0}]}""")
        val detail = openPost()
        // Tapping a comment's row, not its more icon, opens the popup in reply mode.
        PostDriver.comment(detail, "欢迎来玩").performClick()
        StandIn.settle()
        assertEquals("回复 山野旅人:", PostDriver.dialog().findViewById<EditText>(R.id.et_comment).hint.toString())
        send("一定去")
        val reply = comments().single { it.get("content").asString == "一定去" }
        assertEquals(5, reply.get("reply_to_comment_id").asInt)
        // A reply to top-level comment 5 has 5 both as its target and as its parent.
        assertEquals(5, reply.get("father_comment_id").asInt)
        assertEquals("山野旅人", reply.get("reply_to_nickname").asString)
        // The reply is listed directly under its parent, before comment 6, with the "回复 nickname:
        // " prefix.
        assertEquals(listOf("欢迎来玩", "回复 山野旅人: 一定去", "第二条"), PostDriver.comments(detail))
    }

    /**
     * J-POST-COMMENT-COPY, J-POST-COMMENT-DELETE: a comment's more menu copies it; my own comment offers
     * 删除 (another's offers 举报), which removes it.
     */
    @Test
    fun commentMenuCopiesAndDeletesMyOwnComment() {
        // Comment 5 belongs to another user and comment 6 to logged-in user 1, so each gets a
        // different menu.
        server.seed("""{"comments": [{"id": 5, "post_id": 1, "user_id": 2, "content": "欢迎来玩", "reply_to_comment_id": 0, "father_comment_id": 0},
            {"id": 6, "post_id": 1, "user_id": 1, "content": "我的评论", "reply_to_comment_id": 0, "father_comment_id": 0}]}""")
        val detail = openPost()
        PostDriver.comment(detail, "欢迎来玩").findViewById<View>(R.id.iv_comment_more).performClick()
        assertEquals(listOf("复制", "举报"), PostDriver.menu())
        PostDriver.choose("复制")
        assertEquals("欢迎来玩", PostDriver.clipboard())
        assertEquals("已复制", AppDriver.lastToast())
        PostDriver.comment(detail, "我的评论").findViewById<View>(R.id.iv_comment_more).performClick()
        assertEquals(listOf("复制", "删除"), PostDriver.menu())
        PostDriver.choose("删除")
        // Only comment 5 is left on the server.
        assertEquals(listOf(5), comments().map { it.get("id").asInt })
        assertEquals(listOf("欢迎来玩"), PostDriver.comments(detail))
        assertEquals("1", PostDriver.text(detail, R.id.tv_post_detail_comment_count))
    }
}
