/*
 * Tests logout and account deletion through the UI against a BackendServer started for each test.
 * Each test launches home, logs in by SMS with its own phone number and opens Settings from the
 * Mine tab. It then checks the local session in UserCacheManager and, for deletion, the user's
 * record on the server.
 */
package com.cybeto.caihonglvxing.account

import android.app.Activity
import android.widget.TextView
import com.cybeto.caihonglvxing.AppDriver
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.StandIn
import com.cybeto.caihonglvxing.manager.UserCacheManager
import com.cybeto.caihonglvxing.ui.activity.HomeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Logging out and deleting the account. */
@RunWith(RobolectricTestRunner::class)
class AccountExitTest {

    /**
     * JUnit builds a new instance for each test, so each test gets a fresh server, and
     * StandIn.start points the app's host properties at it.
     */
    private val server = StandIn.start()

    @After
    fun stop() = server.shutdown()

    /** J-ACC-LOGOUT: cancelling keeps the session; confirming ends it, and the Mine tab asks to log in. */
    @Test
    fun logoutAfterConfirmationEndsTheSession() {
        val home = AppDriver.launchHome()
        AppDriver.loginBySms(home, server, "13900000031")
        val settings = AccountSteps.openSettings(home)
        AppDriver.click(settings, R.id.sb_setting_exit_login)
        // Cancelling first shows that dismissing the dialog changes nothing: the user is still
        // logged in and Settings stays open.
        AccountSteps.tapInDialog(R.id.tv_message_cancel)
        assertTrue(UserCacheManager.userIsLogin)
        assertFalse(settings.isFinishing)
        AppDriver.click(settings, R.id.sb_setting_exit_login)
        assertTrue(AccountSteps.dialogTexts().contains("是否退出登录？"))
        AccountSteps.tapInDialog(R.id.tv_message_confirm)
        assertFalse(UserCacheManager.userIsLogin)
        assertEquals("", UserCacheManager.getUserToken())
        assertTrue(settings.isFinishing)
        // Settings is already finishing, so back() skips onBackPressed, destroys it and resumes
        // home, which then shows the login hint in the Mine header.
        AppDriver.back()
        assertEquals(home.getString(R.string.home_mine_login_hint), home.findViewById<TextView>(R.id.tv_home_mine_name).text.toString())
    }

    /** J-ACC-DEACTIVATE: after the confirmation the server deletes the account and the app starts over at home. */
    @Test
    fun deactivationDeletesTheAccountAndRestartsHome() {
        val home = AppDriver.launchHome()
        AppDriver.loginBySms(home, server, "13900000032")
        // The id is read from the cache while still logged in; it is needed afterwards to find the
        // server record.
        val id = UserCacheManager.getUserId().toInt()
        val settings = AccountSteps.openSettings(home)
        AppDriver.click(settings, R.id.sb_setting_delete_account)
        val deactivate: Activity = AppDriver.follow(settings)
        AppDriver.click(deactivate, R.id.btn_deactivate)
        assertTrue(AccountSteps.dialogTexts().contains("是否确认注销？"))
        AccountSteps.tapInDialog(R.id.tv_message_confirm)
        assertEquals("注销成功", AppDriver.lastToast())
        // The record is flagged is_deleted rather than removed; single() fails if no record, or
        // more than one, has this id.
        assertTrue(server.collection("users").single { it.get("id").asInt == id }.get("is_deleted").asBoolean)
        assertFalse(UserCacheManager.userIsLogin)
        assertTrue(deactivate.isFinishing)
        // The started HomeActivity intent is read rather than followed, so the driver's back stack
        // is left as it was.
        assertEquals(HomeActivity::class.java.name, shadowOf(deactivate).nextStartedActivity.component!!.className)
    }
}
