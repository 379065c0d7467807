// Backend stand-in: the app's own server cannot be had here; this plain replacement lets the app's code run.
package server

import com.google.gson.JsonObject

private val CATEGORIES = linkedMapOf(1 to "赞和收藏", 2 to "评论", 3 to "新增关注", 4 to "系统通知")

private val PREVIEW = mapOf(
    2 to "[图片]", 3 to "[视频]", 4 to "[语音]", 5 to "[阅后即焚]", 6 to "[位置]",
    7 to "[活动]", 8 to "[名片]", 9 to "[动态]", 10 to "[文件]"
)

// ---------- conversations ----------

internal fun Call.members(c: JsonObject): List<Int> =
    if (c.i("chat_type") == 1) groupMembers(store.byId("groups", c.i("group_id"))).mapNotNull { it.i("user_id") }
    else c.ints("user_ids")

internal fun Call.isMember(c: JsonObject, id: Int? = myId): Boolean = id != null && id in members(c)

/** The per-user state of a conversation: unread, muted, hidden, cleared (last message id cleared). */
internal fun Call.state(c: JsonObject, id: Int = meId): JsonObject {
    val all = c.getAsJsonObject("state") ?: JsonObject().also { c.add("state", it) }
    return all.getAsJsonObject(id.toString())
        ?: obj("unread" to 0, "muted" to false, "hidden" to false, "cleared" to 0).also { all.add(id.toString(), it) }
}

private fun Call.privateConversation(other: Int): JsonObject =
    store.first("conversations") { it.i("chat_type") == 0 && it.ints("user_ids").toSet() == setOf(meId, other) }
        ?: store.insert("conversations", obj(
            "chat_type" to 0, "user_ids" to listOf(meId, other), "from_user_id" to meId, "to_user_id" to other,
            "touched" to store.next("touch")
        ))

internal fun Call.groupConversation(g: JsonObject): JsonObject {
    store.byId("conversations", g.i("conversation_id"))?.let { return it }
    val c = store.insert("conversations", obj("chat_type" to 1, "group_id" to g.i("id"), "touched" to store.next("touch")))
    g["conversation_id"] = c.i("id")
    return c
}

private fun Call.conversation(key: String = "conversation_id"): JsonObject {
    val c = store.byId("conversations", need(key)) ?: notFound("会话")
    if (!isMember(c)) throw Fail(403, "不在该会话中")
    return c
}

private fun Call.preview(m: JsonObject?): String = when {
    m == null -> ""
    m.i("status") == 3 -> "${m.s("username") ?: userOf(m.i("from_user_id"))?.s("username")}撤回了一条消息"
    else -> PREVIEW[m.i("type")] ?: m.s("content") ?: ""
}

private fun Call.conversationView(c: JsonObject): JsonObject {
    val st = state(c)
    val group = store.byId("groups", c.i("group_id"))
    val o = obj(
        "id" to c.i("id"), "status" to 0, "chat_type" to c.i("chat_type"), "last_message_id" to c.s("last_message_id"),
        "from_user_id" to c.s("from_user_id"), "to_user_id" to c.s("to_user_id"), "group_id" to c.s("group_id"),
        "group_name" to group?.s("name"), "tags" to (group?.arr("tags") ?: json(listOf<String>())),
        "last_message" to preview(store.byId("messages", c.i("last_message_id"))),
        "last_message_update_at" to (c.s("last_message_update_at") ?: c.s("created_at")), "updated_at" to c.s("updated_at"),
        "unread_count" to st["unread"].asInt, "is_muted" to st["muted"].asBoolean
    )
    if (group != null) {
        o["username"] = group.s("name")
        o["avatar"] = group.s("avatar")
    } else {
        val other = members(c).firstOrNull { it != meId } ?: meId
        val u = userOf(other)
        o["username"] = u?.s("username")
        o["avatar"] = u?.s("avatar")
        o["system_role"] = u?.i("system_role")
        o["isMutual"] = follows(meId, other) && follows(other, meId)
        o["followed"] = follows(other, meId)
        o["following"] = follows(meId, other)
    }
    return o
}

// ---------- messages ----------

internal fun Call.messageView(m: JsonObject, quote: Boolean = true): JsonObject = m.deepCopy().also { o ->
    o.remove("deleted_for")
    val u = userOf(m.i("from_user_id"))
    o["username"] = u?.s("username")
    o["avatar"] = u?.s("avatar")
    o["bubble_id"] = u?.s("bubble_id")
    val c = store.byId("conversations", m.i("conversation_id"))
    if (c?.i("chat_type") == 1) {
        val member = groupMembers(store.byId("groups", c.i("group_id"))).firstOrNull { it.i("user_id") == m.i("from_user_id") }
        o["group_nickname"] = member?.s("group_nickname")
        o["role"] = member?.i("role")
    }
    if (quote) store.byId("messages", m.s("quote_message_id")?.ifEmpty { null })?.let { o["quote_message"] = messageView(it, false) }
}

