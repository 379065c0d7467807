// Backend stand-in: the app's own server cannot be had here; this plain replacement lets the app's code run.
package server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.internal.ws.RealWebSocket
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.io.File
import java.net.InetAddress
import java.net.URLConnection
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/**
 * The app's server on loopback (port chosen by the OS), state in memory.
 *
 * - `url` is the app's host setting (the API lives under `url + "travel_api_p_p_m/v2/"`, the chat
 *   socket at `ws/user/connect?token=`);
 * - `uploadHost` is the Qiniu upload host (form upload: multipart POST to "/"), `filesUrl` the CDN
 *   domain that serves the uploaded files back;
 * - replies are `{"code":200,"message":"...","data":...}`; 1001 = token invalid; HTTP 401 with
 *   code 401 = banned user.
 */
class BackendServer(seed: String? = null) {

    private val web = MockWebServer()
    internal val lock = Any()
    internal val store = Store()
    internal val random = SecureRandom()
    private val tokens = HashMap<String, Int>()
    private val smsCodes = HashMap<String, String>()
    private val files = HashMap<String, Pair<ByteArray, String>>()
    private val sockets = HashMap<Int, MutableList<WebSocket>>()
    private val routes = Routes(this)

    init {
        seed?.let { seed(it) }
    }

    /** Adds the collections of a JSON object ({"users":[...], "posts":[...], ...}). */
    fun seed(json: String): BackendServer = synchronized(lock) {
        val root = JsonParser.parseString(json).asJsonObject
        for ((name, value) in root.entrySet()) {
            if (!value.isJsonArray) continue
            for (item in value.asJsonArray) {
                val o = item.asJsonObject.deepCopy()
                if (name == "users") {
                    val token = o.s("access_token")
                    o.remove("access_token")
                    val user = newUser(o)
                    if (!token.isNullOrEmpty()) tokens[token] = user.i("id")!!
                } else {
                    store.insert(name, o)
                }
            }
        }
        this
    }

    fun seedFile(path: String): BackendServer = seed(File(path).readText())

    /** Starts on loopback; port 0 lets the OS choose. */
    fun start(port: Int = 0): BackendServer {
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = try {
                handle(request)
            } catch (e: Throwable) {
                reply(500, 500, "服务器错误: ${e.message}", null)
            }
        }
        web.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    /** Host URL for the app (ends with "/"). */
    val url: String get() = "http://127.0.0.1:${web.port}/"

    /** Base of the API paths. */
    val apiUrl: String get() = url + API_PREFIX

    /** Where uploaded files are served (the app's CDN domain). */
    val filesUrl: String get() = url + "files/"

    /** Host for the Qiniu SDK's upload zone (http, no scheme). */
    val uploadHost: String get() = "127.0.0.1:${web.port}"

    fun shutdown() {
        synchronized(lock) {
            sockets.values.flatten().forEach { it.close(1001, "server shutdown") }
            sockets.clear()
        }
        web.shutdown()
    }

    /** The code last sent to [phone] by base/send_sms_code. */
    fun lastSmsCode(phone: String): String? = synchronized(lock) { smsCodes[phone] }

    /** Issues a fresh access token for a user (as a login would). */
    fun tokenFor(userId: Int): String = synchronized(lock) { issueToken(userId) }

    /** Bytes stored by an upload under [key]. */
    fun file(key: String): ByteArray? = synchronized(lock) { files[key]?.first }

    /** Number of open chat sockets of a user. */
    fun openSockets(userId: Int): Int = synchronized(lock) { sockets[userId]?.size ?: 0 }

    /** Cuts the open chat sockets of a user without a close handshake, as a lost connection would. */
    fun dropSockets(userId: Int) = synchronized(lock) { sockets.remove(userId)?.forEach { cut(it) } }

    /** A server-side socket has no call to cancel: its connection is closed under it instead. */
    private fun cut(webSocket: WebSocket) {
        val streams = RealWebSocket::class.java.getDeclaredField("streams").apply { isAccessible = true }.get(webSocket)
        (streams as RealWebSocket.Streams?)?.source?.close()
    }

