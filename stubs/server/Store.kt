// Backend stand-in: the app's own server cannot be had here; this plain replacement lets the app's code run.
package server

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal val GSON = GsonBuilder().serializeNulls().disableHtmlEscaping().create()

internal fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())

internal fun json(value: Any?): JsonElement = when (value) {
    null -> JsonNull.INSTANCE
    is JsonElement -> value
    else -> GSON.toJsonTree(value)
}

internal fun obj(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject().apply { pairs.forEach { (k, v) -> add(k, json(v)) } }

internal operator fun JsonObject.set(key: String, value: Any?) = add(key, json(value))

/** A field as text (numbers as written, arrays/objects as JSON), null when absent. */
internal fun JsonObject.s(key: String): String? {
    val e = get(key) ?: return null
    return when {
        e.isJsonNull -> null
        e.isJsonPrimitive -> e.asString
        else -> e.toString()
    }
}

internal fun JsonObject.i(key: String): Int? = s(key)?.toDoubleOrNull()?.toInt()

internal fun JsonObject.d(key: String): Double? = s(key)?.toDoubleOrNull()

internal fun JsonObject.b(key: String): Boolean = when (s(key)?.lowercase()) {
    null, "", "0", "false", "0.0" -> false
    else -> true
}

/** An array field; a query parameter holding JSON text ("[1,2]") is parsed. */
internal fun JsonObject.arr(key: String): JsonArray? {
    val e = get(key) ?: return null
    if (e.isJsonArray) return e.asJsonArray
    val text = s(key)?.trim() ?: return null
    return if (text.startsWith("[")) JsonParser.parseString(text).asJsonArray else null
}

internal fun JsonObject.ints(key: String): List<Int> =
    arr(key)?.mapNotNull { if (it.isJsonNull) null else it.asString.toDoubleOrNull()?.toInt() } ?: emptyList()

internal fun JsonObject.strings(key: String): List<String> =
    arr(key)?.mapNotNull { if (it.isJsonNull) null else it.asString } ?: emptyList()

/** A business failure: the envelope carries [code] and the message. */
internal class Fail(val code: Int, message: String) : Exception(message)

internal fun notFound(what: String): Nothing = throw Fail(404, "${what}不存在")

/** In-memory collections of JSON objects, ids given in order per collection. */
internal class Store {
    private val colls = HashMap<String, MutableList<JsonObject>>()
    private val seqs = HashMap<String, Int>()

    fun all(name: String): MutableList<JsonObject> = colls.getOrPut(name) { mutableListOf() }

    fun insert(name: String, o: JsonObject): JsonObject {
        val id = o.i("id")
        if (id == null) o["id"] = next(name) else seqs[name] = maxOf(seqs[name] ?: 0, id)
        if (o.s("created_at") == null) o["created_at"] = now()
        if (o.s("updated_at") == null) o["updated_at"] = o.s("created_at")
        all(name).add(o)
        return o
    }

    fun next(name: String): Int = ((seqs[name] ?: 0) + 1).also { seqs[name] = it }

    fun byId(name: String, id: Any?): JsonObject? {
        val key = (id as? JsonElement)?.let { if (it.isJsonNull) null else it.asString } ?: id?.toString() ?: return null
        val n = key.toDoubleOrNull()?.toInt()?.toString() ?: key
        return all(name).firstOrNull { it.s("id") == n || it.s("id") == key }
    }

    fun where(name: String, pred: (JsonObject) -> Boolean): List<JsonObject> = all(name).filter(pred)

    fun first(name: String, pred: (JsonObject) -> Boolean): JsonObject? = all(name).firstOrNull(pred)

    fun count(name: String, pred: (JsonObject) -> Boolean): Int = all(name).count(pred)

    fun remove(name: String, pred: (JsonObject) -> Boolean) = all(name).removeAll(pred)
}

/** One API call: the parameters (query and JSON body merged) and the user of the token. */
internal class Call(val srv: BackendServer, val path: String, val p: JsonObject, val user: JsonObject?) {
    val store: Store get() = srv.store
    val me: JsonObject get() = user ?: throw Fail(BackendServer.CODE_TOKEN_INVALID, "请先登录")
    val meId: Int get() = me.i("id")!!
    val myId: Int? get() = user?.i("id")

    fun s(key: String): String? = p.s(key)
    fun i(key: String): Int? = p.i(key)
    fun need(key: String): String = s(key)?.takeIf { it.isNotEmpty() } ?: throw Fail(400, "缺少参数$key")
    fun needInt(key: String): Int = i(key) ?: throw Fail(400, "缺少参数$key")

    /** The request fields to store (signature, paging and id left out). */
    fun fields(vararg drop: String): JsonObject = JsonObject().also { o ->
        for ((k, v) in p.entrySet()) if (k !in SKIP && k !in drop) o.add(k, v)
    }

    /** One page (page is 1-based); without page and page_size the whole list. */
    fun <T> page(list: List<T>, defaultSize: Int = 20): List<T> {
        val size = i("page_size") ?: i("pageSize") ?: if (p.has("page")) defaultSize else return list
        val page = maxOf(1, i("page") ?: 1)
        return list.drop((page - 1) * size).take(maxOf(size, 0))
    }

    private companion object {
        val SKIP = setOf("sign", "timestamp", "page", "page_size", "pageSize", "id")
    }
}

internal class Route(val open: Boolean, val handler: Call.() -> Any?)

/** The path table and the generic collection operations the areas register with. */
internal class Routes(val srv: BackendServer) {
    private val table = HashMap<String, Route>()
    private val prefixes = ArrayList<Pair<String, Route>>()

    init {
        accountRoutes()
        chatRoutes()
        postRoutes()
        activityRoutes()
        mallRoutes()
        commonRoutes()
    }

    fun find(path: String): Route? = table[path] ?: prefixes.firstOrNull { path.startsWith(it.first) }?.second

    /** A path that needs a logged-in user. */
    fun on(path: String, handler: Call.() -> Any?) {
        table[path] = Route(false, handler)
    }

    /** A path open without login (the user is used when the token is valid). */
    fun open(path: String, handler: Call.() -> Any?) {
        table[path] = Route(true, handler)
    }

    fun prefix(path: String, handler: Call.() -> Any?) {
        prefixes += path to Route(false, handler)
    }

    /** Pages over a collection: filter, order (newest first by default), view. */
    fun list(
        path: String,
        coll: String,
        open: Boolean = false,
        size: Int = 20,
        order: Comparator<JsonObject> = NEWEST,
        filter: Call.(JsonObject) -> Boolean = { true },
        view: Call.(JsonObject) -> Any? = { it },
    ) = table.put(path, Route(open) { page(store.where(coll) { filter(it) }.sortedWith(order), size).map { view(it) } })

    /** Stores the request fields as a new item owned by the user. */
    fun create(path: String, coll: String, before: Call.(JsonObject) -> Unit = {}, result: Call.(JsonObject) -> Any? = { null }) =
        on(path) {
            val o = fields()
            o["user_id"] = meId
            before(o)
            result(store.insert(coll, o))
        }

    /** Merges the request fields into the user's item named by [idKey]. */
    fun update(path: String, coll: String, idKey: String = "id", before: Call.(JsonObject) -> Unit = {}) = on(path) {
        val o = owned(coll, idKey)
        val f = fields(idKey)
        before(f)
        for ((k, v) in f.entrySet()) o.add(k, v)
        o["updated_at"] = now()
        null
    }

    /** Removes the user's item named by [idKey]. */
    fun delete(path: String, coll: String, idKey: String = "id", after: Call.(JsonObject) -> Unit = {}) = on(path) {
        val o = owned(coll, idKey)
        store.all(coll).remove(o)
        after(o)
        null
    }

    companion object {
        val NEWEST: Comparator<JsonObject> = compareByDescending { it.i("id") ?: 0 }
        val OLDEST: Comparator<JsonObject> = compareBy { it.i("id") ?: 0 }
    }
}

/** The user's own item of [coll] named by the parameter [idKey]. */
internal fun Call.owned(coll: String, idKey: String = "id"): JsonObject {
    val o = store.byId(coll, need(idKey)) ?: notFound("记录")
    if (o.i("user_id") != meId) throw Fail(403, "无权操作")
    return o
}