private fun Call.message(): JsonObject {
    val m = store.byId("messages", need(if (p.has("message_id")) "message_id" else "id")) ?: notFound("消息")
    if (!isMember(store.byId("conversations", m.i("conversation_id")) ?: notFound("会话"))) throw Fail(403, "不在该会话中")
    return m
}

private fun Call.send(): JsonObject {
    val c = when {
        !s("conversation_id").isNullOrEmpty() -> conversation()
        !s("group_id").isNullOrEmpty() -> groupConversation(store.byId("groups", s("group_id")) ?: notFound("群聊"))
        else -> privateConversation(userOf(need("to_user_id"))?.i("id") ?: notFound("用户"))
    }
    if (!isMember(c)) throw Fail(403, "你不在该群聊中")
    val group = c.i("chat_type") == 1
    val other = if (group) null else members(c).firstOrNull { it != meId }
    if (blocks(other, meId)) throw Fail(400, "对方已将你拉黑，无法发送消息")
    val m = fields("conversation_id", "group_id", "to_user_id", "from_user_id")
    m["conversation_id"] = c.i("id")
    m["from_user_id"] = meId
    m["to_user_id"] = other
    m["chat_type"] = if (group) 1 else 0
    m["type"] = i("type") ?: 1
    m["longitude"] = p.d("longitude") ?: 0.0
    m["latitude"] = p.d("latitude") ?: 0.0
    m["status"] = 1
    m["destroyed"] = false
    s("file_url")?.takeIf { it.isNotEmpty() }?.let { url ->
        val name = url.substringAfterLast('/')
        m["file_name"] = name
        m["file_ext"] = name.substringAfterLast('.', "")
        m["file_size"] = srv.fileSize(url) ?: 0
    }
    val saved = store.insert("messages", m)
    c["last_message_id"] = saved.i("id")
    c["last_message_update_at"] = saved.s("created_at")
    c["updated_at"] = saved.s("created_at")
    c["touched"] = store.next("touch")
    val view = messageView(saved)
    state(c)["hidden"] = false
    for (member in members(c).filter { it != meId }) {
        val st = state(c, member)
        st["hidden"] = false
        st["unread"] = st["unread"].asInt + 1
        srv.push(member, "chat_message", view)
    }
    return view
}

// ---------- groups ----------

internal fun groupMembers(g: JsonObject?): List<JsonObject> = g?.arr("members")?.map { it.asJsonObject } ?: emptyList()

private fun Call.memberView(m: JsonObject): JsonObject {
    val u = userOf(m.i("user_id"))
    return obj(
        "user_id" to m.s("user_id"), "username" to u?.s("username"), "avatar" to u?.s("avatar"),
        "group_nickname" to m.s("group_nickname"), "role" to (m.i("role") ?: 0)
    )
}

private fun Call.groupView(g: JsonObject): JsonObject {
    val c = groupConversation(g)
    val mine = groupMembers(g).firstOrNull { it.i("user_id") == myId }
    val members = groupMembers(g).sortedByDescending { it.i("role") ?: 0 }
    return obj(
        "id" to g.s("id"), "conversation_id" to c.s("id"), "avatar" to g.s("avatar"), "name" to g.s("name"),
        "group_nickname" to mine?.s("group_nickname"), "cover" to g.s("cover"), "announcement" to g.s("announcement"),
        "member_count" to members.size, "role" to (mine?.i("role") ?: 0), "is_public" to g.b("is_public"),
        "is_joined" to (mine != null), "is_muted" to (mine != null && state(c)["muted"].asBoolean),
        "members" to members.map { memberView(it) }, "tags" to (g.arr("tags") ?: json(listOf<String>()))
    )
}

private fun Call.group(key: String = "group_id"): JsonObject = store.byId("groups", need(key)) ?: notFound("群聊")

private fun Call.addMember(g: JsonObject, id: Int, role: Int = 0) {
    if (groupMembers(g).none { it.i("user_id") == id }) {
        val list = g.arr("members") ?: com.google.gson.JsonArray().also { g.add("members", it) }
        list.add(obj("user_id" to id, "role" to role, "group_nickname" to null, "joined_at" to now()))
    }
}

// ---------- notifications ----------

private fun Call.notificationView(n: JsonObject): JsonObject = n.deepCopy().also { o ->
    val sender = userOf(n.i("sender_id"))
    o["notification_id"] = n.s("id")
    o["sender_name"] = sender?.s("username")
    o["sender_avatar"] = sender?.s("avatar")
    o["isMutual"] = follows(meId, n.i("sender_id")) && follows(n.i("sender_id"), meId)
    o["isFollowed"] = follows(n.i("sender_id"), meId)
    o["isFollowing"] = follows(meId, n.i("sender_id"))
}

