/*
 * Runs startup setup only in the main process, in a fixed order: launcher alias, SDK pre-init,
 * full SDK init once privacy consent exists, socket, upload and face SDK, then push with the
 * logged-in user's alias and badge clearing. It also forwards memory-pressure callbacks to the
 * Glide image cache.
 */
package com.cybeto.caihonglvxing.app

import android.app.Application
import android.content.Context

import cn.jiguang.api.utils.JCollectionAuth
import cn.jpush.android.api.JPushInterface

import com.alipay.face.api.ZIMFacade
import com.cybeto.caihonglvxing.aop.Log
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.cybeto.caihonglvxing.manager.InitManager
import com.cybeto.caihonglvxing.manager.LauncherIconManager
import com.cybeto.caihonglvxing.manager.QiniuUploadManager
import com.cybeto.caihonglvxing.manager.UserCacheManager
import com.cybeto.caihonglvxing.manager.WebSocketManager
import com.cybeto.caihonglvxing.other.AppConfig
import com.hjq.core.manager.ActivityManager

import timber.log.Timber

class AppApplication : Application() {

    /**
     * 程序创建的时候回调
     */
    @Log("启动耗时")
    override fun onCreate() {
        super.onCreate()
        // 判断不是主进程的话就不需要执行下面的代码
        if (!ActivityManager.isMainProcess(this)) {
            // Returning here means secondary processes skip every SDK, socket and push step below.
            return
        }

        LauncherIconManager.applySavedOrDetectedAlias(this)
        InitManager.preInitSdk(this)
        // 如果用户已经同意了隐私政策就在此刻加载第三方 SDK
        if (InitManager.isAgreePrivacy(this)) {
            InitManager.initSdk(this)
        }
        WebSocketManager.getInstance().init(this)
        QiniuUploadManager.init()

        // 安装支付宝刷脸 SDK
        ZIMFacade.install(this)

        // 极光推送调试模式
        JPushInterface.setDebugMode(AppConfig.isDebug)
        JCollectionAuth.setAuth(this, true)
        // 初始化推送服务
        JPushInterface.init(this)
        // 已登录时设置当前用户的 JPush 别名
        val userId = UserCacheManager.getUserId()
        if (userId.isNotEmpty()) {
            // The same id string serves as both the integer sequence and the alias, e.g. "1024"
            // gives sequence 1024 and alias "1024"; an empty id means no one is logged in.
            JPushInterface.setAlias(this, userId.toInt(), userId)
        }
        clearJPushBadge()
    }

    private fun clearJPushBadge() {
        // 通过反射调用 setBadgeNumber 清除角标
        try {
            // The method is looked up at runtime as a static (Application, int) method, so invoke
            // takes a null receiver; any lookup or call failure is logged instead of breaking
            // startup.
            val method = JPushInterface::class.java.getMethod("setBadgeNumber", Application::class.java, Int::class.javaPrimitiveType)
            method.invoke(null, this, -1)
            Timber.d("AppApplication 清除 JPush badge")
        } catch (e: Exception) {
            Timber.e(e, "AppApplication 清除 JPush badge 失败")
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        // 内存不足时清理图片内存缓存
        GlideApp.get(this).onLowMemory()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // 根据不同内存等级回收图片内存缓存
        GlideApp.get(this).onTrimMemory(level)
    }
}