    /** A copy of a stored collection (users, posts, messages ...). */
    fun collection(name: String): List<JsonObject> = synchronized(lock) { store.all(name).map { it.deepCopy() } }

    /** Merges JSON fields into a stored item, as the service's operators would (e.g. ship an order, ban a user). */
    fun patch(collection: String, id: Int, json: String) = synchronized(lock) {
        val item = store.byId(collection, id) ?: throw IllegalArgumentException("$collection $id not found")
        for ((k, v) in JsonParser.parseString(json).asJsonObject.entrySet()) item.add(k, v)
    }

    /** Makes every token of a user invalid (its next request gets the token-invalid code). */
    fun expireTokens(userId: Int) = synchronized(lock) { dropTokens(userId) }

    // ---------- internals used by the routes ----------

    internal fun issueToken(userId: Int): String {
        val token = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        tokens[token] = userId
        return token
    }

    internal fun dropTokens(userId: Int) {
        tokens.values.removeAll { it == userId }
    }

    internal fun newSmsCode(phone: String): String {
        val code = (100000 + random.nextInt(900000)).toString()
        smsCodes[phone] = code
        return code
    }

    internal fun takeSmsCode(phone: String, code: String?): Boolean {
        if (code.isNullOrEmpty() || smsCodes[phone] != code) return false
        smsCodes.remove(phone)
        return true
    }

    internal fun fileSize(url: String?): Long? {
        if (url == null || !url.startsWith(filesUrl)) return null
        return files[url.removePrefix(filesUrl)]?.first?.size?.toLong()
    }

    internal fun push(userId: Int, type: String, data: JsonObject) {
        val text = obj("type" to type, "data" to data).toString()
        sockets[userId]?.forEach { it.send(text) }
    }

    internal fun newUser(fields: JsonObject): JsonObject {
        val now = now()
        val user = obj(
            "username" to "用户${(fields.s("phone") ?: "").takeLast(4)}", "phone" to "", "avatar" to "",
            "email" to "", "alias" to null, "is_banned" to false, "push_sound_id" to 0, "ip_address" to "127.0.0.1",
            "ip_location" to "", "role" to 0, "relation_status" to 0, "last_login" to now, "credit_score" to 100,
            "is_verified" to false, "birthday" to null, "qq_open_id" to null, "wx_union_id" to null,
            "wx_open_id" to null, "apple_token" to null, "is_active" to true, "habitat_province" to "",
            "habitat_city" to "", "system_role" to 0, "bubble_id" to 0, "weight" to 0, "height" to 0,
            "longitude" to 0.0, "latitude" to 0.0, "intention" to listOf<Int>(), "is_superuser" to false,
            "gender" to 0, "prestige" to 0, "intro" to "", "is_deleted" to false, "points" to 0
        )
        for ((k, v) in fields.entrySet()) user.add(k, v)
        return store.insert("users", user)
    }

    private fun handle(req: RecordedRequest): MockResponse {
        val httpUrl = req.requestUrl ?: return reply(404, 404, "not found", null)
        val path = httpUrl.encodedPath
        return when {
            path == "/ws/user/connect" -> socket(httpUrl.queryParameter("token"))
            path.startsWith("/$API_PREFIX") -> api(req, path.removePrefix("/$API_PREFIX"))
            path.startsWith("/files/") && req.method == "GET" -> serveFile(URLDecoder.decode(path.removePrefix("/files/"), "UTF-8"))
            req.method == "POST" && (req.getHeader("Content-Type") ?: "").startsWith("multipart/") -> upload(req)
            else -> reply(404, 404, "not found", null)
        }
    }

