package com.cybeto.caihonglvxing.other

import android.app.Application
import android.content.pm.ApplicationInfo

/**
 *    desc   : App 配置管理类
 *
 * The server address is not fixed here: it is read from the system property [HOST_URL_PROPERTY]
 * (or the environment variable [HOST_URL_ENV]) and defaults to this machine; the WebSocket host is
 * the same address with ws:// (or its own setting [WEB_SOCKET_HOST_PROPERTY]).
 */
object AppConfig {

    const val HOST_URL_PROPERTY = "app.host.url"
    const val HOST_URL_ENV = "APP_HOST_URL"
    const val WEB_SOCKET_HOST_PROPERTY = "app.websocket.host"
    private const val DEFAULT_HOST_URL = "http://127.0.0.1:8080/"

    private lateinit var application: Application

    /**
     * 启动时由 InitManager 调用
     */
    fun init(application: Application) {
        this.application = application
    }

    /**
     * 当前是否为 Debug 模式（应用可调试）
     */
    val isDebug: Boolean
        get() = (application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    /**
     * 是否开启日志
     */
    val isLogEnable: Boolean
        get() = isDebug

    /**
     * 获取当前应用的包名
     */
    fun getPackageName(): String = application.packageName

    /**
     * 获取当前应用的版本名
     */
    fun getVersionName(): String {
        return try {
            application.packageManager.getPackageInfo(application.packageName, 0).versionName ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    @get:JvmName("versionNameValue")
    val versionName: String
        get() = getVersionName()

    /**
     * 获取服务器主机地址（以 / 结尾）
     */
    fun getHostUrl(): String {
        val value = System.getProperty(HOST_URL_PROPERTY)?.takeIf { it.isNotBlank() }
            ?: System.getenv(HOST_URL_ENV)?.takeIf { it.isNotBlank() }
            ?: DEFAULT_HOST_URL
        return withSlash(value.trim())
    }

    @get:JvmName("hostUrlValue")
    val hostUrl: String
        get() = getHostUrl()

    /**
     * 获取 WebSocket 主机地址（以 / 结尾）
     */
    fun getWebSocketHost(): String {
        val value = System.getProperty(WEB_SOCKET_HOST_PROPERTY)?.takeIf { it.isNotBlank() }
            ?: getHostUrl().replaceFirst("http", "ws")
        return withSlash(value.trim())
    }

    private fun withSlash(url: String): String = if (url.endsWith("/")) url else "$url/"
}
