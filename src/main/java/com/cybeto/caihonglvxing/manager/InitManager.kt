/*
 * Startup runs in two stages. preInitSdk must run first, since its later steps read AppConfig; it
 * builds the HTTP client with 15-second timeouts and adds a token header when a token is stored.
 * initSdk only turns on the privacy-consent switches of the map, search and location SDKs, guarded
 * by an in-memory flag. The privacy answer lives in its own SharedPreferences file, apart from
 * MMKV.
 */
package com.cybeto.caihonglvxing.manager

import android.app.Application
import android.content.Context
import com.amap.api.location.AMapLocationClient
import com.amap.api.maps.MapsInitializer
import com.amap.api.services.core.ServiceSettings
import com.cybeto.caihonglvxing.http.model.RequestHandler
import com.cybeto.caihonglvxing.http.model.RequestServer
import com.cybeto.caihonglvxing.other.AppConfig
import com.cybeto.caihonglvxing.other.CrashHandler
import com.cybeto.caihonglvxing.other.ToastInterceptor
import com.cybeto.caihonglvxing.other.ToastStyle
import com.hjq.core.manager.ActivityManager
import com.hjq.http.EasyConfig
import com.hjq.toast.Toaster
import com.tencent.mmkv.MMKV
import okhttp3.OkHttpClient
import timber.log.Timber
import java.util.concurrent.TimeUnit

/**
 *    desc   : 初始化管理类
 *
 * [preInitSdk] sets up what the app needs before anything else runs (config, logs, toasts, activity
 * tracking, local storage, the HTTP client with the stored token); [initSdk] turns on the
 * third-party SDKs that may only run after the user accepted the privacy policy, which
 * [setAgreePrivacy] records on the first start.
 */
object InitManager {

    /**
     * File and key that hold the stored privacy answer. Renaming either makes isAgreePrivacy
     * return false for users who had already agreed.
     */
    private const val PRIVACY_CONFIG = "privacy_config"
    private const val KEY_AGREE_PRIVACY = "agree_privacy"

    /** 请求超时时间（秒） */
    private const val HTTP_TIMEOUT = 15L

    private var sdkInitialized = false

    /**
     * 隐私政策同意前的初始化
     */
    fun preInitSdk(application: Application) {
        // This must come first, because isLogEnable below reads the application stored here.
        AppConfig.init(application)

        // 初始化日志打印
        if (AppConfig.isLogEnable && Timber.treeCount == 0) {
            // The treeCount check stops a second call from planting another tree, which would
            // double every log line.
            Timber.plant(Timber.DebugTree())
        }

        // Activity 栈管理
        ActivityManager.init(application)
        // 回到前台时按需弹出密码锁
        PasswordLockGuard.init(application)

        // 本地存储
        MMKV.initialize(application)

        // 初始化吐司
        Toaster.init(application, ToastStyle())
        Toaster.setInterceptor(ToastInterceptor())

        // 崩溃时打开重启界面
        CrashHandler.register(application)

        // 网络请求框架
        val client = OkHttpClient.Builder()
            .connectTimeout(HTTP_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(HTTP_TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(HTTP_TIMEOUT, TimeUnit.SECONDS)
            .build()
        // Settings are collected on config and applied by into() at the end, so the token header
        // is added before that call.
        val config = EasyConfig.with(client)
            .setServer(RequestServer())
            .setHandler(RequestHandler(application))
            .setLogEnabled(AppConfig.isLogEnable)
        // 已登录时恢复请求头里的 token
        val token = UserCacheManager.getUserToken()
        // An empty stored token means no one is logged in, so no header is added.
        if (token.isNotEmpty()) {
            config.addHeader("token", token)
        }
        config.into()
    }

    /**
     * 用户是否已经同意隐私政策
     */
    fun isAgreePrivacy(context: Context): Boolean {
        return context.getSharedPreferences(PRIVACY_CONFIG, Context.MODE_PRIVATE)
            .getBoolean(KEY_AGREE_PRIVACY, false)
    }

    /**
     * 记录用户是否同意隐私政策（首次启动时由闪屏页的协议弹窗调用）
     */
    fun setAgreePrivacy(context: Context, agree: Boolean) {
        // apply writes to disk in the background but updates the in-memory value at once, so
        // isAgreePrivacy sees the new answer right away.
        context.getSharedPreferences(PRIVACY_CONFIG, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_AGREE_PRIVACY, agree)
            .apply()
    }

    /**
     * 同意隐私政策后初始化第三方 SDK（多次调用只初始化一次）
     */
    fun initSdk(application: Application) {
        if (sdkInitialized) {
            return
        }
        // The flag is set before the SDK calls, so a repeat call returns early. It lives in memory
        // only, so each new process runs these calls again.
        sdkInitialized = true
        // 高德地图、定位、搜索的隐私合规
        MapsInitializer.updatePrivacyShow(application, true, true)
        MapsInitializer.updatePrivacyAgree(application, true)
        ServiceSettings.updatePrivacyShow(application, true, true)
        ServiceSettings.updatePrivacyAgree(application, true)
        AMapLocationClient.updatePrivacyShow(application, true, true)
        AMapLocationClient.updatePrivacyAgree(application, true)
    }
}
