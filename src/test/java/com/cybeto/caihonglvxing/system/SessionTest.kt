/*
 * Checks how the app reacts when the server stops accepting a logged-in user, and that a stored
 * session survives a restart. Each test gets a fresh server from the field initializer and shuts
 * it down after the test. The first two tests log in by SMS, change that user's state on the
 * server, then switch tabs so the app makes a request that meets the changed state. The third test
 * fills the user cache directly before launch.
 */
package com.cybeto.caihonglvxing.system

import android.widget.TextView
import com.cybeto.caihonglvxing.AppDriver
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.StandIn
import com.cybeto.caihonglvxing.manager.InitManager
import com.cybeto.caihonglvxing.manager.UserCacheManager
import com.cybeto.caihonglvxing.ui.activity.account.LoginActivity
import com.hjq.http.EasyConfig
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SessionTest {

    private val server = StandIn.start()

    @After
    fun stop() = server.shutdown()

    /** J-SYS-SESSION: a reply with the token-invalid code (1001) opens the login screen and closes the others. */
    @Test
    fun tokenInvalidCodeOpensLoginAndFinishesTheOtherScreens() {
        val home = AppDriver.launchHome()
        AppDriver.loginBySms(home, server, "13900000031")
        // Only the server side is changed here; the app still holds its token until the tab switch
        // below makes a request.
        server.expireTokens(SystemDriver.myId())
        AppDriver.tab(home, 2)
        // nextStartedActivity takes the next recorded start intent from the application's shadow.
        assertEquals(LoginActivity::class.java.name, shadowOf(AppDriver.app).nextStartedActivity?.component?.className)
        assertTrue(home.isFinishing)
    }

    /** J-SYS-SESSION: a 401 (banned user) clears the user, closes the chat socket and announces the logout. */
    @Test
    fun http401ClearsTheUserClosesTheSocketAndSendsLogout() {
        // Reset before launch so that the socket count below reflects only this test's login.
        SystemDriver.resetSocketManager()
        val home = AppDriver.launchHome()
        AppDriver.loginBySms(home, server, "13900000032")
        val me = SystemDriver.myId()
        assertEquals(1, server.openSockets(me))
        // Banning the user on the server is what makes the next request answer 401.
        server.patch("users", me, """{"is_banned": true}""")
        AppDriver.tab(home, 2)
        assertFalse(UserCacheManager.userIsLogin)
        assertEquals(0, server.openSockets(me))
        // broadcastIntents keeps every broadcast the app sent, so the logout announcement can be
        // found after the fact.
        assertTrue(shadowOf(AppDriver.app).broadcastIntents.any { it.action == "UserLogoutNotification" })
    }

    /** At start the stored token goes back into the request headers: a logged-in user stays logged in. */
    @Test
    fun storedTokenIsSentAgainAfterARestart() {
        val user = server.collection("users").single { it.get("id").asInt == 2 }
        // The cache is filled before preInitSdk runs, because the start-up step is expected to
        // read the stored token into the request headers.
        UserCacheManager.setUserId("2")
        UserCacheManager.setUserIsLogin(true)
        UserCacheManager.setUserToken(server.tokenFor(2))
        EasyConfig.with(OkHttpClient()).into()
        InitManager.preInitSdk(AppDriver.app)
        val home = AppDriver.launchHome()
        AppDriver.tab(home, 3)
        // The name comes from user 2's record on the server, so a match shows the request was
        // accepted with the stored token.
        assertEquals(user.get("username").asString, home.findViewById<TextView>(R.id.tv_home_mine_name).text.toString())
        assertFalse(home.isFinishing)
    }
}
