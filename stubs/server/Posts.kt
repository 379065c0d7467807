// Backend stand-in: the app's own server cannot be had here; this plain replacement lets the app's code run.
package server

import com.google.gson.JsonObject

/** Tag ids as [{id, name}], names looked up in the categories of [coll] ({name, tags:[{id, name}]}). */
internal fun Call.tagObjects(ids: List<Int>, coll: String): List<JsonObject> {
    val names = store.all(coll).flatMap { c -> c.arr("tags")?.map { it.asJsonObject } ?: emptyList() }
        .associate { it.i("id") to it.s("name") }
    return ids.map { obj("id" to it, "name" to names[it]) }
}

private fun Call.liked(postId: Int?, userId: Int? = myId) =
    store.first("post_likes") { it.i("post_id") == postId && it.i("user_id") == userId } != null

private fun Call.favorited(postId: Int?, userId: Int? = myId) =
    store.first("post_favorites") { it.i("post_id") == postId && it.i("user_id") == userId } != null

private fun Call.likeCount(postId: Int?) = store.count("post_likes") { it.i("post_id") == postId }
private fun Call.favoriteCount(postId: Int?) = store.count("post_favorites") { it.i("post_id") == postId }

internal fun Call.postView(post: JsonObject): JsonObject = post.deepCopy().also { o ->
    val id = post.i("id")
    val owner = post.i("user_id")
    val u = userOf(owner)
    val activity = store.byId("activities", post.s("activity_id")?.ifEmpty { null })
    o["username"] = u?.s("username")
    o["avatar"] = u?.s("avatar")
    o["system_role"] = u?.i("system_role") ?: 0
    o["is_verified"] = u?.b("is_verified") ?: false
    o["ip_location"] = u?.s("ip_location")
    o["vip_type"] = 0
    o["like_count"] = likeCount(id)
    o["collection_count"] = favoriteCount(id)
    o["comment_count"] = store.count("comments") { it.i("post_id") == id }
    o["view_count"] = post.i("view_count") ?: 0
    o["is_liked"] = liked(id)
    o["is_favorite"] = favorited(id)
    o["is_deleted"] = false
    o["is_violated"] = false
    o["rewarded"] = false
    o["type"] = post.i("type") ?: 1
    o["tags"] = tagObjects(post.ints("tags"), "post_tag_categories")
    o["location"] = listOfNotNull(post.s("city"), post.s("district")).joinToString(" ")
    o["activity_title"] = activity?.s("title")
    o["activity_cover"] = activity?.s("cover_url")
    o["following"] = follows(myId, owner)
    o["followed"] = follows(owner, myId)
    o["is_mutual"] = follows(myId, owner) && follows(owner, myId)
}

private fun Call.commentView(c: JsonObject): JsonObject {
    val u = userOf(c.i("user_id"))
    return c.deepCopy().also { o ->
        o["username"] = u?.s("username")
        o["avatar"] = u?.s("avatar")
        o["ip_location"] = u?.s("ip_location")
        o["system_role"] = u?.i("system_role") ?: 0
        o["is_verified"] = u?.b("is_verified") ?: false
        o["reply_to_comment_id"] = c.i("reply_to_comment_id") ?: 0
        o["father_comment_id"] = c.i("father_comment_id") ?: 0
        o["is_deleted"] = false
        o["rewarded"] = false
    }
}

private fun Call.visible(post: JsonObject): Boolean = !blocks(post.i("user_id"), myId) && !blocks(myId, post.i("user_id"))

private fun Call.post(key: String = "post_id"): JsonObject = store.byId("posts", need(key)) ?: notFound("动态")

/** Adds or removes the user's mark on a post; true when it is now set. */
private fun Call.toggle(coll: String, postId: Int?): Boolean {
    val removed = store.remove(coll) { it.i("post_id") == postId && it.i("user_id") == meId }
    if (!removed) store.insert(coll, obj("post_id" to postId, "user_id" to meId))
    return !removed
}

