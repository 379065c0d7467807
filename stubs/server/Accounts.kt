// Backend stand-in: the app's own server cannot be had here; this plain replacement lets the app's code run.
package server

import com.google.gson.JsonObject
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

// ---------- users and relations, shared by all areas ----------

internal fun Call.userOf(id: Any?): JsonObject? = store.byId("users", id)

internal fun Call.follows(from: Int?, to: Int?): Boolean =
    from != null && to != null && store.first("follows") { it.i("user_id") == from && it.i("target_id") == to } != null

internal fun Call.blocks(from: Int?, to: Int?): Boolean =
    from != null && to != null && store.first("blocks") { it.i("user_id") == from && it.i("target_id") == to } != null

internal fun Call.followers(id: Int) = store.where("follows") { it.i("target_id") == id }
internal fun Call.following(id: Int) = store.where("follows") { it.i("user_id") == id }

internal fun age(birthday: String?): Int? {
    val year = birthday?.take(4)?.toIntOrNull() ?: return null
    return java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - year
}

/** Kilometres between a user and a point, null when either has no position. */
internal fun distance(u: JsonObject, lat: Double?, lon: Double?): Double? {
    val la = u.d("latitude") ?: return null
    val lo = u.d("longitude") ?: return null
    if (lat == null || lon == null || (la == 0.0 && lo == 0.0) || (lat == 0.0 && lon == 0.0)) return null
    val r = Math.toRadians(1.0)
    val h = sin((lat - la) * r / 2).pow(2) + cos(la * r) * cos(lat * r) * sin((lon - lo) * r / 2).pow(2)
    return Math.round(2 * 6371.0 * asin(sqrt(h)) * 10) / 10.0
}

internal fun Call.distanceTo(u: JsonObject): Double? = user?.let { distance(u, it.d("latitude"), it.d("longitude")) }

/** The short user fields embedded in lists. */
internal fun Call.brief(id: Any?): JsonObject {
    val u = userOf(id) ?: JsonObject()
    return obj(
        "user_id" to u.i("id"), "username" to (u.s("username") ?: "已注销用户"), "avatar" to (u.s("avatar") ?: ""),
        "is_verified" to u.b("is_verified"), "system_role" to (u.i("system_role") ?: 0), "birthday" to u.s("birthday"),
        "age" to age(u.s("birthday")), "height" to (u.i("height") ?: 0), "weight" to (u.i("weight") ?: 0),
        "role" to (u.i("role") ?: 0), "intention" to u.arr("intention"), "intro" to u.s("intro"),
        "last_login" to u.s("last_login"), "distance" to distanceTo(u)
    )
}

/** base/userinfo: the stored user with the counters the screens show. */
internal fun Call.fullUser(u: JsonObject): JsonObject = u.deepCopy().also { o ->
    val id = u.i("id")!!
    val fans = followers(id).map { it.i("user_id") }
    val follow = following(id).map { it.i("target_id") }
    o["fans_count"] = fans.size
    o["following_count"] = follow.size
    o["mutual_count"] = fans.count { it in follow }
    o["posts_count"] = store.count("posts") { it.i("user_id") == id }
    o["visitors_count"] = store.count("visits") { it.i("target_id") == id && !it.b("read") }
}

/** user/get: another user as seen by the caller. */
internal fun Call.otherUser(u: JsonObject): JsonObject {
    val id = u.i("id")!!
    val group = store.first("groups") { it.i("owner_id") == id }
    val merchant = store.first("merchants") { it.i("user_id") == id }
    return fullUser(u).also { o ->
        listOf("phone", "email", "qq_open_id", "wx_union_id", "wx_open_id", "apple_token", "ip_address").forEach { o.remove(it) }
        o["distance"] = distanceTo(u)
        o["is_followed"] = follows(id, myId)
        o["is_following"] = follows(myId, id)
        o["is_mutual"] = follows(id, myId) && follows(myId, id)
        o["is_blocked"] = blocks(id, myId)
        o["is_block"] = blocks(myId, id)
        o["is_merchant"] = merchant != null
        o["merchant_name"] = merchant?.s("name")
        o["merchant_id"] = merchant?.s("id")
        o["has_group"] = group != null
        o["group_name"] = group?.s("name")
    }
}

/** A row of the follower / following lists (also the fans beans). */
internal fun Call.relationRow(id: Int?, at: String?): JsonObject = brief(id).also {
    it["following"] = follows(myId, id)
    it["followed"] = follows(id, myId)
    it["is_mutual"] = follows(myId, id) && follows(id, myId)
    it["created_at"] = at
    it["follow_time"] = at
}

