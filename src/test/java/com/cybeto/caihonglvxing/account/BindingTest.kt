/*
 * Tests phone binding and QQ / WeChat binding from Settings. Each test logs in with its own phone
 * number and then edits that user's server record with patch to set up the starting state. Helpers
 * read the users collection by phone or id. They also read SettingBar end texts, either from
 * Settings or from rows of the third-party list. Row 0 is the QQ row and row 1 the WeChat row, as
 * the asserted toasts show.
 */
package com.cybeto.caihonglvxing.account

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.AppDriver
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.StandIn
import com.cybeto.caihonglvxing.manager.UserCacheManager
import com.cybeto.caihonglvxing.ui.activity.SettingActivity
import com.hjq.custom.widget.layout.SettingBar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Binding a phone and QQ / WeChat accounts from the settings. */
@RunWith(RobolectricTestRunner::class)
class BindingTest {

    /**
     * A new test instance, and so a fresh server, for each test; shut down in stop().
     */
    private val server = StandIn.start()

    @After
    fun stop() = server.shutdown()

    /**
     * single() needs exactly one user with this phone; the id is kept to look the record up again
     * later.
     */
    private fun login(phone: String): Pair<com.cybeto.caihonglvxing.ui.activity.HomeActivity, Int> {
        val home = AppDriver.launchHome()
        AppDriver.loginBySms(home, server, phone)
        return home to server.collection("users").single { it.get("phone").asString == phone }.get("id").asInt
    }

    /**
     * Queried again on each call, so it reflects changes the app has made since.
     */
    private fun user(id: Int) = server.collection("users").single { it.get("id").asInt == id }

    private fun endText(activity: Activity, id: Int) = activity.findViewById<SettingBar>(id).endText.toString()

    private fun rows(screen: Activity) = screen.findViewById<RecyclerView>(R.id.rv_third_party_list)

    /**
     * getChildAt uses the index among attached children, which matches the adapter position only
     * while the list is unscrolled.
     */
    private fun rowEndText(screen: Activity, position: Int) =
        rows(screen).getChildAt(position).findViewById<SettingBar>(R.id.sb_third_party_item).endText.toString()

    private fun tapRow(screen: Activity, position: Int) {
        rows(screen).getChildAt(position).performClick()
        StandIn.settle()
    }

    /** J-ACC-BIND-PHONE: an account without a phone binds one by SMS code; settings then show it masked. */
    @Test
    fun phoneIsBoundWithAnSmsCode() {
        val (home, id) = login("13900000021")
        // The account has no phone any more (as an account made by QQ sign-in has none).
        server.patch("users", id, """{"phone": ""}""")
        // Settings is opened after the patch, so it loads the account with a blank phone and shows
        // it as still to be bound.
        val settings = AccountSteps.openSettings(home)
        assertEquals("待绑定", endText(settings, R.id.sb_setting_phone))
        AppDriver.click(settings, R.id.sb_setting_phone)
        val bind: Activity = AppDriver.follow(settings)
        AppDriver.type(bind, R.id.et_bind_phone_phone, "13900000022")
        AppDriver.click(bind, R.id.cv_bind_phone_countdown)
        assertEquals(bind.getString(R.string.common_code_send_hint), AppDriver.lastToast())
        // Reads the code that the server issued for the new number.
        AppDriver.type(bind, R.id.et_bind_phone_code, server.lastSmsCode("13900000022")!!)
        AppDriver.click(bind, R.id.btn_bind_phone_commit)
        assertTrue(AccountSteps.dialogTexts().contains(bind.getString(R.string.phone_reset_commit_succeed)))
        // Advances the main looper 2100 ms so that the delayed close after the success dialog runs
        // before isFinishing is checked.
        AccountSteps.waitFor(2100)
        assertTrue(bind.isFinishing)
        assertEquals("13900000022", user(id).get("phone").asString)
        val back = AppDriver.back() as SettingActivity
        // The masked form keeps the first 3 and last 4 digits: 13900000022 becomes 139****0022.
        assertEquals("139****0022", endText(back, R.id.sb_setting_phone))
    }

