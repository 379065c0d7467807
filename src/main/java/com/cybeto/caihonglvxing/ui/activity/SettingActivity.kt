/*
 * Runs the user settings screen: it shows one row per option and, on data load and again on every
 * resume, fetches the user's basic profile. The profile is copied field by field into
 * UserCacheManager and decides the phone and real-name rows, setting two flags that onClick reads
 * before it navigates. Rows then open sub-screens, or they run local actions. Those are clearing
 * the cache on a background coroutine, deleting all chats through a confirmed POST, and logging
 * out. Logging out clears the badge, user cache and socket in that order, then broadcasts and
 * closes.
 */
package com.cybeto.caihonglvxing.ui.activity

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.view.View

import androidx.lifecycle.lifecycleScope

import cn.jpush.android.api.JPushInterface

import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.aop.SingleClick
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.chat.DeleteAllConversationApi
import com.cybeto.caihonglvxing.http.api.user.GetBaseUserInfoApi
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.manager.UserCacheManager
import com.cybeto.caihonglvxing.manager.WebSocketManager
import com.cybeto.caihonglvxing.other.AppConfig
import com.cybeto.caihonglvxing.ui.activity.account.AuthDetailActivity
import com.cybeto.caihonglvxing.ui.activity.account.BindPhoneActivity
import com.cybeto.caihonglvxing.ui.activity.account.DeactivateAccountActivity
import com.cybeto.caihonglvxing.ui.activity.account.ThirdPartyLoginActivity
import com.cybeto.caihonglvxing.ui.dialog.common.MessageDialog
import com.hjq.base.BaseDialog
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.base.ktx.startActivity
import com.hjq.core.manager.CacheDataManager
import com.hjq.custom.widget.layout.SettingBar
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import timber.log.Timber

class SettingActivity : AppActivity() {

    // 控件
    private val phoneView: SettingBar? by lazyFindViewById(R.id.sb_setting_phone)
    /**
     * Each row is typed nullable, so every use below goes through a safe call and does nothing if
     * the id is absent from the layout.
     */
    private val thirdPartyLoginView: SettingBar? by lazyFindViewById(R.id.sb_setting_third_party_login)
    private val passwordLockView: SettingBar? by lazyFindViewById(R.id.sb_setting_password_lock)
    private val changeLogoView: SettingBar? by lazyFindViewById(R.id.sb_setting_change_logo)
    private val authView: SettingBar? by lazyFindViewById(R.id.sb_setting_auth)
    private val deleteAllChatView: SettingBar? by lazyFindViewById(R.id.sb_setting_delete_all_chat)
    private val pushSoundView: SettingBar? by lazyFindViewById(R.id.sb_setting_push_sound)
    private val versionView: SettingBar? by lazyFindViewById(R.id.sb_setting_version)
    private val clearCacheView: SettingBar? by lazyFindViewById(R.id.sb_setting_clear_cache)
    private val deleteAccountView: SettingBar? by lazyFindViewById(R.id.sb_setting_delete_account)
    private val exitLoginView: SettingBar? by lazyFindViewById(R.id.sb_setting_exit_login)

    /** 手机号是否已绑定 */
    private var isPhoneBound = false
    /**
     * Both flags start false and change only on a successful profile response. Until one arrives,
     * tapping the phone row opens binding and tapping the auth row opens the auth details screen.
     */
    private var isVerified = false   // 是否已实名认证

    override fun getLayoutId(): Int = R.layout.setting_activity

    /**
     * Only rows that navigate get a fixed arrow here. The phone and auth rows get or lose theirs
     * once their state is known. The version row is left out of the click list, so it only
     * displays the version name.
     */
    override fun initView() {
        // RTL 布局下箭头方向翻转
        val arrowDrawable = getArrowDrawable()
        thirdPartyLoginView?.setEndDrawable(arrowDrawable)
        passwordLockView?.setEndDrawable(arrowDrawable)
        changeLogoView?.setEndDrawable(arrowDrawable)
        deleteAllChatView?.setEndDrawable(arrowDrawable)
        pushSoundView?.setEndDrawable(arrowDrawable)
        clearCacheView?.setEndDrawable(arrowDrawable)
        deleteAccountView?.setEndDrawable(arrowDrawable)
        setOnClickListener(
            phoneView, thirdPartyLoginView, passwordLockView, changeLogoView,
            authView, deleteAllChatView, pushSoundView, clearCacheView,
            deleteAccountView, exitLoginView
        )
        versionView?.setEndText(AppConfig.versionName)
    }

    /**
     * The cache size is read once here and is refreshed again only after a successful clearCache.
     */
    override fun initData() {
        // 设置缓存大小
        clearCacheView?.setEndText(CacheDataManager.getTotalCacheSize(this))
        // 加载用户信息（判断是否已绑定手机号、实名认证状态）
        loadUserInfo()
    }

    override fun onResume() {
        super.onResume()
        // Fetching again on every resume lets a phone bound or identity verified in a screen
        // opened from here show when this screen comes back.
        loadUserInfo()
    }

