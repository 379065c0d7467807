/*
 * Checks the mall's order path: placing an order from the cart or through buy now, coupons at the
 * confirmation, paying, the order list and detail, cancelling, deleting, shipping, receiving and
 * reviewing. Each test logs in a fresh phone number and seeds carts, addresses, coupons, orders or
 * logistics into the server through MallDriver and MallCartTest. It then walks the screens with
 * taps and checks both the texts shown and the server's collections. Payment never completes here,
 * so the orders placed stay at status 0. Later states come from seedOrder, which adds a payment
 * time for status 1 to 4 and a delivery time for 2 to 4.
 */
package com.cybeto.caihonglvxing.mall

import android.app.Activity
import android.content.ClipboardManager
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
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
class MallOrderTest {

    private val server = StandIn.start()

    @After
    fun stop() = server.shutdown()

    /**
     * J-MALL-ORDER-PLACE (from the cart), J-MALL-PAY from the confirmation: no address is refused,
     * then the order is placed with a remark (a SKU with discount 0 at its original price); WeChat Pay cannot start here (no WeChat app), so the
     * order stays unpaid and shows in My orders as such.
     */
    @Test
    fun cartItemsBecomeAnUnpaidOrder() {
        val home = AppDriver.launchHome()
        val uid = MallDriver.login(home, server, "13900001201")
        // SKU 1 (黑色 of 轻量登山杖, 99), once.
        MallCartTest.seedCart(server, uid, 1 to 1)
        // Product 9 has one SKU whose discount_price is 0; two of it are in the cart.
        server.seed("""{"products":[{"id":9,"name":"速干毛巾","status":1,"skus":[{"id":91,"name":"灰色","original_price":25.0,"discount_price":0.0,"stock":9}]}],
            "cart":[{"user_id":$uid,"product_id":9,"sku_id":91,"number":2}]}""")
        val cart: Activity = MallDriver.menu(home, R.id.ll_mall_menu_cart)
        MallDriver.tap(cart, R.id.ll_mall_cart_select_all)
        // 99×1 + 25×2 = 149, so a discount price of 0 is charged at the original price of 25.
        assertEquals("合计：¥149.00", MallDriver.text(cart, R.id.tv_mall_cart_total))
        MallDriver.tap(cart, R.id.btn_mall_cart_checkout)
        var confirm: Activity = AppDriver.follow(cart)
        // The user has no address yet, so the address card shows the select prompt.
        assertEquals(confirm.getString(R.string.mall_order_select_address), MallDriver.text(confirm, R.id.tv_order_address))
        MallDriver.tap(confirm, R.id.btn_order_pay_now)
        assertEquals(confirm.getString(R.string.mall_order_select_address_toast), AppDriver.lastToast())
        // Pay without an address is stopped before any order reaches the server.
        assertTrue(server.collection("orders").isEmpty())

        // Address 11 gets the phone 1390000 followed by 0011 and the street 人民南路11号; the address
        // line below joins these with the province, city and district.
        MallDriver.seedAddress(server, uid, 11, "张三", "四川省", "成都市", "武侯区", true)
        // Going back to the cart and checking out again makes a new confirmation, which loads the
        // address just seeded.
        AppDriver.back()
        MallDriver.tap(cart, R.id.btn_mall_cart_checkout)
        confirm = AppDriver.follow(cart)
        assertEquals("四川省成都市武侯区人民南路11号\n张三 13900000011", MallDriver.text(confirm, R.id.tv_order_address))
        // Shipping to 四川省 is free, so the payable total equals the goods total of 149.
        assertEquals(confirm.getString(R.string.mall_order_shipping_free), MallDriver.text(confirm, R.id.tv_order_shipping_value))
        assertEquals("¥149.00", MallDriver.text(confirm, R.id.tv_order_payable_total))
        MallDriver.tap(confirm, R.id.ll_order_card_remark)
        // The first EditText of the remark dialog takes the text; confirmAlert then presses the
        // dialog's positive button.
        MallDriver.find<EditText>(MallDriver.dialog().window!!.decorView).setText("周末送达")
        MallDriver.confirmAlert()
        assertEquals("周末送达", MallDriver.text(confirm, R.id.tv_order_remark_value))
        MallDriver.tap(confirm, R.id.btn_order_pay_now)
        // Choosing WeChat is what places the order; the asserts below find it at the server before
        // any payment.
        MallDriver.tap(MallDriver.dialogView(R.id.ll_choose_pay_wechat))

        val order = server.collection("orders").single()
        assertEquals(uid, order.get("user_id").asInt)
        // Status 0 is the unpaid state, the same one seedOrder writes and the list shows as 待付款.
        assertEquals(0, order.get("status").asInt)
        assertEquals("周末送达", order.get("user_note").asString)
        assertEquals(149.0, order.get("final_price").asDouble, 0.001)
        // Both cart rows were selected, so placing the order empties the cart.
        assertTrue(server.collection("cart").isEmpty())

        // The confirmation finishes and the order detail replaces it; the toast says WeChat is not
        // installed, so the order stays unpaid.
        val detail: Activity = AppDriver.follow(confirm)
        assertTrue(confirm.isFinishing)
        assertEquals(detail.getString(R.string.mall_pay_wechat_not_installed), AppDriver.lastToast())
        assertEquals(detail.getString(R.string.mall_order_status_unpaid), MallDriver.text(detail, R.id.tv_order_detail_goods_status))
        assertEquals(0, MallDriver.order(server, order.get("id").asInt).get("status").asInt)

        // Two backs leave the order detail and the cart, returning to the home screen for the
        // menu.
        AppDriver.back()
        AppDriver.back()
        val orders: Activity = MallDriver.menu(home, R.id.fl_mall_menu_order)
        val rows = MallDriver.rows(orders, R.id.rv_my_order_list)
        assertEquals(1, rows.size)
        assertEquals(orders.getString(R.string.mall_order_status_unpaid), MallDriver.text(rows[0], R.id.tv_my_order_status))
        assertEquals("¥149.00", MallDriver.text(rows[0], R.id.tv_my_order_final_price))
        // An unpaid order keeps its pay button in the list.
        assertEquals(View.VISIBLE, rows[0].findViewById<View>(R.id.btn_my_order_pay).visibility)
    }

