/*
 * Tests the password lock by driving the real screens: log in by SMS, open settings, open the lock
 * screen and tap its switch. lockOn and press are shared helpers. PasswordLockManager is read to
 * check what was stored. next() builds the next screen by hand from the intent that was just
 * started, so the last test controls when each screen pauses, stops and is destroyed. Each test
 * logs in with its own phone number.
 */
package com.cybeto.caihonglvxing.account

import android.app.Activity
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import com.cybeto.caihonglvxing.AppDriver
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.StandIn
import com.cybeto.caihonglvxing.manager.PasswordLockManager
import com.cybeto.caihonglvxing.ui.activity.HomeActivity
import com.cybeto.caihonglvxing.ui.activity.PasswordLockVerifyActivity
import com.cybeto.caihonglvxing.ui.activity.SplashActivity
import com.hjq.custom.widget.layout.SettingBar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

/** The password lock: switching it on and off, a new password, unlocking the app. */
@RunWith(RobolectricTestRunner::class)
class PasswordLockTest {

    /**
     * JUnit 4 makes a new instance for each test, so each test gets a fresh server, and stop()
     * shuts it down afterwards.
     */
    private val server = StandIn.start()

    @After
    fun stop() = server.shutdown()

    /** Logged in → settings → 密码锁 → the switch turned on (default password 1234, confirmed). */
    private fun lockOn(phone: String): Activity {
        val home = AppDriver.launchHome()
        AppDriver.loginBySms(home, server, phone)
        val settings = AccountSteps.openSettings(home)
        AppDriver.click(settings, R.id.sb_setting_password_lock)
        val lock: Activity = AppDriver.follow(settings)
        // Turning the switch on also opens a dialog. That dialog is still open when lockOn
        // returns, and every caller confirms it with tapInDialog.
        AppDriver.click(lock, R.id.switch_password_lock)
        return lock
    }

    private fun press(activity: Activity, digits: String) {
        val ids = listOf(R.id.btn_lock_number_0, R.id.btn_lock_number_1, R.id.btn_lock_number_2, R.id.btn_lock_number_3,
            R.id.btn_lock_number_4, R.id.btn_lock_number_5, R.id.btn_lock_number_6, R.id.btn_lock_number_7,
            R.id.btn_lock_number_8, R.id.btn_lock_number_9)
        // Maps each character to a keypad button by its digit value: '7' - '0' = 7 gives
        // btn_lock_number_7. A non-digit gives an index outside 0..9 and throws.
        digits.forEach { AppDriver.click(activity, ids[it - '0']) }
    }

    /** J-SET-LOCK-TOGGLE: on sets the default password and says so; off clears it. */
    @Test
    fun switchSetsTheDefaultPasswordAndClearsIt() {
        val lock = lockOn("13900000071")
        // Only the first two dialog texts are compared, which are the password and the message.
        // Any further texts are ignored.
        assertEquals(listOf("1234", "已开启默认密码，可随时更改。"), AccountSteps.dialogTexts().take(2))
        AccountSteps.tapInDialog(R.id.tv_message_confirm)
        assertTrue(PasswordLockManager.isEnabled(lock))
        assertEquals("1234", PasswordLockManager.getPassword(lock))
        assertEquals("使用中", lock.findViewById<SettingBar>(R.id.sb_password_lock_type).endText.toString())
        AppDriver.click(lock, R.id.switch_password_lock)
        // Turning the switch off needs no dialog. It clears the stored password to null and hides
        // the options block.
        assertFalse(lock.findViewById<SwitchCompat>(R.id.switch_password_lock).isChecked)
        assertFalse(PasswordLockManager.isEnabled(lock))
        assertNull(PasswordLockManager.getPassword(lock))
        assertEquals(View.GONE, lock.findViewById<View>(R.id.ll_password_lock_options).visibility)
    }

