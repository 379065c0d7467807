package com.cybeto.caihonglvxing.account

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.AppDriver
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.StandIn
import com.cybeto.caihonglvxing.ui.activity.HomeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J-ACC-GATE: social actions first ask for a bound phone, then for the profile basics. */
@RunWith(RobolectricTestRunner::class)
class ProfileGateTest {

    private val server = StandIn.start()

    @After
    fun stop() = server.shutdown()

    private fun openFirstPost(home: HomeActivity): Activity {
        AppDriver.tab(home, 0)
        home.findViewById<RecyclerView>(R.id.rv_home_dynamic_list).getChildAt(0).performClick()
        return AppDriver.follow(home)
    }

    private fun likes(): Int = server.collection("post_likes").size

    /** A new account has no birthday, height, weight or home town: liking a post asks to fill them in first. */
    @Test
    fun incompleteProfileIsAskedToBeCompletedBeforeALike() {
        val home = AppDriver.launchHome()
        AppDriver.loginBySms(home, server, "13900000051")
        val post = openFirstPost(home)
        AppDriver.click(post, R.id.ll_post_detail_like)
        AccountSteps.tapInDialog(R.id.btn_go_fill)
        assertEquals("PersonalDataActivity", AppDriver.follow<Activity>(post).javaClass.simpleName)
        assertEquals(0, likes())
    }

    /** Without a bound phone the phone comes first; a complete account passes the gate and the like is stored. */
    @Test
    fun phoneComesFirstAndACompleteAccountPasses() {
        val home = AppDriver.launchHome()
        AppDriver.loginBySms(home, server, "13800000002")
        server.patch("users", 2, """{"phone": ""}""")
        AccountSteps.openSettings(home)
        AppDriver.back()
        val post = openFirstPost(home)
        AppDriver.click(post, R.id.ll_post_detail_like)
        AccountSteps.tapInDialog(R.id.btn_go_fill)
        assertEquals("BindPhoneActivity", AppDriver.follow<Activity>(post).javaClass.simpleName)
        AppDriver.back()
        AppDriver.back()

        server.patch("users", 2, """{"phone": "13800000002"}""")
        AccountSteps.openSettings(home)
        AppDriver.back()
        val again = openFirstPost(home)
        AppDriver.click(again, R.id.ll_post_detail_like)
        assertEquals(1, likes())
    }
}