    /** J-MALL-BUY-NOW: the chosen SKU goes straight to the order confirmation, the cart untouched. */
    @Test
    fun buyNowOpensTheConfirmationWithOneLine() {
        val home = AppDriver.launchHome()
        MallDriver.login(home, server, "13900001202")
        val detail: Activity = MallDriver.product(home, "旅行收纳袋")
        MallDriver.tap(detail, R.id.btn_mall_product_buy_now)
        // Opened from buy now, the SKU dialog labels its primary button with the buy-now text.
        assertEquals(detail.getString(R.string.mall_sku_buy_now_btn), MallDriver.texts(MallDriver.dialogView(R.id.btn_choose_sku_primary)).single())
        MallDriver.tap(MallDriver.dialogView(R.id.btn_choose_sku_primary))
        val confirm: Activity = AppDriver.follow(detail)
        val goods = confirm.findViewById<LinearLayout>(R.id.ll_order_goods_container)
        // Buy now takes the default SKU, 六件套, at quantity 1 and price 39.
        assertEquals(listOf("旅行收纳袋", "六件套", "¥39.00", "x1"), MallDriver.texts(goods.getChildAt(0)))
        // Nothing is added to the cart along the way.
        assertTrue(server.collection("cart").isEmpty())
    }

    /** J-MALL-ORDER-PLACE: a quick second tap on pay, before the order is back, places no second order. */
    @Test
    fun doubleTapOnPayPlacesOneOrder() {
        val home = AppDriver.launchHome()
        val uid = MallDriver.login(home, server, "13900001204")
        // The address is seeded first, so pay goes straight to placing the order.
        MallDriver.seedAddress(server, uid, 13, "王五", "四川省", "成都市", "武侯区", true)
        val detail: Activity = MallDriver.product(home, "旅行收纳袋")
        MallDriver.tap(detail, R.id.btn_mall_product_buy_now)
        MallDriver.tap(MallDriver.dialogView(R.id.btn_choose_sku_primary))
        val pay = AppDriver.follow<Activity>(detail).findViewById<View>(R.id.btn_order_pay_now)
        // a finger's tap does nothing on a disabled button
        repeat(2) { if (pay.isEnabled) pay.performClick() }
        // The list settles only after both taps, so the second tap comes before the first order's
        // reply; one order at the server means the second tap placed none.
        StandIn.settle()
        assertEquals(1, server.collection("orders").size)
    }

