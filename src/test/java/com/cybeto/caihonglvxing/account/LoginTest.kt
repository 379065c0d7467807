package com.cybeto.caihonglvxing.account

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.cybeto.caihonglvxing.AppDriver
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.StandIn
import com.cybeto.caihonglvxing.manager.UserCacheManager
import com.hjq.http.EasyConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    private val server = StandIn.start()

    @After
    fun stop() = server.shutdown()

    /** J-ACC-LOGIN-SMS: the code sent to the phone logs in; the Mine tab shows the user. */
    @Test
    fun smsCodeLoginSavesTheSessionAndTheMineTabShowsTheUser() {
        val home = AppDriver.launchHome()
        AppDriver.loginBySms(home, server, "13900000009")
        assertTrue(UserCacheManager.userIsLogin)
        val user = server.collection("users").single { it.get("phone").asString == "13900000009" }
        assertEquals(user.get("id").asString, UserCacheManager.getUserId())
        assertTrue(EasyConfig.getInstance().headers.containsKey("token"))
        AppDriver.tab(home, 3)
        assertEquals(user.get("username").asString, home.findViewById<TextView>(R.id.tv_home_mine_name).text.toString())
    }

    /** J-ACC-LOGIN-SMS: the full profile is cached although the login screen closes before it arrives. */
    @Test
    fun fullProfileIsCachedAfterTheLoginScreenCloses() {
        val home = AppDriver.launchHome()
        val login = AppDriver.fillSmsLogin(home, server, "13800000001")
        login.findViewById<View>(R.id.btn_login_commit).performClick()
        // the system closes the finished screen at once, before the profile reply is handled
        for (step in 0 until 500) {
            if (login.isFinishing) break
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).runOneTask()
        }
        AppDriver.back()
        assertEquals(170, UserCacheManager.getUserHeight())
        assertEquals("1995-05-20", UserCacheManager.getUserBirthday())
    }

    /** A phone number that is not 11 digits, and an unticked agreement, stop the code request. */
    @Test
    fun badPhoneAndUntickedAgreementAreRefused() {
        val home = AppDriver.launchHome()
        AppDriver.tab(home, 3)
        home.findViewById<View>(R.id.ll_home_mine_header).performClick()
        val login: Activity = AppDriver.follow(home)
        AppDriver.type(login, R.id.et_login_phone, "1390000")
        AppDriver.click(login, R.id.cv_phone_reset_countdown)
        assertEquals(login.getString(R.string.common_phone_input_error), AppDriver.lastToast())
        AppDriver.type(login, R.id.et_login_phone, "13900000009")
        AppDriver.click(login, R.id.tv_xy_check)
        AppDriver.click(login, R.id.cv_phone_reset_countdown)
        assertEquals("请先同意协议", AppDriver.lastToast())
        assertEquals(null, server.lastSmsCode("13900000009"))
        assertEquals(false, login.isFinishing)
    }
}