    /** 加载用户信息，判断是否已绑定手机号 */
    private fun loadUserInfo() {
        EasyHttp.get(this)
            .api(GetBaseUserInfoApi())
            .request(object : HttpCallbackProxy<HttpData<GetBaseUserInfoApi.UserBean>>(this) {
                override fun onHttpSuccess(result: HttpData<GetBaseUserInfoApi.UserBean>) {
                    // A response whose business result is not a success changes nothing, so rows
                    // and flags keep their previous values.
                    if (result.isRequestSuccess()) {
                        val userData = result.getData()
                        // Each field is cached only when non-null, so a missing field leaves the
                        // older cached value in place. bubble_id is stored as its string form.
                        userData?.avatar?.let { UserCacheManager.setUserAvatar(it) }
                        // 将 bubble_id 同步到 UserCacheManager
                        userData?.bubble_id?.let { UserCacheManager.setUserBubbleId(it.toString()) }
                        // 缓存推送铃声 ID
                        userData?.push_sound_id?.let { UserCacheManager.setUserPushSoundId(it) }
                        userData?.phone?.let { UserCacheManager.setUserPhone(it) }
                        userData?.birthday?.let { UserCacheManager.setUserBirthday(it) }
                        userData?.weight?.let { UserCacheManager.setUserWeight(it) }
                        userData?.height?.let { UserCacheManager.setUserHeight(it) }
                        userData?.habitat_province?.let { UserCacheManager.setUserHabitatProvince(it) }
                        userData?.habitat_city?.let { UserCacheManager.setUserHabitatCity(it) }
                        val phone = userData?.phone
                        // A phone counts as bound only when present, non-empty and not the "--"
                        // placeholder. For example, "13812345678" shows "138****5678", loses its
                        // arrow and is disabled, while "--" shows the pending label with an arrow.
                        if (userData != null && phone != null && phone.isNotEmpty() && phone != "--") {
                            phoneView?.setEndText(formatPhone(phone))
                            isPhoneBound = true
                            phoneView?.setEndDrawable(null)
                            // A disabled row does not deliver clicks. The isPhoneBound check in
                            // onClick guards the same case as well.
                            phoneView?.isEnabled = false
                        } else {
                            phoneView?.setEndText("待绑定")
                            isPhoneBound = false
                            phoneView?.setEndDrawable(getArrowDrawable())
                            phoneView?.isEnabled = true
                        }
                        // 更新实名认证状态
                        updateAuthStatus(userData?.is_verified == true)
                    }
                }
            })
    }

    /**
     * 返回适配 RTL 的箭头 Drawable：
     * RTL 模式下为左箭头，LTR 模式下为右箭头。
     */
    private fun getArrowDrawable(): Drawable? =
        if (resources.configuration.layoutDirection == android.util.LayoutDirection.RTL)
            getDrawable(R.drawable.arrows_left_ic)
        else
            getDrawable(R.drawable.arrows_right_ic)

    /** 手机号脱敏：11 位号码的第 4~7 位替换为 **** */
    private fun formatPhone(phone: String): String {
        // Only 11-character values are masked: "13812345678" keeps "138" and the substring from
        // index 7, "5678", giving "138****5678". Any other length is returned unchanged.
        if (phone.length == 11) {
            return phone.substring(0, 3) + "****" + phone.substring(7)
        }
        return phone
    }

    override fun getImmersionBottomView(): View? = findViewById<View>(R.id.ll_setting_content)

    @SingleClick
    override fun onClick(view: View) {
        when (view.id) {
            R.id.sb_setting_phone -> {
                // A bound phone does nothing on tap. The number cannot be changed from this
                // screen.
                if (!isPhoneBound) {
                    startActivity(BindPhoneActivity::class.java)
                }
            }
            R.id.sb_setting_third_party_login -> startActivity(ThirdPartyLoginActivity::class.java)
            R.id.sb_setting_password_lock -> startActivity(PasswordLockActivity::class.java)
            R.id.sb_setting_change_logo -> startActivity(ChangeLogoActivity::class.java)
            R.id.sb_setting_auth -> {
                // isVerified comes from the last successful profile load via updateAuthStatus.
                if (isVerified) {
                    toast("您已实名认证")
                } else {
                    startActivity(AuthDetailActivity::class.java)
                }
            }
            R.id.sb_setting_delete_all_chat -> showDeleteAllChatConfirmDialog()
            R.id.sb_setting_push_sound -> startActivity(PushSoundActivity::class.java)
            R.id.sb_setting_clear_cache -> clearCache()
            R.id.sb_setting_delete_account -> startActivity(DeactivateAccountActivity::class.java)
            R.id.sb_setting_exit_login -> {
                // Logout runs only from the dialog's confirm button, and cancel just dismisses it.
                MessageDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("是否退出登录？")
                    .setConfirm(getString(R.string.common_confirm))
                    .setCancel(getString(R.string.common_cancel))
                    .setListener(object : MessageDialog.OnListener {
                        override fun onConfirm(dialog: BaseDialog) {
                            logout()
                        }
                        override fun onCancel(dialog: BaseDialog) {}
                    })
                    .show()
            }
        }
    }

