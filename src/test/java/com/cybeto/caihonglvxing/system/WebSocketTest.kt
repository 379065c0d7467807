package com.cybeto.caihonglvxing.system

import android.widget.TextView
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WebSocketTest {

    private val server = StandIn.start()

    @After
    fun stop() = server.shutdown()

    /** J-SYS-WS: the socket opens with the token at login, comes back after a drop, a pushed message shows the tip; the Home key closes it, coming back reopens it. */
    @Test
    fun socketConnectsReconnectsAndShowsAPushedChatMessage() {
        SystemDriver.resetSocketManager()
        val home = AppDriver.launchHome()
        AppDriver.loginBySms(home, server, "13900000041")
        val me = SystemDriver.myId()
        assertEquals(1, server.openSockets(me))

        server.dropSockets(me)
        StandIn.settle()
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        StandIn.settle()
        assertEquals(1, server.openSockets(me))

        SystemDriver.postAs(server, 2, "chat/message/send", """{"to_user_id": "$me", "type": 1, "content": "周六一起爬山吗"}""")
        StandIn.settle(5)
        // the tip is the shown dialog holding a title (other screens may open and close dialogs after it)
        val tip = ShadowDialog.getShownDialogs().last { it.isShowing && it.findViewById<TextView>(R.id.tv_title) != null }
        assertEquals("山野旅人", tip.findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals("周六一起爬山吗", tip.findViewById<TextView>(R.id.tv_content).text.toString())
        assertTrue(shadowOf(AppDriver.app).broadcastIntents.any { it.action == "ReceiveConversationChanged" })

        AppDriver.pressHome()
        StandIn.settle() // the background is reported 700 ms after the last screen stops
        assertEquals(0, server.openSockets(me))
        AppDriver.reopen()
        assertEquals(1, server.openSockets(me))
    }
}
