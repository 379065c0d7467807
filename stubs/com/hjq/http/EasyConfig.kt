// Stand-in for the EasyHttp library (com.hjq.http, not served by any registry): only the members this app calls.
package com.hjq.http

import com.hjq.http.config.IRequestHandler
import com.hjq.http.config.IRequestServer
import okhttp3.OkHttpClient
import java.util.concurrent.ConcurrentHashMap

/**
 * Global settings of every request: the OkHttp client, the server (host and body type), the
 * handler that reads the responses, the headers sent with each request and the log switch.
 * Set up once with EasyConfig.with(client).setServer(..).setHandler(..).into().
 */
class EasyConfig private constructor(val client: OkHttpClient) {

    var server: IRequestServer? = null
        private set
    var handler: IRequestHandler? = null
        private set
    var isLogEnabled: Boolean = false
        private set

    /** Sent with every request. */
    val headers: MutableMap<String, String> = ConcurrentHashMap()

    fun setServer(server: IRequestServer): EasyConfig = apply { this.server = server }

    fun setHandler(handler: IRequestHandler): EasyConfig = apply { this.handler = handler }

    fun setLogEnabled(enabled: Boolean): EasyConfig = apply { isLogEnabled = enabled }

    fun addHeader(key: String, value: String): EasyConfig = apply { headers[key] = value }

    fun removeHeader(key: String): EasyConfig = apply { headers.remove(key) }

    /** Makes this the configuration that getInstance() returns. */
    fun into() {
        instance = this
    }

    companion object {
        @Volatile
        private var instance: EasyConfig? = null

        @JvmStatic
        fun with(client: OkHttpClient): EasyConfig = EasyConfig(client)

        /** Until into() is called this is a configuration with a plain client and no server. */
        @JvmStatic
        fun getInstance(): EasyConfig = instance ?: synchronized(this) {
            instance ?: EasyConfig(OkHttpClient()).also { instance = it }
        }
    }
}
