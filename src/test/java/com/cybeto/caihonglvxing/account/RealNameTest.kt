/*
 * Tests the real-name check from settings. A new account walks from the status row through the
 * detail screen to the form, where a short ID number is refused locally and a full one ends in a
 * failure toast while the server record stays unverified. A seeded verified account only gets a
 * toast.
 */
package com.cybeto.caihonglvxing.account

import android.app.Activity
import com.cybeto.caihonglvxing.AppDriver
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.StandIn
import com.cybeto.caihonglvxing.manager.UserCacheManager
import com.hjq.custom.widget.layout.SettingBar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The real-name (face) check from the settings. */
@RunWith(RobolectricTestRunner::class)
class RealNameTest {

    private val server = StandIn.start()

    @After
    fun stop() = server.shutdown()

    /**
     * J-ACC-REALNAME: name and ID number get a certification id from the server; the face check
     * (a service not available here) fails, so the account stays unverified.
     */
    @Test
    fun faceCheckOfTheFormFailsAndTheAccountStaysUnverified() {
        val home = AppDriver.launchHome()
        AppDriver.loginBySms(home, server, "13900000041")
        // The cached id is a string, while the server's JSON holds an int. toInt() converts it for
        // the lookup below and throws if the id is not numeric.
        val id = UserCacheManager.getUserId().toInt()
        val settings = AccountSteps.openSettings(home)
        // A freshly registered account shows the unverified label before any check is tried.
        assertEquals(settings.getString(R.string.auth_status_unverified),
            settings.findViewById<SettingBar>(R.id.sb_setting_auth).endText.toString())
        AppDriver.click(settings, R.id.sb_setting_auth)
        val detail: Activity = AppDriver.follow(settings)
        AppDriver.click(detail, R.id.btn_start_auth)
        val form: Activity = AppDriver.follow(detail)
        AppDriver.type(form, R.id.et_name, "张三")
        // A 10-character ID number is refused by the form itself with a toast.
        AppDriver.type(form, R.id.et_id_card, "1101051949")
        AppDriver.click(form, R.id.btn_submit)
        assertEquals("请输入正确的身份证号", AppDriver.lastToast())
        // An 18-character number with a lowercase final x passes the form check and goes on to the
        // face step.
        AppDriver.type(form, R.id.et_id_card, "11010519491231002x")
        AppDriver.click(form, R.id.btn_submit)
        assertEquals(form.getString(R.string.auth_verify_failed), AppDriver.lastToast())
        // The form stays open after the failure, so the user can try again.
        assertFalse(form.isFinishing)
        // The server record for this user still has is_verified false.
        assertFalse(server.collection("users").single { it.get("id").asInt == id }.get("is_verified").asBoolean)
    }

    /** A verified account only hears that it is verified already. */
    @Test
    fun verifiedAccountIsNotAskedAgain() {
        val home = AppDriver.launchHome()
        // The seeded account for this number is already verified, as the label checked below
        // shows.
        AppDriver.loginBySms(home, server, "13800000001")
        val settings = AccountSteps.openSettings(home)
        assertEquals(settings.getString(R.string.auth_status_verified),
            settings.findViewById<SettingBar>(R.id.sb_setting_auth).endText.toString())
        AppDriver.click(settings, R.id.sb_setting_auth)
        assertEquals("您已实名认证", AppDriver.lastToast())
        // No screen is started for a verified account.
        assertNull(shadowOf(settings).nextStartedActivity)
    }
}