    /**
     * J-MALL-SELECT-COUPON, J-MALL-ORDER-PLACE: the best eligible coupon is preselected; one whose
     * threshold the goods do not pass is refused; the order takes the coupon (on goods plus the
     * 西藏 shipping fee, as the confirmation shows) and the stand-in marks it used.
     */
    @Test
    fun couponIsPreselectedAndAThresholdTheGoodsMissIsRefused() {
        val home = AppDriver.launchHome()
        val uid = MallDriver.login(home, server, "13900001203")
        // The 西藏 address makes the confirmation add a shipping fee.
        MallDriver.seedAddress(server, uid, 12, "李四", "西藏自治区", "拉萨市", "城关区", true)
        // User coupon 21 holds coupon 1 (满100减10) and user coupon 22 holds coupon 2 (全场9折); both
        // are unused and far from expiry.
        server.seed("""{"user_coupons":[{"id":21,"user_id":$uid,"coupon_id":1,"status":0,"expire_at":"2099-12-31 23:59:59"},
            {"id":22,"user_id":$uid,"coupon_id":2,"status":0,"expire_at":"2099-12-31 23:59:59"}]}""")
        val detail: Activity = MallDriver.product(home, "轻量登山杖")
        MallDriver.tap(detail, R.id.btn_mall_product_buy_now)
        MallDriver.tap(MallDriver.dialogView(R.id.btn_choose_sku_primary))
        val confirm: Activity = AppDriver.follow(detail)
        // 全场9折 is chosen without a tap; 满100减10 needs 100, and the goods come to 99.
        assertEquals("[折扣]全场9折", MallDriver.text(confirm, R.id.tv_order_coupon_value))
        // The 9折 discount applies to goods plus shipping: 0.9 × (99 + 10) = 98.10, so the 西藏 fee
        // is 10.
        assertEquals("¥98.10", MallDriver.text(confirm, R.id.tv_order_payable_total))

        MallDriver.tap(confirm, R.id.ll_order_card_coupon)
        val coupons: Activity = AppDriver.follow(confirm)
        assertEquals(listOf("全场9折", "满100减10"), MallDriver.column(coupons, R.id.rv_my_coupon_list, R.id.tv_my_coupon_center_name))
        // The test picks 满100减10 even though 99 is below its 100 threshold.
        MallDriver.tap(MallDriver.row(coupons, R.id.rv_my_coupon_list, R.id.tv_my_coupon_center_name, "满100减10"), R.id.btn_my_coupon_use)
        // Hands the coupon screen's result to the confirmation, as the system would, and brings
        // the confirmation back to the front.
        MallDriver.returnResult(confirm, coupons)
        assertEquals(confirm.getString(R.string.mall_order_coupon_threshold_not_met), AppDriver.lastToast())
        // The refused pick leaves the preselected coupon in place.
        assertEquals("[折扣]全场9折", MallDriver.text(confirm, R.id.tv_order_coupon_value))

        MallDriver.tap(confirm, R.id.btn_order_pay_now)
        // Closes the pay dialog without paying; the order already exists by then.
        MallDriver.tap(MallDriver.dialogView(R.id.iv_choose_pay_close))
        val order = server.collection("orders").single()
        // The order records user coupon 22, the 全场9折 one, and the discounted final price.
        assertEquals(22, order.get("user_coupon_id").asInt)
        assertEquals(98.1, order.get("final_price").asDouble, 0.001)
        // Placing the order marks that user coupon as used, status 1.
        assertEquals(1, server.collection("user_coupons").single { it.get("id").asInt == 22 }.get("status").asInt)
        val orderDetail: Activity = AppDriver.follow(confirm)
        assertEquals("全场9折", MallDriver.text(orderDetail, R.id.tv_order_detail_coupon))
        assertEquals("¥98.10", MallDriver.text(orderDetail, R.id.tv_order_detail_final_price))
    }

