/*
 * Robolectric tests of the block list, the fans/following/mutual lists, visitors and visit
 * history, each run against a StandIn backend that the test seeds with JSON collections. Each test
 * logs in as user 1 through UserDriver, opens a screen from the Mine tab, then checks both the
 * shown texts and what the server holds. User 2, 山野旅人, is the other party in every seed.
 */
package com.cybeto.caihonglvxing.user

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.AppDriver
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.StandIn
import com.cybeto.caihonglvxing.user.UserDriver.text
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RelationsTest {

    /**
     * JUnit builds a new instance for each test, so every test gets its own freshly started
     * server, and stop() shuts it down after the test.
     */
    private val server = StandIn.start()

    @After
    fun stop() = server.shutdown()

    /**
     * Counts only non-blank texts that are actually on the screen, so rows on hidden pages or
     * scrolled away are not matched.
     */
    private fun shownTexts(activity: Activity) = UserDriver.texts(activity.window.decorView)

    /** J-USER-BLOCKLIST: the block list shows whom I blocked; its button lifts the block. */
    @Test
    fun blockListShowsBlockedUsersAndUnblocks() {
        // User 1 (me) has blocked user 2.
        server.seed("""{"blocks":[{"user_id":1,"target_id":2}]}""")
        val home = UserDriver.loggedInHome(server)
        val blockList: Activity = UserDriver.fromMine(home, R.id.ll_blacklist)
        assertEquals("MyBlockActivity", blockList.javaClass.simpleName)
        assertTrue(shownTexts(blockList).contains("山野旅人"))
        AppDriver.click(blockList, R.id.btn_unblock)
        assertEquals("已解除拉黑", AppDriver.lastToast())
        // Unblocking has to delete the record on the server and also empty the shown list.
        assertEquals(0, server.collection("blocks").size)
        assertEquals(0, blockList.findViewById<RecyclerView>(R.id.rv_list).adapter!!.itemCount)
    }

    /** J-USER-RELATIONS: fans, following and mutual lists from the Mine header; follow back from a row. */
    @Test
    fun relationListsAndFollowBack() {
        server.seed("""{"follows":[{"user_id":2,"target_id":1}]}""")
        val home = UserDriver.loggedInHome(server)
        val relations: Activity = UserDriver.fromMine(home, R.id.ll_home_mine_fans)
        assertEquals("UserRelationActivity", relations.javaClass.simpleName)
        assertEquals("山野旅人", text(relations, R.id.tv_user_relation_nickname))
        assertEquals("关注", text(relations, R.id.btn_user_relation_action))
        AppDriver.click(relations, R.id.btn_user_relation_action)
        // A set of (user_id, target_id) pairs, so the order of the records does not matter: (2,1)
        // is the seed and (1,2) is my follow-back.
        assertEquals(setOf(2 to 1, 1 to 2), server.collection("follows").map { it.get("user_id").asInt to it.get("target_id").asInt }.toSet())
        assertEquals("已互关", text(relations, R.id.btn_user_relation_action))
        // After the follow-back the relation is mutual, so the same user shows on both the mutual
        // and the following tabs.
        AppDriver.click(relations, R.id.btn_mutual)
        assertEquals("山野旅人", text(relations, R.id.tv_user_relation_nickname))
        AppDriver.click(relations, R.id.btn_following)
        assertEquals("山野旅人", text(relations, R.id.tv_user_relation_nickname))
        UserDriver.tapText(relations, "山野旅人")
        assertEquals("OtherProfileActivity", AppDriver.follow<Activity>(relations).javaClass.simpleName)
    }

    /** J-USER-VISITORS: my visitors with the badge count; the visits are marked read (the badge goes); a row opens the visitor. */
    @Test
    fun visitorsAreListedAndMarkedRead() {
        // One unread visit by user 2 to my profile, which the badge shows as "+1".
        server.seed("""{"visits":[{"user_id":2,"target_id":1,"read":false}]}""")
        val home = UserDriver.loggedInHome(server)
        AppDriver.tab(home, 3)
        assertEquals("+1", text(home, R.id.tv_visitor_badge))
        val visitors: Activity = UserDriver.fromMine(home, R.id.ll_visitor)
        assertEquals("VisitRecordActivity", visitors.javaClass.simpleName)
        assertTrue(shownTexts(visitors).contains("山野旅人"))
        // Opening the visitor list must mark the visit read on the server.
        assertEquals(true, server.collection("visits").single().get("read").asBoolean)
        UserDriver.tapText(visitors, "山野旅人")
        val profile: Activity = AppDriver.follow(visitors)
        assertEquals("山野旅人", text(profile, R.id.tv_other_name))
        // The first back leaves the profile and the second leaves the visitor list; the Mine tab's
        // badge must then be hidden.
        AppDriver.back()
        AppDriver.back()
        assertEquals(View.GONE, home.findViewById<View>(R.id.tv_visitor_badge).visibility)
    }

    /** J-USER-VISIT-HISTORY: profiles I opened are listed; a row opens that profile again. */
    @Test
    fun visitHistoryListsProfilesIVisited() {
        // Nothing is seeded: opening user 2's profile from the feed's first post is what creates
        // the history entry.
        val home = UserDriver.loggedInHome(server)
        UserDriver.profileFromFeed(home)
        AppDriver.back()
        val history: Activity = UserDriver.fromMine(home, R.id.ll_view_history)
        assertEquals("VisitHistoryActivity", history.javaClass.simpleName)
        assertTrue(shownTexts(history).contains("山野旅人"))
        UserDriver.tapText(history, "山野旅人")
        val profile: Activity = AppDriver.follow(history)
        assertEquals("山野旅人", text(profile, R.id.tv_other_name))
    }
}
