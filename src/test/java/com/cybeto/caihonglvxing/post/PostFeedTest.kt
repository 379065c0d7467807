package com.cybeto.caihonglvxing.post

import android.view.View
import com.cybeto.caihonglvxing.AppDriver
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.StandIn
import com.cybeto.caihonglvxing.ui.activity.HomeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PostFeedTest {

    private val server = StandIn.start()

    @After
    fun stop() = server.shutdown()

    /** J-POST-FEED: the 推荐 feed shows every post, newest first, to a guest too. */
    @Test
    fun feedShowsPostsNewestFirst() {
        server.seed("""{"posts": [{"id": 2, "user_id": 1, "content": "洱海边的日落", "type": 1, "tags": [1]}]}""")
        val home = AppDriver.launchHome()
        val feed = PostDriver.feed(home)
        assertEquals(listOf("洱海边的日落", "青城山后山的秋天"), PostDriver.cards(feed))
        assertEquals("旅行小助手", PostDriver.text(PostDriver.card(feed, "洱海边的日落"), R.id.tv_dynamic_waterfall_nickname))
    }

    /**
     * J-POST-FEED-FOLLOWING: logged out, the 关注 feed shows its placeholder, which opens the login;
     * after the login it shows the posts of the people followed only.
     */
    @Test
    fun followingFeedAsksGuestsToLogInThenShowsFollowedPeoplesPosts() {
        server.seed("""{"follows": [{"user_id": 1, "target_id": 2}],
            "posts": [{"id": 2, "user_id": 1, "content": "我自己的动态", "type": 1}]}""")
        val home = AppDriver.launchHome()
        val feed = PostDriver.feed(home, 1)
        val placeholder = feed.requireView().findViewById<View>(R.id.layout_follow_unlogin)
        assertEquals(View.VISIBLE, placeholder.visibility)
        placeholder.performClick()
        PostDriver.login(home, server) as HomeActivity
        assertEquals(View.GONE, placeholder.visibility)
        assertEquals(listOf("青城山后山的秋天"), PostDriver.cards(feed))
    }
}