    /**
     * J-MALL-ORDERS, J-MALL-ORDER-DETAIL, J-MALL-PAY (Alipay from My orders): tabs filter by
     * status; the Alipay pay parameters are fetched but no payment is reported, so the order
     * stays unpaid; the detail shows the order and copies its number.
     */
    @Test
    fun ordersByStatusAndTheDetailOfOne() {
        val home = AppDriver.launchHome()
        val uid = MallDriver.login(home, server, "13900001204")
        // Order 31 is unpaid; order 32 is shipped (status 2, with payment and delivery times).
        MallDriver.seedOrder(server, uid, 31, 0)
        MallDriver.seedOrder(server, uid, 32, 2)
        val orders: Activity = MallDriver.menu(home, R.id.fl_mall_menu_order)
        val list = R.id.rv_my_order_list
        // The all tab lists order 32 before order 31.
        assertEquals(listOf("已发货", "待付款"), MallDriver.column(orders, list, R.id.tv_my_order_status))
        // The to-receive tab keeps only the shipped order; the unpaid tab keeps only the unpaid
        // one.
        MallDriver.tap(orders, R.id.tv_my_order_tab_unreceive)
        assertEquals(listOf("已发货"), MallDriver.column(orders, list, R.id.tv_my_order_status))
        MallDriver.tap(orders, R.id.tv_my_order_tab_unpaid)
        assertEquals(listOf("待付款"), MallDriver.column(orders, list, R.id.tv_my_order_status))

        MallDriver.tap(MallDriver.rows(orders, list)[0], R.id.btn_my_order_pay)
        // The Alipay parameters come from the server, but no payment result is reported, so the
        // order stays unpaid.
        MallDriver.tap(MallDriver.dialogView(R.id.ll_choose_pay_alipay))
        StandIn.settle()
        assertEquals(0, MallDriver.order(server, 31).get("status").asInt)
        // The unpaid tab still lists the order after the attempt.
        assertEquals(listOf("待付款"), MallDriver.column(orders, list, R.id.tv_my_order_status))

        MallDriver.tap(MallDriver.rows(orders, list)[0])
        val detail: Activity = AppDriver.follow(orders)
        assertEquals("待付款", MallDriver.text(detail, R.id.tv_order_detail_goods_status))
        // These are the address and phone that seedOrder writes into every order.
        assertEquals("四川省成都市武侯区人民南路2号\n张三 13900000000", MallDriver.text(detail, R.id.tv_order_detail_address))
        assertEquals(listOf("轻量登山杖", "黑色", "¥99.00", "x1"), MallDriver.texts(detail.findViewById(R.id.ll_order_detail_goods)))
        // The order number is 2025010100 followed by the id, so order 31 reads 202501010031.
        assertEquals("订单编号：202501010031", MallDriver.text(detail, R.id.tv_order_detail_meta_order_no))
        // seedOrder writes no payment time for status 0, so the detail shows the not-paid text.
        assertEquals("付款时间：未付款", MallDriver.text(detail, R.id.tv_order_detail_meta_pay_time))
        // An unpaid order shows no logistics and offers both cancel and pay.
        assertFalse(MallDriver.shown(detail, R.id.ll_order_detail_logistics))
        assertTrue(MallDriver.shown(detail, R.id.btn_order_detail_cancel) && MallDriver.shown(detail, R.id.btn_order_detail_pay))
        MallDriver.tap(detail, R.id.btn_order_detail_copy_order_no)
        assertEquals(detail.getString(R.string.chat_menu_copy_done), AppDriver.lastToast())
        // The copy button puts the bare order number, without its label, on the system clipboard.
        val clip = detail.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("202501010031", clip.getItemAt(0).text.toString())
    }

