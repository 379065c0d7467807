package com.cybeto.caihonglvxing.common

import android.Manifest
import android.provider.Settings
import android.widget.TextView
import com.cybeto.caihonglvxing.AppDriver
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.StandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionTest {

    private val server = StandIn.start()

    @After
    fun stop() = server.shutdown()

    /**
     * J-SYS-PERMISSIONS: the nearby page explains why it wants the location, then asks the system
     * (a note at the top says what for); refused, it says so and, as the system will not ask
     * again, offers the app's settings page.
     */
    @Test
    fun refusedLocationIsExplainedAndLeadsToTheSettingsPage() {
        CommonDriver.deny(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val home = AppDriver.launchHome()
        AppDriver.tab(home, 1)
        assertTrue(CommonDriver.texts(CommonDriver.dialog()!!.window!!.decorView).contains("需要定位权限"))
        CommonDriver.tapInDialog("去设置")

        val note = shadowOf(AppDriver.app).latestPopupWindow
        assertTrue(note.isShowing)
        assertEquals("为了正常使用该功能，需要获取您的位置权限",
            note.contentView.findViewById<TextView>(R.id.tv_permission_description_message).text.toString())
        CommonDriver.answerPermissionDialog(home)
        assertFalse(note.isShowing)
        assertEquals("需要位置权限来获取附近的人", AppDriver.lastToast())

        CommonDriver.tapInDialog("去设置")
        val settings = shadowOf(home).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:" + AppDriver.app.packageName, settings.dataString)
    }
}
