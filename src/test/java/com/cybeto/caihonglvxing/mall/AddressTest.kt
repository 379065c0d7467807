/*
 * Tests the mall address book against the server's addresses collection. Each test logs in through
 * MallDriver.login, which returns the user id, and seeds addresses directly where needed. It then
 * opens the list from the mall menu and drives the list, the edit form, the region dialog or the
 * delete confirm. Results are checked both on screen and in the stored documents for that user.
 * The last test goes from buy-now on a product to the order confirm screen and swaps in a second
 * address to see the shipping fee and total change.
 */
package com.cybeto.caihonglvxing.mall

import android.app.Activity
import android.view.View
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
class AddressTest {

    private val server = StandIn.start()

    @After
    fun stop() = server.shutdown()

    /**
     * Filters by user_id so the single() and isEmpty() checks see only this test's user.
     */
    private fun addressesOf(uid: Int) = server.collection("addresses").filter { it.get("user_id").asInt == uid }

    /** Taps the entry named [name] in a column of the region dialog. */
    private fun pick(column: Int, name: String) {
        // column is the id of one of the region dialog's lists. The view is cast to RecyclerView,
        // and the cast fails if it is anything else.
        val list = MallDriver.dialogView(column) as RecyclerView
        // A row matches only when its texts are exactly [name]. Without a match, the test fails
        // with a message naming the entry.
        MallDriver.tap(MallDriver.rows(list).firstOrNull { MallDriver.texts(it) == listOf(name) } ?: error("no $name in the region dialog"))
    }

    /** J-ADDR-LIST: the user's addresses, the default one marked. */
    @Test
    fun addressListShowsTheDefaultMark() {
        val home = AppDriver.launchHome()
        val uid = MallDriver.login(home, server, "13900001401")
        // The number passed to seedAddress also appears in the stored data. Address 71 gets the
        // detail 人民南路71号 asserted below, and address 76 later reads 人民南路76号.
        MallDriver.seedAddress(server, uid, 71, "张三", "四川省", "成都市", "武侯区", true)
        MallDriver.seedAddress(server, uid, 72, "李四", "云南省", "昆明市", "五华区", false)
        val list: Activity = MallDriver.menu(home, R.id.ll_mall_menu_address)
        val rows = MallDriver.rows(list, R.id.rv_address_list)
        assertEquals(listOf("张三", "李四"), rows.map { MallDriver.text(it, R.id.tv_address_item_name) })
        assertEquals("四川省 成都市 武侯区 人民南路71号", MallDriver.text(rows[0], R.id.tv_address_item_full))
        // The default flags passed in (true, then false) show up as the mark's visibility per row:
        // VISIBLE, then GONE.
        assertEquals(listOf(View.VISIBLE, View.GONE), rows.map { it.findViewById<View>(R.id.tv_address_item_default).visibility })
    }

    /** J-ADDR-ADD: an empty name is refused; the filled form with a picked region is saved and listed. */
    @Test
    fun newAddressIsSavedAndListed() {
        val home = AppDriver.launchHome()
        val uid = MallDriver.login(home, server, "13900001402")
        val list: Activity = MallDriver.menu(home, R.id.ll_mall_menu_address)
        assertTrue(MallDriver.rows(list, R.id.rv_address_list).isEmpty())
        MallDriver.titleRight(list)
        val edit: Activity = AppDriver.follow(list)
        // The form is saved with every field empty and is refused for the name. After the name and
        // phone are filled in, the next refusal is for the region, which shows the name is checked
        // before the region.
        MallDriver.titleRight(edit)
        assertEquals(edit.getString(R.string.address_error_name), AppDriver.lastToast())
        AppDriver.type(edit, R.id.et_address_name, "王五")
        AppDriver.type(edit, R.id.et_address_phone, "13900001402")
        MallDriver.titleRight(edit)
        assertEquals(edit.getString(R.string.address_error_region), AppDriver.lastToast())
        MallDriver.tap(edit, R.id.ll_address_region)
        // Province, city and area are picked in turn, and the region text then joins them with
        // spaces.
        pick(R.id.rv_address_dialog_province, "四川省")
        pick(R.id.rv_address_dialog_city, "成都市")
        pick(R.id.rv_address_dialog_area, "武侯区")
        assertEquals("四川省 成都市 武侯区", MallDriver.text(edit, R.id.tv_address_region))
        AppDriver.type(edit, R.id.et_address_detail, "玉林路8号")
        MallDriver.titleRight(edit)
        assertEquals(edit.getString(R.string.address_save_success), AppDriver.lastToast())
        val saved = addressesOf(uid).single()
        assertEquals("武侯区", saved.get("district").asString)
        // This first address is stored as the default even though the test never asked for that.
        assertTrue(saved.get("is_default").asBoolean)
        // Hands the edit screen's result back to the list, which then shows the new row.
        MallDriver.returnResult(list, edit)
        val row = MallDriver.rows(list, R.id.rv_address_list).single()
        assertEquals("王五", MallDriver.text(row, R.id.tv_address_item_name))
        assertEquals("四川省 成都市 武侯区 玉林路8号", MallDriver.text(row, R.id.tv_address_item_full))
    }