internal fun Routes.postRoutes() {
    val postList = { path: String, open: Boolean, filter: Call.(JsonObject) -> Boolean ->
        list(path, "posts", open = open, filter = { visible(it) && filter(it) }) { postView(it) }
    }
    open("post/list") {
        val type = i("type") ?: 0
        val posts = store.where("posts") { post ->
            visible(post) && (type == 0 || post.i("type") == type) &&
                (i("tag") == null || i("tag") in post.ints("tags")) &&
                (s("activity_id").isNullOrEmpty() || post.s("activity_id") == s("activity_id"))
        }.sortedWith(if (p.b("popular")) compareByDescending { likeCount(it.i("id")) } else Routes.NEWEST)
        page(posts, 40).map { postView(it) }
    }
    postList("post/following_posts", false) { follows(meId, it.i("user_id")) }
    postList("post/my_posts", false) { it.i("user_id") == meId }
    postList("post/user_posts", true) { it.i("user_id") == i("user_id") }
    postList("post/my_likes", false) { liked(it.i("id"), meId) }
    postList("post/my_favorites", false) { favorited(it.i("id"), meId) }
    list("post/my_comments", "comments", filter = { it.i("user_id") == meId }) { c ->
        val post = store.byId("posts", c.i("post_id"))
        obj("post_id" to c.i("post_id"), "post_first_image_url" to (post?.strings("image_url_arr")?.firstOrNull() ?: post?.s("cover_url")),
            "avatar" to me.s("avatar"), "username" to me.s("username"), "created_at" to c.s("created_at"), "content" to c.s("content"))
    }
    create("post/create", "posts", before = { o ->
        o["type"] = if (s("video_url").isNullOrEmpty()) 1 else 2
        o["view_count"] = 0
    })
    open("post/detail") {
        val post = post()
        post["view_count"] = (post.i("view_count") ?: 0) + 1
        postView(post)
    }
    delete("post/delete", "posts") { post ->
        val id = post.i("id")
        listOf("post_likes", "post_favorites", "comments").forEach { c -> store.remove(c) { it.i("post_id") == id } }
    }
    on("post/like") {
        val post = post()
        val id = post.i("id")
        val now = toggle("post_likes", id)
        if (now) notify(post.i("user_id"), 1, 1, id, "赞了你的动态")
        obj("is_liked" to now, "like_count" to likeCount(id))
    }
    on("post/favorite") {
        val post = post()
        val id = post.i("id")
        val now = toggle("post_favorites", id)
        if (now) notify(post.i("user_id"), 1, 1, id, "收藏了你的动态")
        obj("is_favorite" to now, "collection_count" to favoriteCount(id))
    }
    on("post/comment") {
        val post = post()
        val c = fields()
        c["user_id"] = meId
        c["post_id"] = post.i("id")
        c["reply_to_comment_id"] = i("reply_to_comment_id") ?: 0
        c["father_comment_id"] = i("father_comment_id") ?: 0
        val saved = store.insert("comments", c)
        notify(post.i("user_id"), 2, 2, post.i("id"), "评论了你的动态：${s("content") ?: ""}")
        store.byId("comments", c.i("reply_to_comment_id"))?.let { notify(it.i("user_id"), 2, 2, post.i("id"), "回复了你的评论：${s("content") ?: ""}") }
        commentView(saved)
    }
    open("post/comments") {
        val id = post().i("id")
        val all = store.where("comments") { it.i("post_id") == id }.sortedWith(Routes.OLDEST)
        // PostDetailActivity shows {list} as it comes, replies as rows of their own: each top-level
        // comment is followed by its replies.
        obj("list" to all.filter { (it.i("father_comment_id") ?: 0) == 0 }
            .flatMap { c -> listOf(c) + all.filter { it.i("father_comment_id") == c.i("id") } }.map { commentView(it) })
    }
    on("post/comment_delete") {
        val c = store.byId("comments", need("id")) ?: notFound("评论")
        if (c.i("user_id") != meId && store.byId("posts", c.i("post_id"))?.i("user_id") != meId) throw Fail(403, "无权操作")
        store.remove("comments") { it.i("id") == c.i("id") || it.i("father_comment_id") == c.i("id") }
        null
    }
    open("post/likes_and_favorites") {
        val id = post().i("id")
        val row = { mark: JsonObject, type: Int -> brief(mark.i("user_id")).also { it["type"] = type } }
        val likes = store.where("post_likes") { it.i("post_id") == id }.sortedWith(Routes.NEWEST).map { row(it, 1) }
        val favorites = store.where("post_favorites") { it.i("post_id") == id }.sortedWith(Routes.NEWEST).map { row(it, 2) }
        obj("like_count" to likes.size, "collection_count" to favorites.size, "like_users" to likes,
            "favorite_users" to favorites, "user_list" to likes + favorites)
    }
    open("post/tags") { store.all("post_tag_categories").map { obj("name" to it.s("name"), "tags" to it.arr("tags")) } }
}
