/*
 * Checks the mall's browsing screens with no one logged in: the mall section of the home screen, a
 * category's product list, a product's detail page and its full review list. Each test launches
 * the home screen and walks there through MallDriver, which taps views and lays lists out so their
 * rows exist. It then compares the texts shown with the catalogue held by the server from
 * StandIn.start(). AppDriver.follow picks up the screen that each tap opens.
 */
package com.cybeto.caihonglvxing.mall

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.AppDriver
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.StandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MallBrowseTest {

    /**
     * JUnit builds a new instance for every test, so each test gets its own server, which stop()
     * shuts down after that test.
     */
    private val server = StandIn.start()

    @After
    fun stop() = server.shutdown()

    /** J-MALL-HOME: menu, category chips and the product waterfall; a menu tap while logged out asks for login. */
    @Test
    fun mallHomeShowsMenuCategoriesAndProductsAndMenuNeedsLogin() {
        val home = AppDriver.launchHome()
        val list = MallDriver.openMall(home)
        val texts = MallDriver.texts(list)
        // containsAll ignores order and extra texts, so this check holds whatever else the menu
        // header and the chips show.
        assertTrue(texts.containsAll(listOf("我的订单", "购物车", "优惠券", "收货地址", "我的评价", "户外装备", "旅行用品")))
        // column skips rows that lack the name view, such as the menu header in row 0, so only the
        // two product cards are listed, in list order.
        assertEquals(listOf("轻量登山杖", "旅行收纳袋"), MallDriver.column(list, R.id.tv_mall_product_name))
        assertEquals(listOf("99", "39"), MallDriver.column(list, R.id.tv_mall_product_price_amount))
        // No login has happened in this test, so the cart entry has to lead to LoginActivity
        // instead of the cart.
        list.findViewById<View>(R.id.ll_mall_menu_cart).performClick()
        assertEquals("LoginActivity", AppDriver.follow<Activity>(home).javaClass.simpleName)
    }

    /** J-MALL-CATEGORY: a chip opens the products of that category. */
    @Test
    fun categoryChipListsItsProducts() {
        val home = AppDriver.launchHome()
        val list = MallDriver.openMall(home)
        val chips = list.findViewById<LinearLayout>(R.id.ll_mall_category_chips)
        // single fails the test unless exactly one chip's texts are just 旅行用品, so a missing chip
        // or a doubled chip is caught here.
        MallDriver.tap((0 until chips.childCount).map { chips.getChildAt(it) }.single { MallDriver.texts(it) == listOf("旅行用品") })
        val category: Activity = AppDriver.follow(home)
        assertEquals("旅行用品", category.title.toString())
        // Only 旅行收纳袋 belongs to this category; 轻量登山杖 from the home list must not appear.
        assertEquals(listOf("旅行收纳袋"), MallDriver.column(category, R.id.rv_mall_category_product_list, R.id.tv_mall_product_name))
        MallDriver.tap(MallDriver.row(category, R.id.rv_mall_category_product_list, R.id.tv_mall_product_name, "旅行收纳袋"))
        val detail: Activity = AppDriver.follow(category)
        assertEquals("旅行收纳袋", MallDriver.text(detail, R.id.tv_mall_product_detail_name))
    }

    /** J-MALL-PRODUCT: name, price range, tags, service and two of the three reviews. */
    @Test
    fun productDetailShowsItsFieldsAndTwoReviewPreviews() {
        val home = AppDriver.launchHome()
        val detail: Activity = MallDriver.product(home, "轻量登山杖")
        assertEquals("轻量登山杖", MallDriver.text(detail, R.id.tv_mall_product_detail_name))
        assertEquals("99", MallDriver.text(detail, R.id.tv_mall_product_detail_price))
        assertEquals(listOf("包邮"), MallDriver.texts(detail.findViewById(R.id.fl_mall_product_detail_tags)))
        // The expected texts come from string resources, so the check still holds when the wording
        // changes.
        assertEquals(detail.getString(R.string.mall_product_detail_extra_return_yes), MallDriver.text(detail, R.id.tv_mall_product_detail_service_return))
        assertEquals("七天无理由", MallDriver.text(detail, R.id.tv_mall_product_detail_service_rule))
        assertEquals("碳纤维，仅重200克", MallDriver.text(detail, R.id.tv_mall_product_detail_desc))
        assertEquals("商品评价(3)", MallDriver.text(detail, R.id.tv_mall_product_detail_comment_title))
        val previews = detail.findViewById<LinearLayout>(R.id.ll_mall_product_detail_comment_items)
        // The product has three reviews, as the title says, but the preview block holds only two
        // rows.
        assertEquals(2, previews.childCount)
        assertEquals("匿名用户", MallDriver.text(previews.getChildAt(0), R.id.tv_mall_product_preview_comment_nickname))
        assertEquals("手柄略滑", MallDriver.text(previews.getChildAt(0), R.id.tv_mall_product_preview_comment_content))
        // Nobody is logged in here, so the coupon row shows the no-coupon text.
        assertEquals(detail.getString(R.string.mall_product_detail_extra_coupon_none), MallDriver.text(detail, R.id.tv_mall_product_detail_coupon_value))
    }

    /** J-MALL-PRODUCT-REVIEWS: "view all" lists every review of the product. */
    @Test
    fun viewAllListsEveryReview() {
        val home = AppDriver.launchHome()
        val detail: Activity = MallDriver.product(home, "轻量登山杖")
        MallDriver.tap(detail, R.id.ll_mall_product_detail_comment_view_all)
        val reviews: Activity = AppDriver.follow(detail)
        // The full list keeps the preview order: 手柄略滑 comes first, as on the detail page.
        assertEquals(listOf("手柄略滑", "锁扣结实", "很轻，爬山不累"),
            MallDriver.column(reviews, R.id.rv_mall_product_comments_list, R.id.tv_mall_product_preview_comment_content))
        assertEquals(listOf("匿名用户", "山野旅人", "旅行小助手"),
            MallDriver.column(reviews, R.id.rv_mall_product_comments_list, R.id.tv_mall_product_preview_comment_nickname))
    }
}