    /** J-MALL-ORDER-CANCEL, J-MALL-ORDER-DELETE: an unpaid order is cancelled, then the closed order deleted. */
    @Test
    fun unpaidOrderIsCancelledThenDeleted() {
        val home = AppDriver.launchHome()
        val uid = MallDriver.login(home, server, "13900001205")
        MallDriver.seedOrder(server, uid, 41, 0)
        val orders: Activity = MallDriver.menu(home, R.id.fl_mall_menu_order)
        MallDriver.tap(MallDriver.rows(orders, R.id.rv_my_order_list)[0])
        val detail: Activity = AppDriver.follow(orders)
        MallDriver.tap(detail, R.id.btn_order_detail_cancel)
        // The alert must carry the cancel message; pressing its positive button cancels the order.
        MallDriver.confirmAlert(detail.getString(R.string.mall_order_cancel_confirm_message))
        assertEquals("已关闭", MallDriver.text(detail, R.id.tv_order_detail_goods_status))
        // Status 5 is the closed state; a closed order offers delete in place of pay.
        assertEquals(5, MallDriver.order(server, 41).get("status").asInt)
        assertTrue(MallDriver.shown(detail, R.id.btn_order_detail_delete))
        assertFalse(MallDriver.shown(detail, R.id.btn_order_detail_pay))

        MallDriver.tap(detail, R.id.btn_order_detail_delete)
        // Delete sets is_deleted on the server row and keeps the row; it also closes the detail.
        assertTrue(detail.isFinishing)
        assertTrue(MallDriver.order(server, 41).get("is_deleted").asBoolean)
        AppDriver.back()
        // Back in the list, the deleted order is no longer shown.
        assertTrue(MallDriver.rows(orders, R.id.rv_my_order_list).isEmpty())
    }

    /** J-MALL-LOGISTICS, J-MALL-ORDER-RECEIVE: a shipped order shows the shipment seeded with it, then is received. */
    @Test
    fun shippedOrderShowsItsShipmentAndIsReceived() {
        val home = AppDriver.launchHome()
        val uid = MallDriver.login(home, server, "13900001206")
        MallDriver.seedOrder(server, uid, 51, 2)
        // One shipment for order 51, with a status text, a last message and two trace entries,
        // oldest first.
        server.seed("""{"logistics":[{"order_id":51,"company":"顺丰速运","tracking_number":"SF202501010051","status":"TRANSPORT","status_text":"运输中",
            "last_message":"【成都市】快件已发往成都市","detail_list":[{"desc":"【成都市】商家已发货，快递员已揽收"},{"desc":"【成都市】快件已发往成都市"}]}]}""")
        val orders: Activity = MallDriver.menu(home, R.id.fl_mall_menu_order)
        MallDriver.tap(MallDriver.rows(orders, R.id.rv_my_order_list)[0])
        val detail: Activity = AppDriver.follow(orders)
        assertEquals("运输中", MallDriver.text(detail, R.id.tv_order_detail_logistics_status))
        // The detail shows the status text, the last message, and the company as the shipping
        // method.
        assertEquals("【成都市】快件已发往成都市", MallDriver.text(detail, R.id.tv_order_detail_logistics_detail))
        assertEquals("配送方式：顺丰速运", MallDriver.text(detail, R.id.tv_order_detail_meta_ship_method))

        MallDriver.tap(detail, R.id.ll_order_detail_logistics)
        val logistics: Activity = AppDriver.follow(detail)
        assertEquals(listOf("顺丰速运", "SF202501010051"), MallDriver.texts(logistics.findViewById(R.id.ll_order_logistics_tabs)))
        // The traces list the entries newest first, the reverse of detail_list.
        assertEquals(listOf("【成都市】快件已发往成都市", "【成都市】商家已发货，快递员已揽收"),
            MallDriver.column(logistics, R.id.rv_order_logistics_traces, R.id.tv_trace_desc))
        AppDriver.back()

        assertTrue(MallDriver.shown(detail, R.id.btn_order_detail_confirm_receive))
        // Confirming receipt moves the order to status 3, shown as 已收货, and offers the review
        // button.
        MallDriver.tap(detail, R.id.btn_order_detail_confirm_receive)
        assertEquals("已收货", MallDriver.text(detail, R.id.tv_order_detail_goods_status))
        assertEquals(3, MallDriver.order(server, 51).get("status").asInt)
        assertTrue(MallDriver.shown(detail, R.id.btn_order_detail_comment))
    }