    private fun api(req: RecordedRequest, path: String): MockResponse {
        val params = JsonObject()
        val httpUrl = req.requestUrl!!
        for (name in httpUrl.queryParameterNames) params.addProperty(name, httpUrl.queryParameter(name))
        val text = req.body.readUtf8()
        if (text.isNotBlank() && (req.getHeader("Content-Type") ?: "").contains("json")) {
            val body = JsonParser.parseString(text)
            if (body.isJsonObject) for ((k, v) in body.asJsonObject.entrySet()) params.add(k, v)
        }
        synchronized(lock) {
            val route = routes.find(path) ?: return reply(404, 404, "接口不存在: $path", null)
            val user = req.getHeader("token")?.let { tokens[it] }?.let { store.byId("users", it) }
            if (user != null && user.b("is_banned")) return reply(401, 401, "账号已被禁用", null)
            if (!route.open && user == null) return reply(200, CODE_TOKEN_INVALID, "登录已失效，请重新登录", null)
            return try {
                when (val data = route.handler(Call(this, path, params, user))) {
                    is MockResponse -> data
                    else -> reply(200, CODE_SUCCESS, "请求成功", data)
                }
            } catch (f: Fail) {
                reply(200, f.code, f.message ?: "", null)
            }
        }
    }

    private fun socket(token: String?): MockResponse {
        val userId = synchronized(lock) { token?.let { tokens[it] } } ?: return reply(401, CODE_TOKEN_INVALID, "登录已失效，请重新登录", null)
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) {
                synchronized(lock) { sockets.getOrPut(userId) { mutableListOf() }.add(webSocket) }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (text == "ping") webSocket.send("pong")
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                forget(webSocket)
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = forget(webSocket)

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) = forget(webSocket)

            private fun forget(webSocket: WebSocket) {
                synchronized(lock) { sockets[userId]?.remove(webSocket) }
            }
        })
    }

    /** Qiniu form upload: multipart fields token, key, crc32 and file; answers {"key","hash"}. */
    private fun upload(req: RecordedRequest): MockResponse {
        val body = req.body.readByteArray().toResponseBody(req.getHeader("Content-Type")!!.toMediaType())
        val fields = HashMap<String, String>()
        var bytes: ByteArray? = null
        var type = "application/octet-stream"
        MultipartReader(body).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val name = Regex("name=\"([^\"]*)\"").find(part.headers["Content-Disposition"] ?: "")?.groupValues?.get(1)
                if (name == "file") {
                    bytes = part.body.readByteArray()
                    part.headers["Content-Type"]?.let { type = it }
                } else if (name != null) {
                    fields[name] = part.body.readUtf8()
                }
            }
        }
        val data = bytes ?: return MockResponse().setResponseCode(400).setBody("{\"error\":\"file not specified\"}")
        val hash = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-1").digest(data))
        val key = fields["key"] ?: hash
        if (type == "application/octet-stream") URLConnection.guessContentTypeFromName(key)?.let { type = it }
        synchronized(lock) { files[key] = data to type }
        return MockResponse().setHeader("Content-Type", "application/json")
            .setHeader("X-Reqid", hash.take(16))
            .setBody(obj("key" to key, "hash" to hash).toString())
    }

    private fun serveFile(key: String): MockResponse {
        val (bytes, type) = synchronized(lock) { files[key] } ?: return MockResponse().setResponseCode(404)
        return MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(bytes))
    }

    private fun reply(http: Int, code: Int, message: String, data: Any?): MockResponse =
        MockResponse().setResponseCode(http)
            .setHeader("Content-Type", "application/json; charset=utf-8")
            .setBody(GSON.toJson(obj("code" to code, "message" to message, "data" to data)))

    companion object {
        const val API_PREFIX = "travel_api_p_p_m/v2/"
        const val CODE_SUCCESS = 200
        const val CODE_TOKEN_INVALID = 1001

        /** Starts the stand-in: args = [seed file] [port]; prints the URLs and runs until killed. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = BackendServer()
            args.getOrNull(0)?.takeIf { it.isNotEmpty() }?.let { server.seedFile(it) }
            server.start(args.getOrNull(1)?.toInt() ?: 0)
            println("backend stand-in: ${server.url}")
            println("upload host: ${server.uploadHost}")
            println("files: ${server.filesUrl}")
            Thread.currentThread().join()
        }
    }
}
