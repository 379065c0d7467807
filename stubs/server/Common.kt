// Backend stand-in: the app's own server cannot be had here; this plain replacement lets the app's code run.
package server

import java.util.Base64

private fun Call.reportRow(r: com.google.gson.JsonObject): com.google.gson.JsonObject = r.deepCopy().also { o ->
    val targetUser = userOf(r.s("target_user_id")?.ifEmpty { null } ?: if (r.i("type") == 1) r.s("target_id") else null)
    o["desc"] = r.s("description")
    o["target_title"] = when (r.i("type")) {
        1 -> targetUser?.s("username")
        2 -> store.byId("posts", r.s("target_id"))?.s("content")
        3 -> store.byId("comments", r.s("target_id"))?.s("content")
        else -> store.byId("messages", r.s("message_id"))?.s("content")
    }
    o["target_username"] = targetUser?.s("username")
    o["target_user_avatar"] = targetUser?.s("avatar")
    o["target_user_id"] = targetUser?.s("id")
}

internal fun Routes.commonRoutes() {
    on("common/token") {
        val policy = obj("scope" to "standin:${s("key") ?: ""}", "deadline" to System.currentTimeMillis() / 1000 + 3600).toString()
        val b64 = Base64.getUrlEncoder()
        // The signature is 20 random bytes. A real Qiniu upload token carries an HMAC-SHA1 of the
        // encoded policy made with the secret key, so Qiniu would reject this token. The upload
        // route here never reads it.
        val sign = ByteArray(20).also { srv.random.nextBytes(it) }
        "standin:${b64.encodeToString(sign)}:${b64.encodeToString(policy.toByteArray())}"
    }
    create("report/create", "reports", before = { it["status"] = 0; it["result_desc"] = null })
    list("report/my_reports", "reports", filter = { it.i("user_id") == meId }) { reportRow(it) }
    open("system_article/get") { store.byId("articles", need("id")) ?: notFound("文章") }
    for (page in listOf("user", "activity")) open("system_article/list_for_${page}_page") {
        store.where("articles") { it.s("page").isNullOrEmpty() || it.s("page") == page }.sortedWith(Routes.NEWEST)
            .map { obj("id" to it.i("id"), "title" to it.s("title"), "cover_url" to it.s("cover_url")) }
    }
    open("version/latest") {
        store.where("versions") { it.s("platform").isNullOrEmpty() || it.s("platform") == s("platform") }.maxByOrNull { it.i("id") ?: 0 }
    }
    open("push_sound/list") { store.all("push_sounds") }
    // real-name check: no face verification service here, a check never passes
    on("verify/get_certify_id") {
        need("cert_name")
        need("cert_no")
        obj("certify_id" to ByteArray(16).also { srv.random.nextBytes(it) }.joinToString("") { "%02x".format(it) })
    }
    on("verify/check_verify_result") { throw Fail(400, "实名认证未通过") }
}
