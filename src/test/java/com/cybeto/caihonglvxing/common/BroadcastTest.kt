/*
 * Checks that a logged-out following feed reacts to a later login without being rebuilt. The test
 * seeds a follow, opens the second page of the post tab, sees the logged-out layout, logs in by
 * SMS through AppDriver, then checks the same page's views: the logged-out layout is gone and the
 * first list item shows the expected post text.
 */
package com.cybeto.caihonglvxing.common

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.AppDriver
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.StandIn
import com.cybeto.caihonglvxing.ui.fragment.home.HomePostFragment
import com.cybeto.caihonglvxing.ui.widget.CustomTabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BroadcastTest {

    private val server = StandIn.start()

    @After
    fun stop() = server.shutdown()

    /**
     * J-SYS-BROADCAST: the following feed waits logged out; the UserLoginSuccessNotification that
     * the login screen sends makes it show the followed users' posts.
     */
    @Test
    fun loginBroadcastMakesTheFollowingFeedLoad() {
        // User 1 follows user 2; the post text asserted at the end is not seeded here.
        server.seed("""{"follows":[{"user_id":1,"target_id":2}]}""")
        val home = AppDriver.launchHome()
        AppDriver.tab(home, 0)
        val host = home.supportFragmentManager.fragments.filterIsInstance<HomePostFragment>().single()
        // Clicking child 1 of the tab layout selects the page whose fragment tag ends in 1.
        host.requireView().findViewById<CustomTabLayout>(R.id.tl_home_post).getChildAt(1).performClick()
        StandIn.settle()
        // The !! fails if selecting the tab did not create the page fragment; the page's view is
        // held and reused after login.
        val following = host.childFragmentManager.findFragmentByTag("home_post_page_1")!!.requireView()
        assertEquals(View.VISIBLE, following.findViewById<View>(R.id.layout_follow_unlogin).visibility)

        // The view fetched before login is checked again, so the test shows the existing page
        // updates in place.
        AppDriver.loginBySms(home, server, "13800000001")
        assertEquals(View.GONE, following.findViewById<View>(R.id.layout_follow_unlogin).visibility)
        // Laying the list out makes it create child views, so child 0 is the first post.
        val list = following.findViewById<RecyclerView>(R.id.rv_home_dynamic_list).also { CommonDriver.layout(it) }
        assertEquals("青城山后山的秋天", list.getChildAt(0).findViewById<TextView>(R.id.tv_dynamic_waterfall_content).text.toString())
    }
}
