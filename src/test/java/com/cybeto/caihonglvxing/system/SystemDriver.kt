package com.cybeto.caihonglvxing.system

import com.cybeto.caihonglvxing.AppDriver
import com.cybeto.caihonglvxing.manager.UserCacheManager
import com.cybeto.caihonglvxing.manager.WebSocketManager
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import server.BackendServer

/** Helpers for the system tests: the socket manager per test, and what another user does on the server. */
object SystemDriver {

    private val client = OkHttpClient()

    /**
     * WebSocketManager is one object per process and registers its login receiver once; each test
     * has a fresh Application, so the manager is set up on it again as the app's start does.
     */
    fun resetSocketManager() {
        val manager = WebSocketManager.getInstance()
        manager.disconnect()
        WebSocketManager::class.java.getDeclaredField("loginReceiverRegistered").apply { isAccessible = true }
            .setBoolean(manager, false)
        // screens that earlier tests left open in this JVM still listen; they are gone on a fresh start
        for (name in listOf("messageListeners", "connectionListeners")) {
            (WebSocketManager::class.java.getDeclaredField(name).apply { isAccessible = true }.get(manager) as MutableList<*>).clear()
        }
        manager.init(AppDriver.app)
    }

    fun myId(): Int = UserCacheManager.getUserId().toInt()

    /** POSTs [json] to an API path as user [userId], as that user's own app would. */
    fun postAs(server: BackendServer, userId: Int, path: String, json: String): String {
        val request = Request.Builder().url(server.apiUrl + path).header("token", server.tokenFor(userId))
            .post(json.toRequestBody("application/json".toMediaType())).build()
        return client.newCall(request).execute().use { it.body!!.string() }
    }

    /** The bytes at [url]. */
    fun fetch(url: String): ByteArray =
        client.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }
}
