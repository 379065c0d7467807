/*
 * Checks the mall's cart path for logged-in users. It covers adding a SKU through the SKU dialog,
 * the cart's rows, totals and quantity buttons, deletion in edit mode, and checkout into the order
 * confirmation. Each test logs in a fresh phone number and writes cart rows straight into the
 * server with seedCart. It opens the screen through MallDriver, then checks both the screen and
 * the server's cart collection through cartOf. The prices come from the seeded catalogue: SKUs 1
 * (黑色) and 2 (蓝色) of 轻量登山杖 cost 99, and SKU 3 (六件套) of 旅行收纳袋 costs 39.
 */
package com.cybeto.caihonglvxing.mall

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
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
import org.robolectric.annotation.GraphicsMode
import server.BackendServer

@RunWith(RobolectricTestRunner::class)
class MallCartTest {

    private val server = StandIn.start()

    @After
    fun stop() = server.shutdown()

    /**
     * Reads the user's cart at the server as sku id to quantity; associate keeps the last row if
     * one SKU appears twice, and a user with no rows gives an empty map.
     */
    private fun cartOf(uid: Int) = server.collection("cart").filter { it.get("user_id").asInt == uid }
        .associate { it.get("sku_id").asInt to it.get("number").asInt }

    /** J-MALL-ADD-CART: the default SKU, quantity 2, lands in the cart. */
    @Test
    fun chosenSkuAndQuantityAreAddedToTheCart() {
        val home = AppDriver.launchHome()
        val uid = MallDriver.login(home, server, "13900001101")
        val detail: Activity = MallDriver.product(home, "轻量登山杖")
        MallDriver.tap(detail, R.id.btn_mall_product_add_cart)
        // The dialog opens on 黑色, which is SKU 1, so the expected cart entry below is 1 to 2.
        assertEquals("黑色", (MallDriver.dialogView(R.id.tv_choose_sku_name) as TextView).text.toString())
        MallDriver.tap(MallDriver.dialogView(R.id.btn_choose_sku_plus))
        assertEquals("2", (MallDriver.dialogView(R.id.tv_choose_sku_qty) as TextView).text.toString())
        MallDriver.tap(MallDriver.dialogView(R.id.btn_choose_sku_primary))
        assertEquals(detail.getString(R.string.mall_sku_added_to_cart), AppDriver.lastToast())
        // One press of plus from the default 1 gives quantity 2, stored as a single row.
        assertEquals(mapOf(1 to 2), cartOf(uid))
    }

    /** A quantity above the chosen SKU's stock (蓝色, 5 left) turns the button into "sold out". */
    @Test
    fun quantityAboveStockDisablesTheButton() {
        val home = AppDriver.launchHome()
        MallDriver.login(home, server, "13900001102")
        val detail: Activity = MallDriver.product(home, "轻量登山杖")
        MallDriver.tap(detail, R.id.btn_mall_product_add_cart)
        val middle = MallDriver.dialogView(R.id.ll_choose_sku_middle_content)
        MallDriver.tap(middle.findViewsWithText("蓝色"))
        // Picking 蓝色 switches the stock line to that SKU's 5.
        assertEquals("库存 5 件", (MallDriver.dialogView(R.id.tv_choose_sku_stock) as TextView).text.toString())
        // Five presses take the quantity from 1 to 6, one above the stock, and that is what turns
        // the button into sold out.
        repeat(5) { MallDriver.tap(MallDriver.dialogView(R.id.btn_choose_sku_plus)) }
        val button = MallDriver.dialogView(R.id.btn_choose_sku_primary) as TextView
        assertEquals(detail.getString(R.string.mall_sku_out_of_stock), button.text.toString())
        assertFalse(button.isEnabled)
    }

