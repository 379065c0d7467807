// Backend stand-in: the app's own server cannot be had here; this plain replacement lets the app's code run.
package server

import com.google.gson.JsonObject
import okhttp3.mockwebserver.MockResponse

private val LIST_FIELDS = listOf(
    "id", "title", "intro", "status", "activity_status", "cover_url", "participant_count", "min_participant_count",
    "expense", "gathering_time", "gathering_place_province", "gathering_place_city", "gathering_place_district",
    "gathering_place_address", "gathering_place_latitude", "gathering_place_longitude"
)

private fun Call.activityRow(a: JsonObject): JsonObject = JsonObject().also { o ->
    LIST_FIELDS.forEach { o.add(it, a.get(it)) }
    o["tags"] = tagObjects(a.ints("tags"), "activity_tag_categories")
}

private fun Call.registrations(activityId: Int?) = store.where("registrations") { it.i("activity_id") == activityId }

private fun Call.detailView(a: JsonObject): JsonObject = a.deepCopy().also { o ->
    val id = a.i("id")
    val owner = userOf(a.i("user_id"))
    val regs = registrations(id)
    o["username"] = owner?.s("username")
    o["avatar"] = owner?.s("avatar")
    o["user_intro"] = owner?.s("intro")
    o["participant_count"] = a.i("participant_count")
    listOf("has_expense", "has_extra_expense", "has_refund_policy").forEach { o[it] = a.b(it) }
    o["tags"] = tagObjects(a.ints("tags"), "activity_tag_categories")
    o["details"] = a.arr("details")?.mapIndexed { n, e ->
        val d = e.asJsonObject.deepCopy()
        d["id"] = "${id}_$n"
        d["image_url"] = d.s("image")
        d["video_url"] = d.s("video")
        d["cover_url"] = d.s("video_cover")
        d["sort_order"] = n
        d
    } ?: emptyList<JsonObject>()
    o["schedules"] = a.arr("schedules")?.mapIndexed { n, e ->
        e.asJsonObject.deepCopy().also { it["id"] = "${id}_$n"; it["day"] = n + 1; it["sort_order"] = n }
    } ?: emptyList<JsonObject>()
    o["approved_count"] = regs.count { it.i("status") == 1 }
    o["pending_count"] = regs.count { it.i("status") == 0 }
    o["rejected_count"] = regs.count { it.i("status") == 2 }
    o["my_registration"] = regs.lastOrNull { it.i("user_id") == myId }?.let { obj("status" to it.i("status")) }
}

private fun Call.activity(key: String = "activity_id"): JsonObject = store.byId("activities", need(key)) ?: notFound("活动")

private fun Call.ownActivity(id: Any?): JsonObject {
    val a = store.byId("activities", id) ?: notFound("活动")
    if (a.i("user_id") != meId) throw Fail(403, "只有发起人可以操作")
    return a
}

private fun Call.participated(a: JsonObject) =
    store.first("registrations") { it.i("activity_id") == a.i("id") && it.i("user_id") == meId && it.i("status") in listOf(0, 1, 5) } != null

