package com.cybeto.caihonglvxing.mall

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.AppDriver
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.StandIn
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.ui.activity.HomeActivity
import com.cybeto.caihonglvxing.ui.widget.CustomTabLayout
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import server.BackendServer

/** Steps of the mall screens, as a user takes them. */
object MallDriver {

    /** Logs in by SMS with a fresh phone number and returns the user's id at the stand-in. */
    fun login(home: HomeActivity, server: BackendServer, phone: String): Int {
        AppDriver.loginBySms(home, server, phone)
        return server.collection("users").single { it.get("phone").asString == phone }.get("id").asInt
    }

    /** Home → tab 发现 → section 商城: the product waterfall (its first row is the menu header). */
    fun openMall(home: HomeActivity): RecyclerView {
        AppDriver.tab(home, 1)
        home.findViewById<CustomTabLayout>(R.id.tl_home_explore).getChildAt(3).performClick()
        StandIn.settle()
        return home.findViewById<RecyclerView>(R.id.rv_mall_product_list).also { lay(it) }
    }

    /** Taps a mall menu entry (fl_mall_menu_order, ll_mall_menu_cart ...) and opens the screen it starts. */
    fun <T : Activity> menu(home: HomeActivity, id: Int): T {
        val list = openMall(home)
        list.findViewById<View>(id).performClick()
        return AppDriver.follow(home)
    }

    /** Mall → the product card named [name] → product detail. */
    fun <T : Activity> product(home: HomeActivity, name: String): T {
        val list = openMall(home)
        tap(row(list, R.id.tv_mall_product_name, name))
        return AppDriver.follow(home)
    }

    /** Lays a view out on a tall screen (a fixed height: a staggered grid measured AT_MOST comes out 0 high). */
    fun lay(view: View) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, view.measuredHeight)
    }

    /** The rows of a list, laid out. */
    fun rows(list: RecyclerView): List<View> {
        lay(list)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    fun rows(activity: Activity, id: Int): List<View> = rows(activity.findViewById<RecyclerView>(id))

    /** The texts of one view id in each row of a list. */
    fun column(list: RecyclerView, id: Int): List<String> =
        rows(list).mapNotNull { it.findViewById<TextView>(id)?.text?.toString() }

    fun column(activity: Activity, listId: Int, id: Int): List<String> = column(activity.findViewById<RecyclerView>(listId), id)

    /** The row of [list] whose [id] text is [text]. */
    fun row(list: RecyclerView, id: Int, text: String): View =
        rows(list).firstOrNull { it.findViewById<TextView>(id)?.text?.toString() == text }
            ?: error("no row '$text' in ${column(list, id)}")

    fun row(activity: Activity, listId: Int, id: Int, text: String): View = row(activity.findViewById<RecyclerView>(listId), id, text)

    fun tap(view: View) {
        view.performClick()
        StandIn.settle()
    }

    fun tap(root: View, id: Int) = tap(root.findViewById<View>(id))

    fun tap(activity: Activity, id: Int) = tap(activity.findViewById<View>(id))

    fun text(activity: Activity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

    fun text(view: View, id: Int): String = view.findViewById<TextView>(id).text.toString()

    fun shown(activity: Activity, id: Int): Boolean = activity.findViewById<View>(id)?.visibility == View.VISIBLE

    /** All texts under a view, for loose checks. */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The first view of type [T] under [root]. */
    inline fun <reified T : View> find(root: View): T = all(root).filterIsInstance<T>().first()

    fun all(root: View): List<View> = listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { all(root.getChildAt(it)) } else emptyList()

    /** Taps the right item of the screen's title bar. */
    fun titleRight(activity: Activity) = tap((activity as AppActivity).acquireTitleBar()!!.rightView)

    fun titleRightText(activity: Activity): String = (activity as AppActivity).acquireTitleBar()!!.rightView.text.toString()

    /** The dialog on top: the last one shown that still shows (a loading dialog may have come and gone above it). */
    fun dialog(): Dialog = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing } ?: error("no dialog showing")

    fun dialogView(id: Int): View = dialog().findViewById(id)

    /** Taps the positive button of the AlertDialog on top. */
    fun confirmAlert(message: String? = null) {
        val alert = dialog() as AlertDialog
        message?.let { check(texts(alert.window!!.decorView).contains(it)) { "alert without '$it'" } }
        tap(alert.getButton(DialogInterface.BUTTON_POSITIVE))
    }

    /** A shipping address of a user at the stand-in. */
    fun seedAddress(server: BackendServer, uid: Int, id: Int, name: String, province: String, city: String, district: String, default: Boolean) =
        server.seed("""{"addresses":[{"id":$id,"user_id":$uid,"name":"$name","phone":"1390000${id.toString().padStart(4, '0')}","province":"$province",
            "city":"$city","district":"$district","address":"人民南路${id}号","is_default":$default}]}""")

    /**
     * An order of a user at the stand-in, in the state the service's operators left it (paid,
     * shipped ...): one line of 轻量登山杖 黑色 at 99.
     */
    fun seedOrder(server: BackendServer, uid: Int, id: Int, status: Int) {
        val paid = if (status in 1..4) "\"payment_time\":\"2025-01-01 10:00:00\",\"payment_method\":\"支付宝\"," else ""
        val shipped = if (status in 2..4) "\"delivery_time\":\"2025-01-02 10:00:00\"," else ""
        server.seed("""{"orders":[{"id":$id,"user_id":$uid,"order_no":"2025010100$id","status":$status,$paid$shipped
            "total_price":99.0,"final_price":99.0,"shipping_fee":0.0,"user_note":"","name":"张三","phone":"13900000000",
            "province":"四川省","city":"成都市","district":"武侯区","address":"人民南路2号","is_deleted":false,"use_coupon":false,
            "user_coupon_id":null,"after_sale_status":0,"created_at":"2025-01-01 09:00:00",
            "items":[{"id":${id * 10},"order_id":$id,"product_id":1,"sku_id":1,"product_name":"轻量登山杖","sku_name":"黑色","sku_image":"",
            "price":99.0,"total_price":99.0,"number":1,"is_commented":false}]}]}""")
    }

    fun order(server: BackendServer, id: Int) = server.collection("orders").single { it.get("id").asInt == id }

    /**
     * [started] finished with a result for [caller]: the result is handed back as the system
     * does, and the screen below comes back to the front.
     */
    fun returnResult(caller: Activity, started: Activity): Activity {
        val code = shadowOf(started).resultCode
        val data = shadowOf(started).resultIntent
        shadowOf(caller).receiveResult(started.intent, code, data)
        return AppDriver.back()
    }
}