    /** J-ADDR-EDIT: the form opens filled in; the changed name is saved and listed. */
    @Test
    fun editedAddressIsSaved() {
        val home = AppDriver.launchHome()
        val uid = MallDriver.login(home, server, "13900001403")
        MallDriver.seedAddress(server, uid, 73, "张三", "四川省", "成都市", "武侯区", true)
        val list: Activity = MallDriver.menu(home, R.id.ll_mall_menu_address)
        MallDriver.tap(MallDriver.rows(list, R.id.rv_address_list)[0], R.id.btn_address_item_edit)
        val edit: Activity = AppDriver.follow(list)
        assertEquals("张三", MallDriver.text(edit, R.id.et_address_name))
        assertEquals("四川省 成都市 武侯区", MallDriver.text(edit, R.id.tv_address_region))
        AppDriver.type(edit, R.id.et_address_name, "张三丰")
        MallDriver.titleRight(edit)
        assertEquals(edit.getString(R.string.address_save_success), AppDriver.lastToast())
        assertEquals("张三丰", addressesOf(uid).single().get("name").asString)
        MallDriver.returnResult(list, edit)
        assertEquals(listOf("张三丰"), MallDriver.column(list, R.id.rv_address_list, R.id.tv_address_item_name))
    }

    /** J-ADDR-DELETE: confirmed in the message dialog, the address goes. */
    @Test
    fun deletedAddressLeavesTheList() {
        val home = AppDriver.launchHome()
        val uid = MallDriver.login(home, server, "13900001404")
        MallDriver.seedAddress(server, uid, 74, "张三", "四川省", "成都市", "武侯区", true)
        val list: Activity = MallDriver.menu(home, R.id.ll_mall_menu_address)
        MallDriver.tap(MallDriver.rows(list, R.id.rv_address_list)[0], R.id.btn_address_item_delete)
        assertEquals(list.getString(R.string.address_delete_confirm), MallDriver.texts(MallDriver.dialogView(R.id.tv_message_message)).single())
        // Confirming in the dialog deletes the address, so both this user's stored addresses and
        // the list on screen must be empty.
        MallDriver.tap(MallDriver.dialogView(R.id.tv_message_confirm))
        assertEquals(list.getString(R.string.address_delete_success), AppDriver.lastToast())
        assertTrue(addressesOf(uid).isEmpty())
        assertTrue(MallDriver.rows(list, R.id.rv_address_list).isEmpty())
    }

    /** J-ADDR-SELECT: an other address picked for the order; 新疆 adds the shipping fee. */
    @Test
    fun pickedAddressChangesTheOrderAndItsShippingFee() {
        val home = AppDriver.launchHome()
        val uid = MallDriver.login(home, server, "13900001405")
        MallDriver.seedAddress(server, uid, 75, "张三", "四川省", "成都市", "武侯区", true)
        MallDriver.seedAddress(server, uid, 76, "阿依", "新疆维吾尔自治区", "乌鲁木齐市", "天山区", false)
        val detail: Activity = MallDriver.product(home, "轻量登山杖")
        MallDriver.tap(detail, R.id.btn_mall_product_buy_now)
        MallDriver.tap(MallDriver.dialogView(R.id.btn_choose_sku_primary))
        val confirm: Activity = AppDriver.follow(detail)
        // With the default 四川省 address, the total is ¥99.00 and carries no shipping fee.
        assertEquals("¥99.00", MallDriver.text(confirm, R.id.tv_order_payable_total))
        MallDriver.tap(confirm, R.id.ll_order_card_address)
        val pickList: Activity = AppDriver.follow(confirm)
        // row finds the list row whose name text is 阿依, and tapping it picks that address for the
        // order.
        MallDriver.tap(MallDriver.row(pickList, R.id.rv_address_list, R.id.tv_address_item_name, "阿依"))
        MallDriver.returnResult(confirm, pickList)
        // The order card joins province, city, district and detail without spaces, then puts the
        // name and phone on a second line.
        assertEquals("新疆维吾尔自治区乌鲁木齐市天山区人民南路76号\n阿依 13900000076", MallDriver.text(confirm, R.id.tv_order_address))
        assertEquals("¥10", MallDriver.text(confirm, R.id.tv_order_shipping_value))
        // ¥99.00 plus the ¥10 fee for 新疆维吾尔自治区 gives ¥109.00.
        assertEquals("¥109.00", MallDriver.text(confirm, R.id.tv_order_payable_total))
        MallDriver.tap(confirm, R.id.btn_order_pay_now)
        // The pay dialog is closed without paying, yet one order is stored, carrying the picked
        // address's name and a fee of 10.0.
        MallDriver.tap(MallDriver.dialogView(R.id.iv_choose_pay_close))
        val order = server.collection("orders").single()
        assertEquals("阿依", order.get("name").asString)
        assertEquals(10.0, order.get("shipping_fee").asDouble, 0.001)
    }
}
