// Backend stand-in: the app's own server cannot be had here; this plain replacement lets the app's code run.
package server

import com.google.gson.JsonObject

private fun Call.skus(product: JsonObject): List<JsonObject> = product.arr("skus")?.map { it.asJsonObject } ?: emptyList()

/** The product and sku of a sku id. */
private fun Call.sku(id: Int?): Pair<JsonObject, JsonObject>? {
    for (product in store.all("products")) skus(product).firstOrNull { it.i("id") == id }?.let { return product to it }
    return null
}

private fun price(sku: JsonObject): Double = sku.d("discount_price")?.takeIf { it > 0.0 } ?: sku.d("original_price") ?: 0.0

private fun Call.productRow(product: JsonObject): JsonObject = product.deepCopy().also { o ->
    val prices = skus(product).map { price(it) }
    o.remove("skus")
    o.remove("specs")
    o["comment_count"] = store.count("product_comments") { it.i("product_id") == product.i("id") }
    if (product.d("min_price") == null) o["min_price"] = prices.minOrNull()
    if (product.d("max_price") == null) o["max_price"] = prices.maxOrNull()
    if (product.i("stock_total") == null) o["stock_total"] = skus(product).sumOf { it.i("stock") ?: 0 }
}

private fun Call.commentRow(c: JsonObject): JsonObject = c.deepCopy().also { o ->
    val u = userOf(c.i("user_id"))
    val anonymous = c.b("is_anonymous")
    o["is_anonymous"] = anonymous
    o["avatar"] = if (anonymous) "" else u?.s("avatar")
    o["nickname"] = if (anonymous) "匿名用户" else u?.s("username")
    o["like_count"] = c.i("like_count") ?: 0
}

private fun Call.cartRow(row: JsonObject): JsonObject {
    val (product, sku) = sku(row.i("sku_id")) ?: (JsonObject() to JsonObject())
    return row.deepCopy().also { o ->
        o["product_name"] = product.s("name")
        o["product_main_picture"] = product.s("main_picture")
        o["product_status"] = product.i("status") ?: 1
        o["sku_name"] = sku.s("name")
        o["sku_picture"] = sku.s("picture")
        o["original_price"] = sku.d("original_price")
        o["discount_price"] = sku.d("discount_price")
        o["stock"] = sku.i("stock")
        o["sku_status"] = sku.i("status") ?: 1
    }
}

private fun Call.couponOf(userCoupon: JsonObject): JsonObject {
    val coupon = store.byId("coupons", userCoupon.i("coupon_id")) ?: JsonObject()
    val expired = userCoupon.i("status") == 0 && (userCoupon.s("expire_at") ?: "9999") < now()
    return obj(
        "id" to userCoupon.i("id"), "coupon_id" to userCoupon.i("coupon_id"), "status" to if (expired) 2 else userCoupon.i("status"),
        "receive_time" to userCoupon.s("created_at"), "use_time" to userCoupon.s("use_time"), "expire_at" to userCoupon.s("expire_at"),
        "name" to coupon.s("name"), "type" to coupon.i("type"), "value" to coupon.d("value"),
        "discount_rate" to coupon.d("discount_rate"), "min_spend" to coupon.d("min_spend")
    )
}

private fun Call.canReceive(coupon: JsonObject): Boolean {
    val taken = store.where("user_coupons") { it.i("coupon_id") == coupon.i("id") }
    return (coupon.s("expire_time") ?: "9999") >= now() &&
        (coupon.i("total_count") == null || taken.size < coupon.i("total_count")!!) &&
        (coupon.i("receive_limit") == null || taken.count { it.i("user_id") == myId } < coupon.i("receive_limit")!!)
}

private fun Call.order(): JsonObject {
    val o = store.byId("orders", need("order_id")) ?: notFound("订单")
    if (o.i("user_id") != meId || o.b("is_deleted")) notFound("订单")
    return o
}

private fun Call.payable(): JsonObject = order().also { if (it.i("status") != 0) throw Fail(400, "订单状态不可支付") }

private fun sign(text: String): String =
    java.security.MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

/** The shipments of an order, as the merchant recorded them (it ships outside the app). */
private fun Call.logisticsOf(o: JsonObject): List<JsonObject> = store.where("logistics") { it.i("order_id") == o.i("id") }

