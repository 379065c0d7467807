/*
 * Checks the coupon screens: My coupons, the coupon centre (opened from My coupons or from a
 * product page), claiming a coupon, and a claim the server refuses. Tests log in a fresh phone
 * number and may seed coupons and user coupons into the server. After each tap they check both the
 * rows shown and the server's user_coupons collection.
 */
package com.cybeto.caihonglvxing.mall

import android.app.Activity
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

@RunWith(RobolectricTestRunner::class)
class MallCouponTest {

    private val server = StandIn.start()

    @After
    fun stop() = server.shutdown()

    /**
     * J-MALL-COUPONS, J-MALL-COUPON-CLAIM: My coupons starts empty; a platform coupon is claimed
     * in the coupon centre and then shows among the unused coupons.
     */
    @Test
    fun claimedCouponShowsInMyCoupons() {
        val home = AppDriver.launchHome()
        val uid = MallDriver.login(home, server, "13900001301")
        val mine: Activity = MallDriver.menu(home, R.id.ll_mall_menu_coupon)
        // A new user holds no coupons, so the list has no rows.
        assertTrue(MallDriver.rows(mine, R.id.rv_my_coupon_list).isEmpty())
        MallDriver.titleRight(mine)
        val centre: Activity = AppDriver.follow(mine)
        val list = R.id.rv_public_coupon_list
        assertEquals(listOf("全场9折", "满100减10"), MallDriver.column(centre, list, R.id.tv_public_coupon_center_name))
        // The left value is the bare number: 9 for 全场9折 and 10 for 满100减10.
        assertEquals(listOf("9", "10"), MallDriver.column(centre, list, R.id.tv_public_coupon_left_value))
        assertEquals(listOf("无门槛", "满100元可用"), MallDriver.column(centre, list, R.id.tv_public_coupon_left_min))
        MallDriver.tap(MallDriver.row(centre, list, R.id.tv_public_coupon_center_name, "满100减10"), R.id.btn_public_coupon_get)
        assertEquals(centre.getString(R.string.coupon_receive_success), AppDriver.lastToast())
        val claimed = MallDriver.row(centre, list, R.id.tv_public_coupon_center_name, "满100减10").findViewById<TextView>(R.id.btn_public_coupon_get)
        // The claimed row stays in the centre, with its button turned into the received text and
        // disabled.
        assertEquals(centre.getString(R.string.coupon_received), claimed.text.toString())
        assertFalse(claimed.isEnabled)
        // Claiming 满100减10 stores coupon id 1 for this user, and nothing else.
        assertEquals(listOf(1), server.collection("user_coupons").filter { it.get("user_id").asInt == uid }.map { it.get("coupon_id").asInt })

        // Back on My coupons the claimed coupon is now listed, so the list is loaded again on
        // return.
        AppDriver.back()
        assertEquals(listOf("满100减10"), MallDriver.column(mine, R.id.rv_my_coupon_list, R.id.tv_my_coupon_center_name))
        // Using a coupon from My coupons, outside an order, only shows a hint toast.
        MallDriver.tap(MallDriver.rows(mine, R.id.rv_my_coupon_list)[0], R.id.btn_my_coupon_use)
        assertEquals(mine.getString(R.string.coupon_use_hint), AppDriver.lastToast())
        MallDriver.tap(mine, R.id.tv_my_coupon_tab_used)
        // The used tab is empty because the claimed coupon has not been spent.
        assertTrue(MallDriver.rows(mine, R.id.rv_my_coupon_list).isEmpty())
    }

    /**
     * The coupon centre from the product page: a coupon taken by others after the list loaded is
     * refused with the service's message; the product's coupon row counts the user's coupons.
     */
    @Test
    fun couponGoneMeanwhileIsRefusedWithTheServiceMessage() {
        val home = AppDriver.launchHome()
        val uid = MallDriver.login(home, server, "13900001302")
        // Coupon 3 can be given out once in all (total_count 1); the user already owns one unused
        // coupon, coupon 2.
        server.seed("""{"coupons":[{"id":3,"name":"限量减20","type":1,"value":20.0,"min_spend":50.0,"total_count":1,"receive_limit":1,"expire_time":"2099-12-31 23:59:59"}],
            "user_coupons":[{"id":31,"user_id":$uid,"coupon_id":2,"status":0,"expire_at":"2099-12-31 23:59:59"}]}""")
        val detail: Activity = MallDriver.product(home, "轻量登山杖")
        // The product page's coupon row reads 1, matching the single coupon this user owns.
        assertEquals("1 张优惠券可领", MallDriver.text(detail, R.id.tv_mall_product_detail_coupon_value))
        MallDriver.tap(detail, R.id.iv_mall_product_detail_get_coupon)
        val centre: Activity = AppDriver.follow(detail)
        // Written after the centre has loaded: a user_coupons row for user 1 takes the only copy
        // of coupon 3 while the list still offers it.
        server.seed("""{"user_coupons":[{"user_id":1,"coupon_id":3,"status":0,"expire_at":"2099-12-31 23:59:59"}]}""")
        MallDriver.tap(MallDriver.row(centre, R.id.rv_public_coupon_list, R.id.tv_public_coupon_center_name, "限量减20"), R.id.btn_public_coupon_get)
        // The toast shows the server's own message, not a string resource.
        assertEquals("优惠券已领完或已达领取上限", AppDriver.lastToast())
        // The refused claim leaves no row for this user and coupon 3.
        assertTrue(server.collection("user_coupons").none { it.get("user_id").asInt == uid && it.get("coupon_id").asInt == 3 })
    }
}
