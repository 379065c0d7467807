/*
 * Checks the path from the mine tab through the login screen's agreement link to the browser
 * screen: the WebView must have loaded the URL held in the agreement string resource, and Back
 * must finish the browser and leave the login screen on top.
 */
package com.cybeto.caihonglvxing.common

import android.app.Activity
import android.webkit.WebView
import com.cybeto.caihonglvxing.AppDriver
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.StandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrowserTest {

    private val server = StandIn.start()

    @After
    fun stop() = server.shutdown()

    /** J-COM-BROWSER: the login screen's user-agreement link opens the page in the browser screen; Back closes it. */
    @Test
    fun agreementLinkOpensThePageInTheBrowser() {
        val home = AppDriver.launchHome()
        AppDriver.tab(home, 3)
        // No login has happened, so tapping the mine header opens the login screen.
        AppDriver.click(home, R.id.ll_home_mine_header)
        val login: Activity = AppDriver.follow(home)
        AppDriver.click(login, R.id.tv_xy_pt)
        val browser: Activity = AppDriver.follow(login)
        assertEquals("BrowserActivity", browser.javaClass.simpleName)
        val web = browser.findViewById<WebView>(R.id.wv_browser_view)
        // The expected URL is read from the string resource, so changing the link needs no change
        // here.
        assertEquals(login.getString(R.string.privacy_agreement_user_agreement_link), shadowOf(web).lastLoadedUrl)
        browser.onBackPressed()
        assertTrue(browser.isFinishing)
        // AppDriver.back returns the activity now on top, which must be the login screen.
        assertEquals(login, AppDriver.back())
    }
}
