/*
 * Tests the place picker opened from the new-post screen's location row. The first test fixes the
 * device location through the amap.location system property and fills the static PoiSearch.places
 * list with two places. It then grants location permission, searches by keyword and checks that
 * only the matching place is listed. It also checks that the title bar's right view stays disabled
 * until a row is chosen, and that the chosen name comes back to the post. The second test denies
 * permission and expects a toast while the picker stays open.
 */
package com.cybeto.caihonglvxing.common

import android.Manifest
import android.app.Activity
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.poisearch.PoiSearch
import com.cybeto.caihonglvxing.AppDriver
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.StandIn
import com.hjq.bar.TitleBar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocationPickTest {

    private val server = StandIn.start()

    @After
    fun stop() {
        server.shutdown()
        // PoiSearch.places and the system property live for the whole process, so both are reset
        // here to keep one test's places and location out of the next test.
        PoiSearch.places.clear()
        System.clearProperty("amap.location")
    }

    /**
     * J-COM-LOCATION-PICK: the new post's 位置 opens the map picker at the device's fix; a keyword
     * search lists matching places, the chosen one (confirm is off until then) goes back to the post.
     */
    @Test
    fun searchedPlaceIsPickedForTheNewPost() {
        System.setProperty("amap.location", "30.6600,104.0600")
        PoiSearch.places.clear()
        PoiSearch.places += PoiItem("B001", LatLonPoint(30.6637, 104.0530), "宽窄巷子", "金河路口", "四川省", "成都市", "青羊区")
        PoiSearch.places += PoiItem("B002", LatLonPoint(30.6541, 104.0779), "春熙路", "锦江区春熙路", "四川省", "成都市", "锦江区")
        CommonDriver.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val newPost = openNewPost()
        AppDriver.click(newPost, R.id.ll_location)
        val picker: Activity = AppDriver.follow(newPost)
        assertEquals("LocationPickerActivity", picker.javaClass.simpleName)
        // The confirm control must start disabled, because nothing has been picked yet.
        assertFalse(confirm(picker).isEnabled)

        AppDriver.type(picker, R.id.et_search, "宽窄")
        StandIn.settle()
        val list = picker.findViewById<RecyclerView>(R.id.rv_locations).also { CommonDriver.layout(it) }
        // Of the two places, only 宽窄巷子 contains the keyword 宽窄. Its second line joins province,
        // city and address with spaces, so it reads 四川省 成都市 金河路口 and leaves the district 青羊区 out.
        assertEquals(listOf("宽窄巷子", "四川省 成都市 金河路口"), CommonDriver.texts(list))
        list.getChildAt(0).performClick()
        assertTrue(confirm(picker).isEnabled)
        CommonDriver.titleRight(picker)

        CommonDriver.returnResult(picker)
        assertEquals("宽窄巷子", newPost.findViewById<TextView>(R.id.tv_location).text.toString())
    }

    /** J-SYS-PERMISSIONS (picker): a refused location permission is explained, and the map stays usable. */
    @Test
    fun refusedLocationPermissionIsExplained() {
        CommonDriver.deny(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val newPost = openNewPost()
        AppDriver.click(newPost, R.id.ll_location)
        val picker: Activity = AppDriver.follow(newPost)
        CommonDriver.answerPermissionDialog(picker)
        assertEquals("需要位置权限才能使用此功能", AppDriver.lastToast())
        assertFalse(picker.isFinishing)
    }

    /**
     * The picker's confirm control is taken as the right view of the first TitleBar found anywhere
     * in its window.
     */
    private fun confirm(picker: Activity) =
        CommonDriver.views(picker.window.decorView).filterIsInstance<TitleBar>().first().rightView

    private fun openNewPost(): Activity {
        val home = AppDriver.launchHome()
        AppDriver.loginBySms(home, server, "13900000043")
        AppDriver.tab(home, 0)
        AppDriver.click(home, R.id.iv_home_post_publish)
        return AppDriver.follow(home)
    }
}
