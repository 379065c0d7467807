/*
 * Tests the post detail screen reached from a feed card. It covers how the author, text, place,
 * counters and threaded comments are shown, and a post deleted after the feed loaded. It also
 * covers like and favorite toggles kept in step between the detail and the feed card, and the gate
 * that needs a login and then a complete profile. Each test checks the screen and also the
 * server's "posts", "post_likes" or "post_favorites" collection.
 */
package com.cybeto.caihonglvxing.post

import android.view.View
import com.cybeto.caihonglvxing.AppDriver
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.StandIn
import com.cybeto.caihonglvxing.ui.dialog.CompleteInfoReminderDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PostDetailTest {

    /**
     * A new server for each test, shut down by stop.
     */
    private val server = StandIn.start()

    @After
    fun stop() = server.shutdown()

    /** J-POST-DETAIL: a feed card opens the post: author, text, place, counts, comments with their replies. */
    @Test
    fun feedCardOpensThePostWithItsCommentsAndReplies() {
        // Comment 2 answers comment 1 and names 旅行小助手, the nickname of seed user 1.
        server.seed("""{"comments": [
            {"id": 1, "post_id": 1, "user_id": 1, "content": "好美，求路线", "reply_to_comment_id": 0, "father_comment_id": 0},
            {"id": 2, "post_id": 1, "user_id": 2, "content": "后山索道上去", "reply_to_comment_id": 1, "father_comment_id": 1,
             "reply_to_nickname": "旅行小助手"}]}""")
        val home = AppDriver.launchHome()
        // Viewing the post needs no login.
        val detail = PostDriver.open(home, PostDriver.feed(home), "青城山后山的秋天")
        assertEquals("山野旅人", PostDriver.text(detail, R.id.tv_post_detail_nickname))
        assertEquals("青城山后山的秋天", PostDriver.text(detail, R.id.tv_post_detail_content))
        assertEquals("成都市", PostDriver.text(detail, R.id.tv_post_detail_location))
        assertEquals("评论 (2)", PostDriver.text(detail, R.id.tv_post_detail_header_comment))
        assertEquals("2", PostDriver.text(detail, R.id.tv_post_detail_comment_count))
        // The reply comes right after its parent, with the "回复 nickname: " prefix.
        assertEquals(listOf("好美，求路线", "回复 旅行小助手: 后山索道上去"), PostDriver.comments(detail))
        // Post 1's view_count on the server must read 13 once the detail has opened.
        assertEquals(13, server.collection("posts").single { it.get("id").asInt == 1 }.get("view_count").asInt)
    }

    /** A post deleted meanwhile: the detail shows the deleted hint and the feed drops the card. */
    @Test
    fun aPostDeletedMeanwhileShowsTheDeletedHintAndLeavesTheFeed() {
        val home = AppDriver.launchHome()
        val feed = PostDriver.feed(home)
        // The author deletes the post from another client after the feed has loaded, so the card
        // is still on screen when tapped.
        PostDriver.callAs(server, 2, "post/delete", """{"id": 1}""")
        val detail = PostDriver.open(home, feed, "青城山后山的秋天")
        assertEquals(View.VISIBLE, PostDriver.view<View>(detail, R.id.tv_deleted_hint).visibility)
        // The bottom bar is hidden, so no like, favorite or comment action can be started.
        assertEquals(View.GONE, PostDriver.view<View>(detail, R.id.ll_bottom_bar).visibility)
        AppDriver.back()
        // After coming back, the feed holds no cards at all.
        assertEquals(emptyList<String>(), PostDriver.cards(feed))
    }

    /** J-POST-LIKE: like and unlike on the detail and on the feed card; counts follow everywhere. */
    @Test
    fun likeOnTheDetailShowsOnTheFeedAndTheFeedHeartUnlikes() {
        val home = AppDriver.launchHome()
        AppDriver.loginBySms(home, server, PostDriver.USER_1)
        val feed = PostDriver.feed(home)
        val detail = PostDriver.open(home, feed, "青城山后山的秋天")
        // With zero likes, the detail shows the label 点赞 instead of a number.
        assertEquals("点赞", PostDriver.text(detail, R.id.tv_post_detail_like_count))
        AppDriver.click(detail, R.id.ll_post_detail_like)
        assertEquals("1", PostDriver.text(detail, R.id.tv_post_detail_like_count))
        // Exactly one like row for post 1 by user 1.
        assertEquals(1, server.collection("post_likes").count { it.get("post_id").asInt == 1 && it.get("user_id").asInt == 1 })
        AppDriver.back()
        // The card is looked up again after back, so its rows are laid out and bound once more.
        val card = PostDriver.card(feed, "青城山后山的秋天")
        assertEquals("1", PostDriver.text(card, R.id.tv_dynamic_waterfall_like_count))
        card.findViewById<View>(R.id.ll_dynamic_waterfall_like).performClick()
        StandIn.settle()
        // At zero likes the card's count reads empty, unlike the detail's label; text also returns
        // "" if the view is missing.
        assertEquals("", PostDriver.text(PostDriver.card(feed, "青城山后山的秋天"), R.id.tv_dynamic_waterfall_like_count))
        // Unliking removes the row, so the whole collection is empty.
        assertEquals(0, server.collection("post_likes").size)
    }

    /** J-POST-FAVORITE: collect, then un-collect. */
    @Test
    fun favoriteTogglesTheCollectionCount() {
        val home = AppDriver.launchHome()
        AppDriver.loginBySms(home, server, PostDriver.USER_1)
        val detail = PostDriver.open(home, PostDriver.feed(home), "青城山后山的秋天")
        AppDriver.click(detail, R.id.ll_post_detail_favorite)
        assertEquals("1", PostDriver.text(detail, R.id.tv_post_detail_favorite_count))
        assertEquals(1, server.collection("post_favorites").count { it.get("user_id").asInt == 1 })
        AppDriver.click(detail, R.id.ll_post_detail_favorite)
        // At zero favorites, the label 收藏 returns.
        assertEquals("收藏", PostDriver.text(detail, R.id.tv_post_detail_favorite_count))
        assertEquals(0, server.collection("post_favorites").size)
    }

    /** Like / favorite / comment need a login, then a complete profile (J-ACC-GATE); nothing is stored before. */
    @Test
    fun actionsNeedALoginAndACompleteProfile() {
        val home = AppDriver.launchHome()
        var detail = PostDriver.open(home, PostDriver.feed(home), "青城山后山的秋天")
        AppDriver.click(detail, R.id.ll_post_detail_like)
        // Without a login, a tap starts the login screen; shortClassName is relative to the
        // package, hence the leading dot.
        assertEquals(".ui.activity.account.LoginActivity", PostDriver.started(detail))
        AppDriver.back()
        // This number logs in, but the reminder dialog asserted below shows that its profile is
        // incomplete.
        AppDriver.loginBySms(home, server, "13900000009")
        // The detail is opened again after the login.
        detail = PostDriver.open(home, PostDriver.feed(home), "青城山后山的秋天")
        AppDriver.click(detail, R.id.ll_post_detail_favorite)
        assertTrue(PostDriver.dialog() is CompleteInfoReminderDialog)
        // The gate stops the favorite before any request, so the server stores nothing and the
        // label stays unchanged.
        assertEquals(0, server.collection("post_favorites").size)
        assertEquals("收藏", PostDriver.text(detail, R.id.tv_post_detail_favorite_count))
    }
}
