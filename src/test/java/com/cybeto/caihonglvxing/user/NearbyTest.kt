package com.cybeto.caihonglvxing.user

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.AppDriver
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.StandIn
import com.cybeto.caihonglvxing.ui.activity.HomeActivity
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A phone with a tall screen, so that the whole list is on it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class NearbyTest {

    private val server = StandIn.start()

    /** A third user near me in 成都: role 1 ("0"), in a relationship, looking for meal partners. */
    private val neighbour = """{"users":[{"id":3,"username":"锦城吃货","phone":"13800000003","birthday":"2000-01-01",
        "height":165,"weight":50,"role":1,"relation_status":2,"intention":[3],"latitude":30.66,"longitude":104.08}]}"""

    @After
    fun stop() {
        System.clearProperty("amap.location")
        server.shutdown()
    }

    /** The phone's location fix (the AMap stand-in reports it) in 成都. */
    private fun inChengdu() = System.setProperty("amap.location", "30.65,104.07,四川省成都市武侯区")

    /** Explore tab: the nearby list asks for the location permission; the user allows it (or not). */
    private fun nearby(home: HomeActivity, allow: Boolean) {
        UserDriver.tab(home, 1)
        UserDriver.tapInDialog("去设置")
        val request = shadowOf(home).lastRequestedPermission ?: error("no permission request")
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        if (allow) shadowOf(AppDriver.app).grantPermissions(*request.requestedPermissions)
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
        StandIn.settle(40)
    }

    private fun names(home: Activity) = UserDriver.texts(home.window.decorView)

    /** J-USER-NEARBY: with the permission and a fix, my place is shown and sent, and users near me are listed. */
    @Test
    fun nearbyUsersAreListedAroundMyLocation() {
        server.seed(neighbour)
        inChengdu()
        val home = UserDriver.loggedInHome(server)
        nearby(home, allow = true)
        assertEquals("成都・武侯", UserDriver.text(home, R.id.tv_location))
        val bar = home.findViewById<View>(R.id.ll_home_nearby_bar)
        assertTrue(bar.bottom > 0 && home.findViewById<View>(R.id.fl_home_nearby_container).top >= bar.bottom)
        val me = server.collection("users").single { it.get("id").asInt == 1 }
        assertEquals(30.65, me.get("latitude").asDouble, 0.001)
        assertTrue(names(home).containsAll(listOf("锦城吃货", "山野旅人")))
        assertTrue(!names(home).contains("旅行小助手"))
        UserDriver.tapText(home, "锦城吃货")
        val profile: Activity = AppDriver.follow(home)
        assertEquals("锦城吃货", UserDriver.text(profile, R.id.tv_other_name))
    }

    /** Without the location permission, or without a fix, nobody is listed and the user is told why. */
    @Test
    fun withoutPermissionOrFixNobodyIsListed() {
        val home = UserDriver.loggedInHome(server)
        nearby(home, allow = false)
        assertEquals("需要位置权限来获取附近的人", AppDriver.lastToast())
        assertEquals("需要位置权限", UserDriver.text(home, R.id.tv_location))
        // permission granted later in the system settings, but the phone gets no fix
        shadowOf(AppDriver.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        (UserDriver.shown(home.window.decorView, R.id.rl_user_refresh) as SmartRefreshLayout).autoRefresh()
        StandIn.settle(40)
        assertEquals("定位失败，错误码：1, 错误信息：定位服务不可用", AppDriver.lastToast())
        assertTrue(!names(home).contains("山野旅人"))
    }

    /** J-USER-NEARBY-FILTER: the filter popup's choices reload the list and show as chips; reset clears them. */
    @Test
    fun filterNarrowsTheListAndResetClearsIt() {
        server.seed(neighbour)
        inChengdu()
        val home = UserDriver.loggedInHome(server)
        nearby(home, allow = true)
        AppDriver.click(home, R.id.iv_filter_entry)
        UserDriver.tapInDialog("恋爱中")
        UserDriver.tapInDialog("确定")
        assertTrue(names(home).contains("锦城吃货"))
        assertTrue(!names(home).contains("山野旅人"))
        assertTrue(UserDriver.texts(UserDriver.shown(home.window.decorView, R.id.fl_filter_tags)!!).contains("恋爱中"))
        AppDriver.click(home, R.id.iv_filter_entry)
        UserDriver.tapInDialog("重置")
        assertTrue(names(home).containsAll(listOf("锦城吃货", "山野旅人")))
    }

    /** J-USER-SEARCH: the filter popup's search finds users by name; an empty keyword asks nothing. */
    @Test
    fun searchFindsUsersByName() {
        inChengdu()
        val home = UserDriver.loggedInHome(server)
        nearby(home, allow = true)
        AppDriver.click(home, R.id.iv_filter_entry)
        UserDriver.tapInDialog("搜索用户")
        val search: Activity = AppDriver.follow(home)
        assertEquals("UserSearchActivity", search.javaClass.simpleName)
        val input = search.findViewById<EditText>(R.id.et_search)
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        StandIn.settle()
        assertEquals(0, search.findViewById<RecyclerView>(R.id.rv_user_search_list).adapter!!.itemCount)
        input.setText("山野")
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        StandIn.settle()
        assertTrue(names(search).contains("山野旅人"))
        UserDriver.tapText(search, "山野旅人")
        assertEquals("山野旅人", UserDriver.text(AppDriver.follow(search), R.id.tv_other_name))
    }
}