    /** J-MALL-CART, J-MALL-CART-QTY: rows (the price on one line on the default screen), select-all totals, + and − (− stops at 1, + at the stock). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun cartShowsRowsTotalsAndChangesQuantities() {
        val home = AppDriver.launchHome()
        val uid = MallDriver.login(home, server, "13900001103")
        // Seeded in the order 黑色 x1, 六件套 x2, 蓝色 x5; the cart lists them newest first, as the
        // asserts below show.
        seedCart(server, uid, 1 to 1, 3 to 2, 2 to 5)
        val cart: Activity = MallDriver.menu(home, R.id.ll_mall_menu_cart)
        val list = R.id.rv_mall_cart_list
        val price = cart.findViewById<RecyclerView>(list).getChildAt(0).findViewById<TextView>(R.id.tv_mall_cart_price)
        // The price text is the failure message; native graphics mode lets Robolectric measure the
        // text, so lineCount reflects real wrapping.
        assertEquals(price.text.toString(), 1, price.lineCount)
        assertEquals(listOf("轻量登山杖", "旅行收纳袋", "轻量登山杖"), MallDriver.column(cart, list, R.id.tv_mall_cart_product_name))
        assertEquals(listOf("蓝色", "六件套", "黑色"), MallDriver.column(cart, list, R.id.tv_mall_cart_sku_name))
        // Nothing is selected when the cart opens, so the count reads 0.
        assertEquals("结算(0)", MallDriver.text(cart, R.id.btn_mall_cart_checkout))
        MallDriver.tap(cart, R.id.ll_mall_cart_select_all)
        // Select all sums every row: 99×5 + 39×2 + 99×1 = 672.
        assertEquals("合计：¥672.00", MallDriver.text(cart, R.id.tv_mall_cart_total))
        assertEquals("结算(3)", MallDriver.text(cart, R.id.btn_mall_cart_checkout))

        // 黑色 goes from 1 to 2. 六件套 goes from 2 to 1 and stays at 1 on the second minus. 蓝色 is
        // already at its stock of 5, so plus leaves it at 5.
        MallDriver.tap(MallDriver.row(cart, list, R.id.tv_mall_cart_sku_name, "黑色"), R.id.btn_mall_cart_plus)
        MallDriver.tap(MallDriver.row(cart, list, R.id.tv_mall_cart_sku_name, "六件套"), R.id.btn_mall_cart_minus)
        MallDriver.tap(MallDriver.row(cart, list, R.id.tv_mall_cart_sku_name, "六件套"), R.id.btn_mall_cart_minus)
        MallDriver.tap(MallDriver.row(cart, list, R.id.tv_mall_cart_sku_name, "蓝色"), R.id.btn_mall_cart_plus)
        assertEquals(listOf("5", "1", "2"), MallDriver.column(cart, list, R.id.tv_mall_cart_qty))
        // The server holds the same numbers, so each tap is saved and not only shown.
        assertEquals(mapOf(1 to 2, 3 to 1, 2 to 5), cartOf(uid))
        // Total after the changes: 99×5 + 39×1 + 99×2 = 732.
        assertEquals("合计：¥732.00", MallDriver.text(cart, R.id.tv_mall_cart_total))
    }

    /** J-MALL-CART-DELETE: edit mode, nothing selected is refused, then a selected row is removed. */
    @Test
    fun editModeDeletesTheSelectedRows() {
        val home = AppDriver.launchHome()
        val uid = MallDriver.login(home, server, "13900001104")
        seedCart(server, uid, 1 to 1, 3 to 2)
        val cart: Activity = MallDriver.menu(home, R.id.ll_mall_menu_cart)
        // The title bar's right item switches the cart into edit mode; its text becomes the done
        // string and the delete button shows.
        MallDriver.titleRight(cart)
        assertEquals(cart.getString(R.string.mall_cart_done), MallDriver.titleRightText(cart))
        assertTrue(MallDriver.shown(cart, R.id.btn_mall_cart_delete))
        // Delete with no row ticked only shows a toast; no alert opens and nothing is removed.
        MallDriver.tap(cart, R.id.btn_mall_cart_delete)
        assertEquals(cart.getString(R.string.mall_cart_delete_none_selected), AppDriver.lastToast())
        MallDriver.tap(MallDriver.row(cart, R.id.rv_mall_cart_list, R.id.tv_mall_cart_sku_name, "六件套"), R.id.iv_mall_cart_item_select)
        MallDriver.tap(cart, R.id.btn_mall_cart_delete)
        // The alert must carry the confirm message; pressing its positive button does the removal.
        MallDriver.confirmAlert(cart.getString(R.string.mall_cart_delete_confirm_message))
        assertEquals(listOf("黑色"), MallDriver.column(cart, R.id.rv_mall_cart_list, R.id.tv_mall_cart_sku_name))
        // Only SKU 1 (黑色) is left at the server.
        assertEquals(mapOf(1 to 1), cartOf(uid))
    }

    /** J-MALL-CHECKOUT: nothing selected is refused; selected rows open the order confirmation. */
    @Test
    fun checkoutOpensTheOrderConfirmationWithTheSelectedRows() {
        val home = AppDriver.launchHome()
        val uid = MallDriver.login(home, server, "13900001105")
        seedCart(server, uid, 1 to 1, 3 to 2)
        val cart: Activity = MallDriver.menu(home, R.id.ll_mall_menu_cart)
        // Checkout with no row ticked is refused with a toast and opens no screen.
        MallDriver.tap(cart, R.id.btn_mall_cart_checkout)
        assertEquals(cart.getString(R.string.mall_cart_please_select), AppDriver.lastToast())
        MallDriver.tap(MallDriver.row(cart, R.id.rv_mall_cart_list, R.id.tv_mall_cart_sku_name, "六件套"), R.id.iv_mall_cart_item_select)
        MallDriver.tap(cart, R.id.btn_mall_cart_checkout)
        val confirm: Activity = AppDriver.follow(cart)
        assertEquals("OrderConfirmActivity", confirm.javaClass.simpleName)
        val goods = confirm.findViewById<android.widget.LinearLayout>(R.id.ll_order_goods_container)
        assertEquals(1, goods.childCount)
        // The one goods line is 六件套 at 39 times 2, so the payable total is 78.
        assertEquals(listOf("旅行收纳袋", "六件套", "¥39.00", "x2"), MallDriver.texts(goods.getChildAt(0)))
        assertEquals("¥78.00", MallDriver.text(confirm, R.id.tv_order_payable_total))
    }

    /**
     * Finds the one view under this view that the platform matches for the text; single() fails
     * the test when none or several match. The three-argument call below is the platform member,
     * not this extension.
     */
    private fun View.findViewsWithText(text: String): View {
        val out = ArrayList<View>()
        findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT)
        return out.single()
    }

    companion object {
        /** Cart rows of a user at the stand-in: sku id to quantity, in the order they were added. */
        fun seedCart(server: BackendServer, uid: Int, vararg rows: Pair<Int, Int>) {
            // Maps sku id to product id: SKUs 1 and 2 belong to product 1, and SKU 3 to product 2.
            val product = mapOf(1 to 1, 2 to 1, 3 to 2)
            // Builds one JSON seed for all rows, in vararg order, each row carrying the user,
            // product, sku and quantity.
            server.seed("""{"cart":[${rows.joinToString(",") { (sku, n) -> """{"user_id":$uid,"product_id":${product[sku]},"sku_id":$sku,"number":$n}""" }}]}""")
        }
    }
}
