package com.cybeto.caihonglvxing.user

import android.view.View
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MineTest {

    private val server = StandIn.start()

    @After
    fun stop() = server.shutdown()

    /** J-USER-MINE: the Mine tab shows my name, counts, points, credit and the visitors badge. */
    @Test
    fun mineTabShowsMyDataCountsAndVisitorBadge() {
        server.seed("""{"follows":[{"user_id":2,"target_id":1},{"user_id":1,"target_id":2}],
            "visits":[{"user_id":2,"target_id":1}]}""")
        val home = UserDriver.loggedInHome(server)
        AppDriver.tab(home, 3)
        assertEquals("旅行小助手", text(home, R.id.tv_home_mine_name))
        assertEquals("官方账号", text(home, R.id.tv_home_mine_intro))
        assertEquals("1", text(home, R.id.tv_home_mine_following_count))
        assertEquals("1", text(home, R.id.tv_home_mine_fans_count))
        assertEquals("1", text(home, R.id.tv_home_mine_mutual_count))
        assertEquals("320", text(home, R.id.tv_home_mine_points))
        assertEquals("100", text(home, R.id.tv_home_mine_credit))
        assertEquals("+1", text(home, R.id.tv_visitor_badge))
        // profile complete and phone bound: neither reminder card shows
        assertEquals(View.GONE, home.findViewById<View>(R.id.card_complete_info).visibility)
        assertEquals(View.GONE, home.findViewById<View>(R.id.card_bind_phone).visibility)
    }

    /** A guest sees no counts, no badge and no cards; an entry of his own data asks for login. */
    @Test
    fun guestSeesNoDataAndIsSentToLogin() {
        val home = AppDriver.launchHome()
        AppDriver.tab(home, 3)
        assertEquals("-", text(home, R.id.tv_home_mine_points))
        assertEquals(View.GONE, home.findViewById<View>(R.id.tv_visitor_badge).visibility)
        assertEquals(View.GONE, home.findViewById<View>(R.id.card_complete_info).visibility)
        home.findViewById<View>(R.id.ll_my_post).performClick()
        assertEquals("LoginActivity", AppDriver.follow<android.app.Activity>(home).javaClass.simpleName)
    }

    /** A new user (no birthday, height ...) sees the complete-info card, which opens the personal data. */
    @Test
    fun incompleteProfileShowsTheCompleteInfoCard() {
        val home = UserDriver.loggedInHome(server, "13900000021")
        AppDriver.tab(home, 3)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.card_complete_info).visibility)
        val screen = UserDriver.fromMine<android.app.Activity>(home, R.id.card_complete_info)
        assertEquals("PersonalDataActivity", screen.javaClass.simpleName)
    }

    /** J-USER-SHARE-APP: the share row opens the share dialog; WeChat is not installed here, the dialog closes with 分享失败. */
    @Test
    fun shareRowOpensTheShareDialog() {
        val home = UserDriver.loggedInHome(server)
        AppDriver.tab(home, 3)
        home.findViewById<View>(R.id.ll_share).performClick()
        StandIn.settle()
        assertTrue(UserDriver.dialogTexts().toString(), UserDriver.dialogTexts().containsAll(listOf("微信", "QQ")))
        UserDriver.tapInDialog("微信")
        assertEquals(false, ShadowDialog.getLatestDialog().isShowing)
        assertEquals("分享失败", AppDriver.lastToast())
    }
}