    /** A code of the wrong length is refused on the screen; a wrong code is refused by the server. */
    @Test
    fun wrongCodesDoNotBindThePhone() {
        val (home, id) = login("13900000023")
        // A marker value that the final assertion can check is still unchanged.
        server.patch("users", id, """{"phone": "--"}""")
        val settings = AccountSteps.openSettings(home)
        AppDriver.click(settings, R.id.sb_setting_phone)
        val bind: Activity = AppDriver.follow(settings)
        AppDriver.type(bind, R.id.et_bind_phone_phone, "13900000024")
        AppDriver.click(bind, R.id.cv_bind_phone_countdown)
        // Three digits fail the screen's own length check, so the toast is the app's hint rather
        // than a server message.
        AppDriver.type(bind, R.id.et_bind_phone_code, "123")
        AppDriver.click(bind, R.id.btn_bind_phone_commit)
        assertEquals(bind.getString(R.string.common_code_error_hint), AppDriver.lastToast())
        val code = server.lastSmsCode("13900000024")!!
        // Picks whichever of two six-digit values differs from the issued code, so the submitted
        // code is always wrong.
        AppDriver.type(bind, R.id.et_bind_phone_code, if (code == "111111") "222222" else "111111")
        AppDriver.click(bind, R.id.btn_bind_phone_commit)
        // The server's rejection: the screen stays open and the stored phone is still the marker.
        assertEquals("验证码错误", AppDriver.lastToast())
        assertFalse(bind.isFinishing)
        assertEquals("--", user(id).get("phone").asString)
    }

    /** J-ACC-BIND-3RD: binding asks the QQ / WeChat app, which is not installed here, so nothing is bound. */
    @Test
    fun bindingNeedsThePlatformApp() {
        val (home, id) = login("13900000025")
        val settings = AccountSteps.openSettings(home)
        AppDriver.click(settings, R.id.sb_setting_third_party_login)
        val screen: Activity = AppDriver.follow(settings)
        // A fresh account starts with the QQ row unbound.
        assertEquals("未绑定", rowEndText(screen, 0))
        tapRow(screen, 0)
        assertEquals("QQ未安装", AppDriver.lastToast())
        tapRow(screen, 1)
        assertEquals("微信未安装", AppDriver.lastToast())
        // Both ids stay JSON null on the server after the failed attempts.
        assertTrue(user(id).get("qq_open_id").isJsonNull)
        assertTrue(user(id).get("wx_union_id").isJsonNull)
    }

    /** J-ACC-UNBIND-3RD: a bound QQ account is unbound after the confirmation. */
    @Test
    fun boundQqIsUnboundAfterConfirmation() {
        val (home, id) = login("13900000026")
        // Setting the QQ open id directly makes row 0 show as bound.
        server.patch("users", id, """{"qq_open_id": "qq-26"}""")
        val settings = AccountSteps.openSettings(home)
        AppDriver.click(settings, R.id.sb_setting_third_party_login)
        val screen: Activity = AppDriver.follow(settings)
        assertEquals("已绑定", rowEndText(screen, 0))
        tapRow(screen, 0)
        assertTrue(AccountSteps.dialogTexts().contains("确认解绑QQ吗？"))
        AccountSteps.tapInDialog(R.id.tv_message_confirm)
        assertEquals("已解绑", AppDriver.lastToast())
        // The row's text updates in place, without the screen being reopened.
        assertEquals("未绑定", rowEndText(screen, 0))
        assertTrue(user(id).get("qq_open_id").isJsonNull)
    }

    /** Without a bound phone a third-party account may not be unbound (it would be the only way in). */
    @Test
    fun unbindingNeedsABoundPhone() {
        val (home, id) = login("13900000027")
        // A blank phone together with a WeChat id: the app refuses the unbind with a toast instead
        // of asking for confirmation.
        server.patch("users", id, """{"phone": "", "wx_union_id": "wx-27"}""")
        val settings = AccountSteps.openSettings(home)
        AppDriver.click(settings, R.id.sb_setting_third_party_login)
        val screen: Activity = AppDriver.follow(settings)
        assertEquals("已绑定", rowEndText(screen, 1))
        tapRow(screen, 1)
        assertEquals("请先绑定手机号", AppDriver.lastToast())
        // dialog() returns only a dialog that is showing, so null means that no confirmation is
        // open.
        assertNull(AccountSteps.dialog())
        assertEquals("wx-27", user(id).get("wx_union_id").asString)
    }
}
