package com.cybeto.caihonglvxing.account

import android.app.Activity
import android.view.View
import android.webkit.WebView
import com.cybeto.caihonglvxing.AppDriver
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.StandIn
import com.cybeto.caihonglvxing.manager.UserCacheManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The other ways out of the login screen: QQ, WeChat, the agreement links, the help page. */
@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {

    private val server = StandIn.start()

    @After
    fun stop() = server.shutdown()

    private fun openLogin(): Activity {
        val home = AppDriver.launchHome()
        AppDriver.tab(home, 3)
        home.findViewById<View>(R.id.ll_home_mine_header).performClick()
        return AppDriver.follow(home)
    }

    /** J-ACC-LOGIN-QQ: the QQ sign-in service is not available here, so it reports failure and no one is logged in. */
    @Test
    fun qqLoginShowsTheSignInServiceError() {
        val login = openLogin()
        val users = server.collection("users").size
        AppDriver.click(login, R.id.layout_qq)
        assertEquals("第三方登录出错：第三方登录服务不可用", AppDriver.lastToast())
        assertFalse(UserCacheManager.userIsLogin)
        assertEquals(users, server.collection("users").size)
        assertFalse(login.isFinishing)
    }

    /** J-ACC-LOGIN-WECHAT: likewise for WeChat; an unticked agreement stops it before the service is asked. */
    @Test
    fun weChatLoginNeedsTheAgreementAndShowsTheSignInServiceError() {
        val login = openLogin()
        AppDriver.click(login, R.id.tv_xy_check)
        AppDriver.click(login, R.id.layout_wechat)
        assertEquals("请先同意协议", AppDriver.lastToast())
        AppDriver.click(login, R.id.tv_xy_check)
        AppDriver.click(login, R.id.layout_wechat)
        assertEquals("第三方登录出错：第三方登录服务不可用", AppDriver.lastToast())
        assertFalse(UserCacheManager.userIsLogin)
    }

    /** J-ACC-AGREEMENT: both links open the browser screen on their pages. */
    @Test
    fun agreementLinksOpenTheirPages() {
        val login = openLogin()
        AppDriver.click(login, R.id.tv_xy_pt)
        val agreement: Activity = AppDriver.follow(login)
        assertEquals("BrowserActivity", agreement.javaClass.simpleName)
        assertEquals(login.getString(R.string.privacy_agreement_user_agreement_link),
            shadowOf(agreement.findViewById<WebView>(R.id.wv_browser_view)).lastLoadedUrl)
        val back = AppDriver.back()
        AppDriver.click(back, R.id.tv_xy_ys)
        val policy: Activity = AppDriver.follow(back)
        assertEquals(login.getString(R.string.privacy_agreement_privacy_policy_link),
            shadowOf(policy.findViewById<WebView>(R.id.wv_browser_view)).lastLoadedUrl)
    }

    /** J-ACC-LOGIN-HELP: "forgot" opens the help page. */
    @Test
    fun forgetOpensTheHelpPage() {
        val login = openLogin()
        AppDriver.click(login, R.id.tv_login_forget)
        val help: Activity = AppDriver.follow(login)
        assertEquals("LoginHelpActivity", help.javaClass.simpleName)
        assertTrue(AccountSteps.texts(help).contains("登录帮助"))
    }
}