internal fun Call.notify(to: Int?, category: Int, type: Int, targetId: Any?, content: String) {
    if (to == null || to == myId) return
    store.insert("notifications", obj(
        "user_id" to to, "sender_id" to myId, "category" to category, "type" to type,
        "target_id" to targetId?.toString(), "content" to content, "read" to false, "anonymous" to false
    ))
}

private fun Call.login(user: JsonObject): JsonObject {
    user["last_login"] = now()
    return obj("id" to user.i("id"), "username" to user.s("username"), "access_token" to srv.issueToken(user.i("id")!!))
}

private fun Call.loginBy(field: String, value: String): JsonObject {
    val user = store.first("users") { it.s(field) == value && !it.b("is_deleted") }
        ?: srv.newUser(obj(field to value, "username" to (s("username") ?: "用户"), "avatar" to (s("avatar") ?: "")))
    return login(user)
}

internal fun Routes.accountRoutes() {
    open("base/send_sms_code") {
        srv.newSmsCode(need("phone"))
        null
    }
    open("base/login_by_phone_code") {
        val phone = need("phone")
        if (!srv.takeSmsCode(phone, s("code"))) throw Fail(400, "验证码错误")
        val user = store.first("users") { it.s("phone") == phone && !it.b("is_deleted") } ?: srv.newUser(obj("phone" to phone))
        login(user)
    }
    open("base/login_by_qq") { loginBy("qq_open_id", need("open_id")) }
    open("base/login_by_wechat") { loginBy("wx_union_id", need("union_id")) }
    on("base/bind_phone") {
        val phone = need("phone")
        if (!srv.takeSmsCode(phone, s("code"))) throw Fail(400, "验证码错误")
        if (store.first("users") { it.s("phone") == phone && it.i("id") != meId && !it.b("is_deleted") } != null) {
            throw Fail(400, "该手机号已被绑定")
        }
        me["phone"] = phone
        null
    }
    on("base/bind_qq") { me["qq_open_id"] = s("open_id")?.ifEmpty { null }; null }
    on("base/bind_wechat") { me["wx_union_id"] = s("union_id")?.ifEmpty { null }; null }
    on("base/userinfo") { fullUser(me) }

    open("user/get") { otherUser(userOf(need("user_id"))?.takeUnless { it.b("is_deleted") } ?: notFound("用户")) }
    on("user/update_profile") {
        val f = fields()
        f.s("bubble_id")?.let { f["bubble_id"] = it.toIntOrNull() ?: 0 }
        for ((k, v) in f.entrySet()) me.add(k, v)
        me["updated_at"] = now()
        null
    }
    on("user/update_location") {
        me["longitude"] = p.d("longitude") ?: 0.0
        me["latitude"] = p.d("latitude") ?: 0.0
        null
    }
    on("user/deactivate") {
        me["is_deleted"] = true
        me["is_active"] = false
        srv.dropTokens(meId)
        null
    }
    on("user/search_by_name") {
        val name = s("username") ?: ""
        page(store.where("users") { !it.b("is_deleted") && it.s("username")!!.contains(name) }).map { nearbyRow(it, null, null) }
    }
    on("user/nearby") {
        val lat = p.d("latitude")
        val lon = p.d("longitude")
        val roles = p.ints("roleArr")
        val statuses = p.ints("relationStatusArr")
        val intentions = p.ints("intentionArr")
        val users = store.where("users") { u ->
            val id = u.i("id")
            id != meId && !u.b("is_deleted") && !blocks(id, meId) && !blocks(meId, id) &&
                (roles.isEmpty() || u.i("role") in roles) &&
                (statuses.isEmpty() || u.i("relation_status") in statuses) &&
                (intentions.isEmpty() || u.ints("intention").any { it in intentions })
        }.map { it to distance(it, lat, lon) }.sortedBy { it.second ?: Double.MAX_VALUE }
        page(users, 40).map { (u, km) -> nearbyRow(u, lat, lon).also { it["distance"] = km } }
    }
    on("chat/unread_count") {
        val chats = store.where("conversations") { isMember(it) }.sumOf { state(it)["unread"].asInt }
        val notices = store.count("notifications") { it.i("user_id") == meId && !it.b("read") }
        obj("count" to chats + notices, "unread_count" to chats, "notification_count" to notices)
    }

    // relations
    on("relation/follow") {
        val target = userOf(need("target_id"))?.i("id") ?: notFound("用户")
        if (target == meId) throw Fail(400, "不能关注自己")
        if (!follows(meId, target)) {
            store.insert("follows", obj("user_id" to meId, "target_id" to target))
            notify(target, 3, 3, meId, "关注了你")
        }
        null
    }
    on("relation/unfollow") {
        val target = needInt("target_id")
        store.remove("follows") { it.i("user_id") == meId && it.i("target_id") == target }
        null
    }
    on("relation/block") {
        val target = userOf(need("target_id"))?.i("id") ?: notFound("用户")
        if (!blocks(meId, target)) store.insert("blocks", obj("user_id" to meId, "target_id" to target))
        store.remove("follows") { (it.i("user_id") == meId && it.i("target_id") == target) || (it.i("user_id") == target && it.i("target_id") == meId) }
        null
    }
    on("relation/unblock") {
        val target = needInt("target_id")
        store.remove("blocks") { it.i("user_id") == meId && it.i("target_id") == target }
        null
    }
    list("relation/my/blocklist", "blocks", filter = { it.i("user_id") == meId }) { brief(it.i("target_id")).also { o -> o["created_at"] = it.s("created_at") } }
    list("relation/my/followers", "follows", filter = { it.i("target_id") == meId }) { relationRow(it.i("user_id"), it.s("created_at")) }
    list("relation/my/following", "follows", filter = { it.i("user_id") == meId }) { relationRow(it.i("target_id"), it.s("created_at")) }
    list("relation/my/mutual", "follows", filter = { it.i("user_id") == meId && follows(it.i("target_id"), meId) }) {
        relationRow(it.i("target_id"), it.s("created_at"))
    }
    list("user/fans", "follows", filter = { it.i("target_id") == meId }) { relationRow(it.i("user_id"), it.s("created_at")) }
    list("user/following", "follows", filter = { it.i("user_id") == meId }) { relationRow(it.i("target_id"), it.s("created_at")) }
    list("user/mutual_followers", "follows", filter = { it.i("user_id") == meId && follows(it.i("target_id"), meId) }) {
        relationRow(it.i("target_id"), it.s("created_at"))
    }
    prefix("relation/status/") {
        val other = path.removePrefix("relation/status/").toIntOrNull()
        obj("is_following" to follows(meId, other), "is_mutual" to (follows(meId, other) && follows(other, meId)))
    }

    // visits
    on("visit/create") {
        val target = userOf(need("user_id"))?.i("id") ?: notFound("用户")
        if (target != meId) {
            val visit = store.first("visits") { it.i("user_id") == meId && it.i("target_id") == target }
                ?: store.insert("visits", obj("user_id" to meId, "target_id" to target))
            visit["updated_at"] = now()
            visit["read"] = false
        }
        null
    }
    list("visit/visitors", "visits", order = compareByDescending { it.s("updated_at") }, filter = { it.i("target_id") == meId }) {
        brief(it.i("user_id")).also { o ->
            o["user_id"] = meId
            o["visitor_id"] = it.i("user_id")
            o["updated_at"] = it.s("updated_at")
            o["read"] = it.b("read")
        }
    }
    list("visit/my_visits", "visits", order = compareByDescending { it.s("updated_at") }, filter = { it.i("user_id") == meId }) {
        brief(it.i("target_id")).also { o -> o["updated_at"] = it.s("updated_at") }
    }
    on("visit/mark_all_read") {
        store.where("visits") { it.i("target_id") == meId }.forEach { it["read"] = true }
        null
    }

    // album
    val bySort = compareBy<JsonObject> { it.i("sort_order") ?: 0 }.thenBy { it.i("id") ?: 0 }
    create("album/add", "album", before = { o ->
        o["is_hidden"] = false
        o["sort_order"] = (store.where("album") { it.i("user_id") == meId }.maxOfOrNull { it.i("sort_order") ?: 0 } ?: 0) + 1
    })
    list("album/my_album", "album", order = bySort, filter = { it.i("user_id") == meId })
    open("album/list") {
        val owner = needInt("user_id")
        store.where("album") { it.i("user_id") == owner && !it.b("is_hidden") }.sortedWith(bySort)
            .map { obj("id" to it.s("id"), "image_url" to it.s("image_url"), "created_at" to it.s("created_at")) }
    }
    on("album/hide") {
        val o = owned("album")
        o["is_hidden"] = !o.b("is_hidden")
        null
    }
    delete("album/remove", "album")
    on("album/sort") {
        for (e in p.arr("updates") ?: throw Fail(400, "缺少参数updates")) {
            val u = e.asJsonObject
            store.byId("album", u.i("id"))?.takeIf { it.i("user_id") == meId }?.set("sort_order", u.i("sort_order"))
        }
        null
    }
}

private fun Call.nearbyRow(u: JsonObject, lat: Double?, lon: Double?): JsonObject = brief(u.i("id")).also {
    it["id"] = u.s("id")
    if (lat != null) it["distance"] = distance(u, lat, lon)
}