internal fun Routes.activityRoutes() {
    // no reviewer here: a new activity passes review at once (status 1) and waits for its organizer to publish it (activity_status 0)
    create("activity/create", "activities", before = { o ->
        o["status"] = 1
        o["activity_status"] = 0
    }) { obj("success" to true, "id" to it.i("id")) }
    update("activity/update", "activities")
    open("activity/list") {
        val tag = i("tag_id")
        // the app sends its tabs' status already mapped: 1 报名中 (activity_status 1), 2 进行中 (3), 3 已结束 (4)
        val status = i("status")?.let { when (it) { 2 -> 3; 3 -> 4; else -> it } }
        page(store.where("activities") { a ->
            a.i("status") == 1 && (tag == null || tag in a.ints("tags")) && (status == null || a.i("activity_status") == status)
        }.sortedWith(Routes.NEWEST)).map { activityRow(it) }
    }
    open("activity/detail") { detailView(activity()) }
    open("activity/members") {
        val a = activity()
        val leader = brief(a.i("user_id")).also { it["id"] = "leader_${a.s("id")}"; it["is_leader"] = true; it["joined_at"] = a.s("created_at") }
        page(listOf(leader) + registrations(a.i("id")).filter { it.i("status") == 1 }.map { r ->
            brief(r.i("user_id")).also { it["id"] = r.s("id"); it["is_leader"] = false; it["joined_at"] = r.s("updated_at") }
        })
    }
    on("activity/registrations") {
        val a = ownActivity(need("activity_id"))
        registrations(a.i("id")).sortedWith(Routes.NEWEST).map { r ->
            brief(r.i("user_id")).also {
                it["id"] = r.s("id"); it["user_id"] = r.s("user_id"); it["created_at"] = r.s("created_at"); it["status"] = r.i("status")
                // a rejected sign-up shows the organizer's reason
                it["reason"] = if (r.i("status") == 2) r.s("reject_reason") else r.s("reason")
            }
        }
    }
    open("activity/status_records") {
        store.where("activity_status_records") { it.i("activity_id") == i("activity_id") }.sortedWith(Routes.NEWEST).map { r ->
            brief(r.i("user_id")).also { it["user_id"] = r.s("user_id"); it["created_at"] = r.s("created_at"); it["activity_status"] = r.i("activity_status"); it["content"] = r.s("content") }
        }
    }
    open("activity/tags") { store.all("activity_tag_categories") }
    list("activity/my_activities", "activities", filter = { it.i("user_id") == meId }) {
        obj("id" to it.i("id"), "title" to it.s("title"), "cover_url" to it.s("cover_url"))
    }
    list("activity/my_published_activities", "activities", filter = { it.i("user_id") == meId }) { activityRow(it) }
    list("activity/my_list", "activities", filter = { it.i("user_id") == meId }) { activityRow(it) }
    list("activity/my_participated_activities", "activities", filter = { participated(it) }) { activityRow(it) }
    on("activity/my_activity_info") {
        val latest = store.where("activities") { it.i("user_id") == meId }.maxByOrNull { it.i("id") ?: 0 }
        obj("participated_count" to store.count("activities") { participated(it) },
            "published_count" to store.count("activities") { it.i("user_id") == meId },
            "latest_activity" to latest?.let { obj("id" to it.i("id"), "title" to it.s("title"), "status" to it.i("status"), "activity_status" to it.i("activity_status")) })
    }
    on("activity/my_registration") {
        store.where("registrations") { it.i("activity_id") == i("activity_id") && it.i("user_id") == meId }.lastOrNull()
            ?.let { obj("id" to it.s("id"), "status" to it.i("status"), "reason" to it.s("reason"), "reject_reason" to it.s("reject_reason"), "created_at" to it.s("created_at")) }
    }
    on("activity/register") {
        val a = activity()
        if (a.i("user_id") == meId) throw Fail(400, "不能报名自己发起的活动")
        if (a.i("status") != 1 || a.i("activity_status") != 1) throw Fail(400, "活动当前不在报名中")
        if (participated(a)) throw Fail(400, "你已报名该活动")
        store.insert("registrations", obj("activity_id" to a.i("id"), "user_id" to meId, "reason" to s("reason"), "status" to 0))
        null
    }
    on("activity/update_registration_status") {
        val r = store.byId("registrations", need("id")) ?: notFound("报名")
        ownActivity(r.i("activity_id"))
        r["status"] = needInt("status")
        r["reject_reason"] = if (r.i("status") == 2) s("reason") else null
        r["updated_at"] = now()
        null
    }
    on("activity/update_status") {
        val a = ownActivity(need("id"))
        val status = needInt("activity_status")
        a["activity_status"] = status
        if (status == 5) a["cancellation_reason"] = s("reason")
        store.insert("activity_status_records", obj("activity_id" to a.i("id"), "user_id" to meId, "activity_status" to status, "content" to s("reason")))
        null
    }
    // no text generation here: the plan is the prompt itself, as one raw JSON object streamed in chunks
    on("activity/ai_plan") {
        val text = need("input_text")
        val plan = obj("title" to text, "intro" to text, "detailArr" to listOf(obj("type" to 0, "content" to text)),
            "schedules" to listOf(obj("day" to 1, "title" to "第1天", "content" to text)),
            "equipmentSuggestions" to "", "importantNotes" to "").toString()
        MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setChunkedBody(plan, 256)
    }
}
