package com.cybeto.caihonglvxing.common

import android.content.Intent
import androidx.viewpager.widget.ViewPager
import com.cybeto.caihonglvxing.AppDriver
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.StandIn
import com.cybeto.caihonglvxing.ui.activity.HomeActivity
import com.cybeto.caihonglvxing.ui.activity.SplashActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {

    private val server = StandIn.start()

    @After
    fun stop() = server.shutdown()

    /** J-SYS-PUSH: a notification arriving in front is passed on as ReceiveNewNotification; a tapped chat notification opens the app through the splash screen on the 消息 tab. */
    @Test
    fun tappedNotificationOpensTheMessageTab() {
        val home = AppDriver.launchHome()
        val extras = """{"type":"chat_message","data":{"conversation_id":"3"}}"""
        push("notification_arrived", extras)
        assertTrue(shadowOf(AppDriver.app).broadcastIntents.any { it.action == "ReceiveNewNotification" })
        push("notification_opened", extras)
        val splash: SplashActivity = AppDriver.follow(home)
        assertEquals(extras, splash.intent.getStringExtra("push_extra"))
        assertTrue(splash.intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        val opened: HomeActivity = AppDriver.follow(splash)
        assertEquals(2, opened.findViewById<ViewPager>(R.id.vp_home_pager).currentItem)
    }

    /**
     * A withdrawn-message system push (as notification or custom message) is passed on as
     * ReceiveWithdrawMessage; blank, malformed or incomplete extras are ignored.
     */
    @Test
    fun withdrawPushesBecomeTheInAppBroadcastAndBadExtrasAreIgnored() {
        AppDriver.launchHome()
        push("notification_arrived", """{"type":"system_message","data":{"type":1,"conversation_id":"3","id":"41"}}""")
        push("message", """{"type":"system_message","data":{"type":1,"conversation_id":"3","id":"42"}}""")
        push("message", "{not json")
        push("message", "")
        push("notification_arrived", """{"type":"system_message","data":{"type":1,"conversation_id":"3"}}""")
        val withdrawn = shadowOf(AppDriver.app).broadcastIntents.filter { it.action == "ReceiveWithdrawMessage" }
        assertEquals(listOf("3" to "41", "3" to "42"), withdrawn.map { it.getStringExtra("conversation_id") to it.getStringExtra("message_id") })
    }

    /** Hands a push to the app the way the JPush service does. */
    private fun push(event: String, extras: String) {
        val app = AppDriver.app
        app.sendBroadcast(Intent("cn.jpush.android.intent.RECEIVER_MESSAGE").setPackage(app.packageName)
            .addCategory(app.packageName).putExtra("event", event).putExtra("extras", extras))
        StandIn.settle(2)
    }
}
