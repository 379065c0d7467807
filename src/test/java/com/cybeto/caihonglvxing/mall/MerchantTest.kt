/*
 * Walks from the home feed through a post author's avatar to that author's profile, then on to the
 * merchant page. It checks the name, announcement, number of album rows and location that the
 * merchant page shows.
 */
package com.cybeto.caihonglvxing.mall

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.AppDriver
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.StandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MerchantTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own server, and stop shuts
     * it down afterwards.
     */
    private val server = StandIn.start()

    @After
    fun stop() = server.shutdown()

    /** J-MERCHANT-DETAIL: a merchant's profile (from a post's avatar) opens the merchant page. */
    @Test
    fun merchantEntryOfAProfileOpensTheMerchantPage() {
        val home = AppDriver.launchHome()
        AppDriver.tab(home, 0)
        val posts = home.findViewById<RecyclerView>(R.id.rv_home_dynamic_list)
        // Only feed rows that contain the avatar view can be chosen; first throws if no row has
        // one.
        MallDriver.tap(MallDriver.rows(posts).first { it.findViewById<android.view.View>(R.id.iv_dynamic_waterfall_avatar) != null }, R.id.iv_dynamic_waterfall_avatar)
        val profile: Activity = AppDriver.follow(home)
        MallDriver.tap(profile, R.id.ll_merchant_view)
        val merchant: Activity = AppDriver.follow(profile)
        assertEquals("山野户外店", MallDriver.text(merchant, R.id.tv_merchant_name))
        assertEquals("周末营业", MallDriver.text(merchant, R.id.tv_merchant_announcement))
        // The merchant's album must show exactly two rows.
        assertEquals(2, MallDriver.rows(merchant, R.id.rv_merchant_album).size)
        assertEquals("四川省成都市武侯区人民南路1号", MallDriver.text(merchant, R.id.tv_merchant_location))
    }
}