    /**
     * J-MALL-ORDER-REVIEW, J-MALL-MY-REVIEWS: empty text is refused; the review is stored, the
     * order is finished, and the review shows on the product and in My reviews.
     */
    @Test
    fun receivedGoodsAreReviewed() {
        val home = AppDriver.launchHome()
        val uid = MallDriver.login(home, server, "13900001207")
        // Order 61 is already received (status 3), and no logistics are seeded for it.
        MallDriver.seedOrder(server, uid, 61, 3)
        val orders: Activity = MallDriver.menu(home, R.id.fl_mall_menu_order)
        MallDriver.tap(MallDriver.rows(orders, R.id.rv_my_order_list)[0])
        val detail: Activity = AppDriver.follow(orders)
        // With no shipment, the logistics line shows the empty text.
        assertEquals(detail.getString(R.string.mall_order_detail_logistics_empty), MallDriver.text(detail, R.id.tv_order_detail_logistics_detail))
        MallDriver.tap(detail, R.id.btn_order_detail_comment)
        // The review button opens a dialog listing the order's lines; this order has one, 轻量登山杖.
        val pick = MallDriver.dialogView(R.id.rv_order_comment_pick) as androidx.recyclerview.widget.RecyclerView
        val line = MallDriver.rows(pick).single()
        assertEquals("轻量登山杖", MallDriver.text(line, R.id.tv_order_comment_pick_name))
        MallDriver.tap(line, R.id.btn_order_comment_pick_action)
        val review: Activity = AppDriver.follow(detail)
        assertEquals("轻量登山杖", MallDriver.text(review, R.id.tv_mall_order_comment_product_name))
        // Submitting with no text is refused with a toast, and the screen stays open.
        MallDriver.tap(review, R.id.btn_mall_order_comment_submit)
        assertEquals(review.getString(R.string.mall_order_comment_content_required), AppDriver.lastToast())
        // The fourth star sets the score stored below to 4.
        MallDriver.tap(review, R.id.iv_mall_order_star_4)
        AppDriver.type(review, R.id.et_mall_order_comment_content, "握感很好")
        MallDriver.tap(review, R.id.btn_mall_order_comment_submit)
        assertTrue(review.isFinishing)
        val stored = server.collection("product_comments").single { it.get("user_id").asInt == uid }
        assertEquals(4, stored.get("score").asInt)
        assertEquals("握感很好", stored.get("comment").asString)
        // Handing the review screen's result back to the detail turns the order to 已完成 and hides
        // the review button.
        MallDriver.returnResult(detail, review)
        assertEquals("已完成", MallDriver.text(detail, R.id.tv_order_detail_goods_status))
        assertFalse(MallDriver.shown(detail, R.id.btn_order_detail_comment))

        // Two backs leave the order detail and the order list, returning to home.
        AppDriver.back()
        AppDriver.back()
        val mine: Activity = MallDriver.menu(home, R.id.ll_mall_menu_comment)
        val row = MallDriver.rows(mine, R.id.rv_mall_my_comment_list).single()
        assertEquals("握感很好", MallDriver.text(row, R.id.tv_mall_comment_content))
        assertEquals("轻量登山杖", MallDriver.text(row, R.id.tv_mall_comment_product_name))
        // Tapping the product image in My reviews opens that product's page.
        MallDriver.tap(row, R.id.iv_mall_comment_sku)
        val product: Activity = AppDriver.follow(mine)
        // The three earlier reviews plus this one make 4, and the new review is the first preview.
        assertEquals("商品评价(4)", MallDriver.text(product, R.id.tv_mall_product_detail_comment_title))
        val newest = product.findViewById<LinearLayout>(R.id.ll_mall_product_detail_comment_items).getChildAt(0)
        assertEquals("握感很好", MallDriver.text(newest, R.id.tv_mall_product_preview_comment_content))
    }
}