internal fun Routes.chatRoutes() {
    on("chat/conversation/create") {
        val other = userOf(need("to_user_id"))?.i("id") ?: notFound("用户")
        val c = privateConversation(other)
        state(c)["hidden"] = false
        conversationView(c)
    }
    on("chat/conversations") {
        page(store.where("conversations") { isMember(it) && !state(it)["hidden"].asBoolean }
            .sortedByDescending { it.i("touched") ?: 0 }).map { conversationView(it) }
    }
    on("chat/conversation/messages") {
        val c = conversation()
        val cleared = state(c)["cleared"].asInt
        val all = store.where("messages") { m ->
            m.i("conversation_id") == c.i("id") && m.i("id")!! > cleared && meId !in m.ints("deleted_for")
        }.sortedBy { it.i("id") }
        val size = i("page_size") ?: 30
        val end = all.size - ((i("page") ?: 1) - 1) * size
        (if (end <= 0) emptyList() else all.subList(maxOf(0, end - size), end)).map { messageView(it) }
    }
    on("chat/message/send") { send() }
    on("chat/message/detail") { messageView(message()) }
    on("chat/message/revoke") {
        val m = message()
        val c = store.byId("conversations", m.i("conversation_id"))!!
        // a group's owner (role 2) and admins (role 1) may withdraw any message in that group
        val admin = (groupMembers(store.byId("groups", c.i("group_id"))).firstOrNull { it.i("user_id") == meId }?.i("role") ?: 0) >= 1
        if (m.i("from_user_id") != meId && !admin) throw Fail(403, "只能撤回自己的消息")
        m["status"] = 3
        m["updated_at"] = now()
        for (member in members(c).filter { it != meId }) {
            srv.push(member, "system_message", obj("type" to 1, "conversation_id" to c.s("id"), "id" to m.s("id")))
        }
        messageView(m)
    }
    on("chat/message/delete") {
        val m = message()
        m["deleted_for"] = m.ints("deleted_for") + meId
        null
    }
    on("chat/message/update") {
        val m = message()
        if (p.has("destroyed")) m["destroyed"] = p.b("destroyed")
        null
    }
    on("chat/message/mark_read") {
        val st = state(conversation())
        st["unread"] = maxOf(0, st["unread"].asInt - p.strings("message_ids").size)
        null
    }
    on("chat/conversation/mark_all_read") { state(conversation())["unread"] = 0; null }
    on("chat/conversation/clear_messages") {
        val c = conversation()
        state(c)["cleared"] = c.i("last_message_id") ?: 0
        state(c)["unread"] = 0
        null
    }
    on("chat/conversation/delete") {
        val st = state(conversation())
        st["hidden"] = true
        st["unread"] = 0
        null
    }
    on("chat/conversation/delete_all") {
        store.where("conversations") { isMember(it) }.forEach { state(it)["hidden"] = true; state(it)["unread"] = 0 }
        null
    }
    on("chat/conversation/mute") { state(conversation())["muted"] = true; null }
    on("chat/conversation/unmute") { state(conversation())["muted"] = false; null }
    on("chat/conversation/mute_status") { obj("is_muted" to state(conversation())["muted"].asBoolean) }

    // groups
    on("chat/group/detail") { groupView(group("id")) }
    open("chat/group/info") { groupView(group("id")) }
    on("chat/group/members") { page(groupMembers(group("id")).sortedByDescending { it.i("role") ?: 0 }).map { memberView(it) } }
    open("chat/groups/by-owner") { store.where("groups") { it.i("owner_id") == i("user_id") }.map { groupView(it) } }
    open("chat/groups/public") { page(store.where("groups") { it.b("is_public") }).map { groupView(it) } }
    on("chat/group/join") {
        addMember(group(), meId)
        null
    }
    on("chat/group/leave") {
        val g = group()
        if (g.i("owner_id") == meId) throw Fail(400, "群主不能退出群聊")
        g["members"] = groupMembers(g).filter { it.i("user_id") != meId }
        null
    }
    on("chat/group/invite") {
        val g = group()
        if (groupMembers(g).none { it.i("user_id") == meId }) throw Fail(403, "你不在该群聊中")
        p.ints("user_ids").filter { userOf(it) != null }.forEach { addMember(g, it) }
        null
    }
    on("chat/group/update") {
        val g = group()
        if ((groupMembers(g).firstOrNull { it.i("user_id") == meId }?.i("role") ?: 0) < 1) throw Fail(403, "只有群主或管理员可以修改")
        for (k in listOf("name", "avatar", "cover", "announcement")) s(k)?.let { g[k] = it }
        null
    }
    on("chat/group/update_nickname") {
        val mine = groupMembers(group()).firstOrNull { it.i("user_id") == meId } ?: throw Fail(403, "你不在该群聊中")
        mine["group_nickname"] = s("group_nickname")
        null
    }

    // notifications
    list("notification/", "notifications", filter = { it.i("user_id") == meId && (s("category").isNullOrEmpty() || it.i("category") == i("category")) }) {
        notificationView(it)
    }
    on("notification/category_read") {
        store.where("notifications") { it.i("user_id") == meId && it.i("category") == i("category") }.forEach { it["read"] = true }
        null
    }
    on("notification/category_stats") {
        val mine = store.where("notifications") { it.i("user_id") == meId }.sortedWith(Routes.NEWEST)
        obj("categories" to CATEGORIES.map { (id, name) ->
            val list = mine.filter { it.i("category") == id }
            obj("category" to id, "category_name" to name, "unread_count" to list.count { !it.b("read") },
                "last_notification" to list.firstOrNull()?.let { notificationView(it) })
        })
    }
}