    /** 显示删除全部聊天确认弹窗 */
    private fun showDeleteAllChatConfirmDialog() {
        MessageDialog.Builder(this)
            .setTitle("提示")
            .setMessage("确认删除全部聊天记录吗？")
            .setConfirm(getString(R.string.common_confirm))
            .setCancel(getString(R.string.common_cancel))
            .setListener(object : MessageDialog.OnListener {
                // Deletion is sent only after the user confirms, and cancel does nothing.
                override fun onConfirm(dialog: BaseDialog) {
                    deleteAllChat()
                }
                override fun onCancel(dialog: BaseDialog) {}
            })
            .show()
    }

    /** 删除全部聊天记录接口 */
    private fun deleteAllChat() {
        // Two kinds of failure are reported separately. A reply that arrives but is not a business
        // success shows the server message, or a fallback if that message is null. A
        // transport-level failure shows a retry message after the base handling in super.
        EasyHttp.post(this)
            .api(DeleteAllConversationApi().build())
            .request(object : HttpCallbackProxy<HttpData<Any?>>(this@SettingActivity) {
                /**
                 * 成功回调
                 */
                override fun onHttpSuccess(result: HttpData<Any?>) {
                    if (result.isRequestSuccess()) {
                        toast("删除成功")
                    } else {
                        toast(result.getMessage() ?: "删除失败")
                    }
                }

                /**
                 * 失败回调
                 */
                override fun onHttpFail(throwable: Throwable) {
                    // The base handling runs before the toast, so the failure message shown here
                    // follows it.
                    super.onHttpFail(throwable)
                    toast("删除失败，请稍后重试")
                }
            })
    }

    /** 清除缓存：清除 Glide 内存缓存 + 应用缓存 + Glide 磁盘缓存 */
    private fun clearCache() {
        // 先在主线程清除 Glide 内存缓存（必须在主线程执行）
        GlideApp.get(this).clearMemory()
        // The coroutine belongs to the activity's lifecycleScope, so it is cancelled if the screen
        // is destroyed mid-clear. Memory has already been cleared before it starts.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // 清除应用缓存
                CacheDataManager.clearAllCache(this@SettingActivity)
                // 清除 Glide 磁盘缓存（必须在子线程执行）
                GlideApp.get(this@SettingActivity).clearDiskCache()
                // The size is measured again after clearing, so the row shows what remains rather
                // than zero. The UI update switches back to the main thread.
                withContext(Dispatchers.Main) {
                    clearCacheView?.setEndText(CacheDataManager.getTotalCacheSize(this@SettingActivity))
                    toast("清除成功")
                }
            } catch (e: Exception) {
                // On any exception only a failure toast is shown. The size row keeps its old
                // value, even if part of the cache was already removed.
                withContext(Dispatchers.Main) {
                    toast("清除失败，请稍后重试")
                }
            }
        }
    }

    /** 更新实名认证状态展示 */
    private fun updateAuthStatus(verified: Boolean) {
        isVerified = verified
        // Verified hides the arrow, since tapping then only shows a toast. Unverified picks the
        // arrow by layout direction, the same rule getArrowDrawable uses.
        if (verified) {
            authView?.setEndText(getString(R.string.auth_status_verified))
            authView?.setEndDrawable(null)
        } else {
            authView?.setEndText(getString(R.string.auth_status_unverified))
            val arrowRes = if (resources.configuration.layoutDirection ==
                android.util.LayoutDirection.RTL)
                R.drawable.arrows_left_ic else R.drawable.arrows_right_ic
            authView?.setEndDrawable(getDrawable(arrowRes))
        }
    }

    /** 退出登录：清除缓存 + 广播通知 + finish */
    private fun logout() {
        // 清除 JPush 的 badge
        clearJPushBadge()
        // 清除用户缓存
        UserCacheManager.clearCache()
        // 断开 WebSocket 连接
        WebSocketManager.instance.disconnect()
        // 发送退出登录广播
        sendBroadcast(Intent("UserLogoutNotification"))
        // 关闭设置页
        finish()
    }

    /**
     * 清除 JPush 的 badge 数字，通过反射调用 setBadgeNumber。
     */
    private fun clearJPushBadge() {
        // The method is looked up by name with a (Context, int) signature and invoked with a null
        // receiver, which means a static call. A missing method or a failed call is only logged,
        // so logout still continues.
        try {
            val method = JPushInterface::class.java.getMethod(
                "setBadgeNumber", Context::class.java, Int::class.javaPrimitiveType
            )
            method.invoke(null, this, -1)
            Timber.d("SettingActivity 清除 JPush badge")
        } catch (e: Exception) {
            Timber.e(e, "SettingActivity 清除 JPush badge 失败")
        }
    }
}