    /** J-SET-LOCK-CHANGE: both entries must be 4 digits and the same; then the new password holds. */
    @Test
    fun newPasswordNeedsTwoEqualEntriesOfFourDigits() {
        val lock = lockOn("13900000072")
        AccountSteps.tapInDialog(R.id.tv_message_confirm)
        AppDriver.click(lock, R.id.sb_password_lock_type)
        val setup: Activity = AppDriver.follow(lock)
        // "12" is rejected for its length, before the two entries are compared.
        AppDriver.type(setup, R.id.et_password_lock_first, "12")
        AppDriver.type(setup, R.id.et_password_lock_second, "12")
        AppDriver.click(setup, R.id.btn_password_lock_save)
        assertEquals("请输入4位数字密码", AppDriver.lastToast())
        AppDriver.type(setup, R.id.et_password_lock_first, "1111")
        AppDriver.type(setup, R.id.et_password_lock_second, "2222")
        AppDriver.click(setup, R.id.btn_password_lock_save)
        assertEquals("两次输入不一致", AppDriver.lastToast())
        // A rejected save leaves the default password from lockOn in place.
        assertEquals("1234", PasswordLockManager.getPassword(setup))
        AppDriver.type(setup, R.id.et_password_lock_first, "4321")
        AppDriver.type(setup, R.id.et_password_lock_second, "4321")
        AppDriver.click(setup, R.id.btn_password_lock_save)
        assertEquals("密码已生效", AppDriver.lastToast())
        // A successful save closes the setup screen.
        assertTrue(setup.isFinishing)
        assertEquals("4321", PasswordLockManager.getPassword(setup))
    }

    /** Starts the screen that was asked for last, before the one that asked stops (as the system does). */
    @Suppress("UNCHECKED_CAST")
    private fun next(from: Activity): ActivityController<Activity> {
        // Uses the intent most recently started from [from]. The !! fails the test if nothing was
        // started. setup() runs the new screen through create to resume while [from] is still
        // alive.
        val intent = shadowOf(from).nextStartedActivity!!
        val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
        StandIn.settle()
        return controller
    }

    /**
     * J-SET-LOCK-VERIFY: with the lock on, the app asks for the password when it starts (a wrong one
     * is refused) and again when it comes back to the foreground.
     */
    @Test
    fun appAsksForThePasswordAtStartAndOnReturn() {
        val lock = lockOn("13900000073")
        AccountSteps.tapInDialog(R.id.tv_message_confirm)
        // Sends the lock screen to the background before a fresh start is simulated.
        AccountSteps.toBackground(lock)

        val launch = AppDriver.app.packageManager.getLaunchIntentForPackage(AppDriver.app.packageName)!!
        // SplashActivity is built from the package's own launch intent, so it starts the way a
        // launcher would start it.
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup()
        val verify = next(splash.get())
        // The splash screen is torn down only after the verify screen is up, following the order
        // described on next().
        splash.pause().stop().destroy()
        assertEquals(PasswordLockVerifyActivity::class.java, verify.get().javaClass)
        press(verify.get(), "1111")
        // A wrong code shows the error view and keeps the verify screen open.
        assertEquals(View.VISIBLE, verify.get().findViewById<View>(R.id.tv_password_lock_error).visibility)
        assertFalse(verify.get().isFinishing)
        press(verify.get(), "1234")
        assertTrue(verify.get().isFinishing)
        val home = next(verify.get())
        verify.pause().stop().destroy()
        assertEquals(HomeActivity::class.java, home.get().javaClass)
        // After unlocking, home starts no further screen, so the password is not asked for again
        // straight away.
        assertNull(shadowOf(home.get()).nextStartedActivity)

        // Stopping home and then restarting and resuming it acts as a return to the foreground.
        // settle() runs after each step so the posted work is done before the next step.
        home.pause().stop()
        StandIn.settle()
        home.restart().resume()
        StandIn.settle()
        val again = next(home.get())
        assertEquals(PasswordLockVerifyActivity::class.java, again.get().javaClass)
        press(again.get(), "1234")
        assertTrue(again.get().isFinishing)
        // The second unlock starts nothing new. It only finishes and drops back to the home screen
        // that was already there.
        assertNull(shadowOf(again.get()).nextStartedActivity)
    }
}