private fun Call.orderView(o: JsonObject): JsonObject = o.deepCopy().also { v ->
    val coupon = store.byId("user_coupons", o.i("user_coupon_id"))?.let { couponOf(it) }
    v["coupon_id"] = coupon?.i("coupon_id")
    v["coupon_name"] = coupon?.s("name")
    v["logistics"] = logisticsOf(o).firstOrNull()
}

private fun Call.setDefault(address: JsonObject) {
    if (address.b("is_default")) store.where("addresses") { it.i("user_id") == meId && it !== address }.forEach { it["is_default"] = false }
}

internal fun Routes.mallRoutes() {
    // products and cart
    open("product/category/list") { store.where("product_categories") { it.i("parent_id") == (i("parent_id") ?: it.i("parent_id")) } }
    open("product/list") {
        page(store.where("products") { (it.i("status") ?: 1) == 1 && (i("category_id") == null || it.i("category_id") == i("category_id")) }
            .sortedWith(compareBy<JsonObject> { it.i("order") ?: 0 }.thenByDescending { it.i("id") })).map { productRow(it) }
    }
    open("product/detail") {
        val product = store.byId("products", need("id")) ?: notFound("商品")
        product["view_count"] = (product.i("view_count") ?: 0) + 1
        productRow(product).also { o ->
            o["comments"] = store.where("product_comments") { it.i("product_id") == product.i("id") }.sortedWith(Routes.NEWEST).take(3).map { commentRow(it) }
        }
    }
    open("product/specs_skus") {
        val product = store.byId("products", need("id")) ?: notFound("商品")
        obj("product_id" to product.i("id"), "specs" to product.arr("specs"), "skus" to product.arr("skus"))
    }
    list("product/comments", "product_comments", open = true, filter = { it.i("product_id") == i("product_id") }) { commentRow(it) }
    on("product/cart/add") {
        val (product, sku) = sku(needInt("sku_id")) ?: notFound("商品规格")
        val number = i("number") ?: 1
        val row = store.first("cart") { it.i("user_id") == meId && it.i("sku_id") == sku.i("id") }
        if (row != null) row["number"] = (row.i("number") ?: 0) + number
        else store.insert("cart", obj("user_id" to meId, "product_id" to product.i("id"), "sku_id" to sku.i("id"), "number" to number))
        null
    }
    list("product/cart/list", "cart", size = 50, filter = { it.i("user_id") == meId }) { cartRow(it) }
    update("product/cart/update", "cart")
    on("product/cart/delete") {
        val ids = p.ints("ids")
        store.remove("cart") { it.i("user_id") == meId && it.i("id") in ids }
        null
    }

    // addresses
    create("address/create", "addresses", before = { o ->
        o["is_default"] = o.b("is_default") || store.count("addresses") { it.i("user_id") == meId } == 0
    }) { setDefault(it); null }
    on("address/update") {
        val a = owned("addresses")
        for ((k, v) in fields().entrySet()) a.add(k, v)
        a["is_default"] = a.b("is_default")
        setDefault(a)
        null
    }
    delete("address/delete", "addresses")
    list("address/list", "addresses", order = compareByDescending<JsonObject> { it.b("is_default") }.thenByDescending { it.i("id") },
        filter = { it.i("user_id") == meId })
    on("address/default") {
        val mine = store.where("addresses") { it.i("user_id") == meId }
        mine.firstOrNull { it.b("is_default") } ?: mine.maxByOrNull { it.i("id") ?: 0 }
    }

    // orders
    on("order/create") {
        val items = p.arr("items")?.map { it.asJsonObject } ?: throw Fail(400, "缺少参数items")
        if (items.isEmpty()) throw Fail(400, "请选择商品")
        val address = store.byId("addresses", needInt("address_id"))?.takeIf { it.i("user_id") == meId } ?: notFound("收货地址")
        val orderId = store.next("orders")
        val lines = items.map { item ->
            val (product, sku) = sku(item.i("sku_id")) ?: notFound("商品规格")
            val number = item.i("number") ?: 1
            obj("id" to store.next("order_items"), "order_id" to orderId, "product_id" to product.i("id"), "sku_id" to sku.i("id"),
                "product_name" to product.s("name"), "sku_name" to sku.s("name"), "sku_image" to (sku.s("picture") ?: product.s("main_picture")),
                "price" to price(sku), "total_price" to price(sku) * number, "number" to number, "is_commented" to false, "created_at" to now())
        }
        val total = lines.sumOf { it.d("total_price")!! }
        val shipping = p.d("shipping_fee") ?: 0.0
        var payable = total + shipping
        val userCoupon = i("user_coupon_id")?.let { id -> store.byId("user_coupons", id)?.takeIf { it.i("user_id") == meId } ?: notFound("优惠券") }
        if (userCoupon != null) {
            val c = couponOf(userCoupon)
            if (c.i("status") != 0) throw Fail(400, "优惠券不可用")
            if (total <= (c.d("min_spend") ?: 0.0)) throw Fail(400, "未达到优惠券使用门槛")
            when (c.i("type")) {
                1 -> payable -= c.d("value") ?: 0.0
                2 -> payable *= (c.d("discount_rate") ?: 100.0) * 0.01
            }
            userCoupon["status"] = 1
            userCoupon["use_time"] = now()
        }
        val final = Math.round(maxOf(0.0, payable) * 100) / 100.0
        val order = obj("id" to orderId, "user_id" to meId, "order_no" to now().filter { it.isDigit() } + orderId, "status" to 0,
            "total_price" to total, "final_price" to final, "shipping_fee" to shipping, "user_note" to s("user_note"),
            "name" to address.s("name"), "phone" to address.s("phone"), "province" to address.s("province"), "city" to address.s("city"),
            "district" to address.s("district"), "address" to address.s("address"), "is_deleted" to false,
            "use_coupon" to (userCoupon != null), "user_coupon_id" to userCoupon?.i("id"), "after_sale_status" to 0, "items" to lines)
        store.insert("orders", order)
        val cartIds = p.ints("cart_ids")
        store.remove("cart") { it.i("user_id") == meId && it.i("id") in cartIds }
        obj("id" to orderId)
    }
    list("order/list", "orders", filter = { it.i("user_id") == meId && !it.b("is_deleted") && ((i("status") ?: -1) == -1 || it.i("status") == i("status")) }) { orderView(it) }
    on("order/detail") { orderView(order()) }
    on("order/count_summary") {
        val mine = store.where("orders") { it.i("user_id") == meId && !it.b("is_deleted") }
        obj("unpaid" to mine.count { it.i("status") == 0 }, "pending_shipment" to mine.count { it.i("status") == 1 },
            "pending_receive" to mine.count { it.i("status") == 2 })
    }
    on("order/cancel") {
        val o = order()
        if (o.i("status") != 0) throw Fail(400, "当前订单不能取消")
        o["status"] = 5
        o["close_time"] = now()
        store.byId("user_coupons", o.i("user_coupon_id"))?.let { it["status"] = 0; it["use_time"] = null }
        null
    }
    on("order/confirm_receive") {
        val o = order()
        if (o.i("status") != 2) throw Fail(400, "当前订单不能确认收货")
        o["status"] = 3
        o["receive_time"] = now()
        null
    }
    on("order/delete") {
        val o = order()
        if (o.i("status") in listOf(1, 2)) throw Fail(400, "订单进行中，不能删除")
        o["is_deleted"] = true
        null
    }
    on("order/comment") {
        val o = order()
        if (o.i("status") !in listOf(3, 4)) throw Fail(400, "确认收货后才能评价")
        val line = o.arr("items")!!.map { it.asJsonObject }.firstOrNull { it.i("id") == i("order_item_id") } ?: notFound("订单商品")
        if (line.b("is_commented")) throw Fail(400, "该商品已评价")
        val c = fields()
        c["user_id"] = meId
        c["order_id"] = o.i("id")
        c["product_id"] = line.i("product_id")
        c["is_anonymous"] = p.b("is_anonymous")
        c["product_name"] = line.s("product_name")
        c["sku_name"] = line.s("sku_name")
        c["sku_image"] = line.s("sku_image")
        store.insert("product_comments", c)
        line["is_commented"] = true
        if (o.arr("items")!!.all { it.asJsonObject.b("is_commented") }) o["status"] = 4
        null
    }
    list("order/my_comments", "product_comments", filter = { it.i("user_id") == meId }) { commentRow(it) }
    on("order/logistics") { logisticsOf(order()) }
    // payment: the pay parameters of the order are handed out, but no payment service ever
    // reports back here, so an order stays unpaid
    on("order/alipay/app_pay") {
        val o = payable()
        val biz = obj("out_trade_no" to o.s("order_no"), "total_amount" to "%.2f".format(o.d("final_price") ?: 0.0), "subject" to "订单${o.s("order_no")}")
        // Alipay's app payment expects this order string to be signed with RSA or RSA2 over all of
        // its sorted parameters, and to include a sign_type field. This string carries only an MD5
        // hex digest of biz_content, so Alipay would refuse it.
        obj("pay_order_string" to "app_id=stand-in&method=alipay.trade.app.pay&charset=utf-8&timestamp=${now()}&biz_content=$biz&sign=${sign(biz.toString())}")
    }
    on("order/wechat/app_pay") {
        val o = payable()
        val prepay = "wx" + o.s("order_no")
        val nonce = sign(prepay + now()).take(16)
        // WeChat Pay's app request needs a registered appid and a sign computed over all sorted
        // key=value fields with the merchant key. Here appid is empty and sign is an MD5 of the
        // prepay id and nonce alone, so WeChat Pay would not accept it.
        obj("appid" to "", "partnerid" to "stand-in", "prepayid" to prepay, "packageValue" to "Sign=WXPay", "noncestr" to nonce,
            "timestamp" to System.currentTimeMillis() / 1000, "sign" to sign("$prepay&$nonce"))
    }

    // coupons
    list("coupon/public", "coupons", filter = { (it.s("expire_time") ?: "9999") >= now() }) { c -> c.deepCopy().also { it["can_receive"] = canReceive(c) } }
    on("coupon/receive") {
        val c = store.byId("coupons", need("coupon_id")) ?: notFound("优惠券")
        if (!canReceive(c)) throw Fail(400, "优惠券已领完或已达领取上限")
        store.insert("user_coupons", obj("user_id" to meId, "coupon_id" to c.i("id"), "status" to 0, "expire_at" to c.s("expire_time")))
        null
    }
    on("coupon/my") {
        val status = i("status") ?: 0
        page(store.where("user_coupons") { it.i("user_id") == meId }.sortedWith(Routes.NEWEST).map { couponOf(it) }.filter { it.i("status") == status })
    }
    on("coupon/user_coupon_detail") {
        couponOf(store.byId("user_coupons", need("user_coupon_id"))?.takeIf { it.i("user_id") == meId } ?: notFound("优惠券"))
    }

    // points and credit
    on("points/summary") {
        obj("points" to (me.i("points") ?: 0),
            "total_withdrawal_money" to store.where("withdrawals") { it.i("user_id") == meId && it.i("status") == 1 }.sumOf { it.d("money") ?: 0.0 })
    }
    list("points/records", "points_records", filter = { it.i("user_id") == meId })
    list("points/withdrawal_records", "withdrawals", filter = { it.i("user_id") == meId })
    on("points/points_ranking") {
        page(store.where("users") { !it.b("is_deleted") }.sortedByDescending { it.i("points") ?: 0 })
            .map { obj("user_id" to it.i("id"), "avatar" to it.s("avatar"), "username" to it.s("username"), "points" to (it.i("points") ?: 0)) }
    }
    on("points/withdrawal_ranking") {
        page(store.where("withdrawals") { it.i("status") == 1 }.groupBy { it.i("user_id") }
            .map { (id, list) -> id to list.sumOf { it.d("money") ?: 0.0 } }.sortedByDescending { it.second })
            .map { (id, money) -> userOf(id).let { obj("user_id" to id, "avatar" to it?.s("avatar"), "username" to it?.s("username"), "money" to money) } }
    }
    on("points/withdrawal") {
        val value = needInt("value")
        val points = me.i("points") ?: 0
        if (value < 100) throw Fail(400, "提现门槛:100积分")
        if (value > points) throw Fail(400, "积分不足")
        need("ali_account")
        need("name")
        me["points"] = points - value
        store.insert("withdrawals", obj("user_id" to meId, "value" to value, "money" to value / 10.0, "ali_account" to s("ali_account"),
            "name" to s("name"), "status" to 0, "reason" to null))
        null
    }
    list("credit/my_records", "credit_records", filter = { it.i("user_id") == meId })
    open("merchant/info/detail") { store.byId("merchants", need("merchant_id")) ?: notFound("商家") }
}
