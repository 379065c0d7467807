/*
 * Runs the login screen, which supports phone-plus-SMS-code login and QQ or WeChat authorization
 * through UmengClient followed by a server login with the returned identity. The SMS route goes
 * from countdownView, which requests a code, to commitView, which posts LoginApi; the third-party
 * route goes from onClick to UmengClient.login, onLoginSuccess, and then LoginByQQApi or
 * LoginByWeChatApi. Every route is blocked while the agreement toggle isChecked is off. Each
 * successful route ends in loginSuccess, which stores the token as a shared request header, caches
 * the user in UserCacheManager, registers a push alias, starts a profile fetch and closes the
 * screen.
 */
package com.cybeto.caihonglvxing.ui.activity.account

import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton

import cn.jpush.android.api.JPushInterface
import cn.jpush.android.api.TagAliasCallback

import com.gyf.immersionbar.ImmersionBar
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.aop.Log
import com.cybeto.caihonglvxing.aop.SingleClick
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.GetCodeApi
import com.cybeto.caihonglvxing.http.api.LoginApi
import com.cybeto.caihonglvxing.http.api.LoginByQQApi
import com.cybeto.caihonglvxing.http.api.LoginByWeChatApi
import com.cybeto.caihonglvxing.http.api.user.GetBaseUserInfoApi
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.manager.UserCacheManager
import com.cybeto.caihonglvxing.ui.activity.common.BrowserActivity
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.base.ktx.startActivity
import com.hjq.core.ktx.createIntent
import com.hjq.core.ktx.hideKeyboard
import com.hjq.core.manager.InputTextManager
import com.hjq.core.tools.KeyboardWatcher
import com.hjq.custom.widget.view.CountdownView
import com.hjq.custom.widget.view.SubmitButton
import com.hjq.http.EasyConfig
import com.hjq.http.EasyHttp
import com.hjq.http.config.IRequestApi
import com.hjq.http.lifecycle.ApplicationLifecycle
import com.hjq.http.listener.HttpCallbackProxy
import com.hjq.umeng.sdk.Platform
import com.hjq.umeng.sdk.UmengClient
import com.hjq.umeng.sdk.UmengLogin

import timber.log.Timber

/**
 * The activity is its own listener for Umeng login results, soft-keyboard state and editor
 * actions, so every third-party callback and the keyboard "done" key land in methods of this
 * class.
 */
class LoginActivity : AppActivity(), UmengLogin.OnLoginListener, KeyboardWatcher.SoftKeyboardStateListener, TextView.OnEditorActionListener {

    companion object {
        /**
         * The intent extra key that start(context, phone) writes and initData reads back to
         * prefill the phone field.
         */
        private const val INTENT_KEY_IN_PHONE: String = "phone"

        @Log
        fun start(context: Context) {
            context.startActivity(context.createIntent(LoginActivity::class.java))
        }

        /**
         * When phone is null, the extra holds null, and initData falls back to the cached phone
         * from UserCacheManager.
         */
        @Log
        fun start(context: Context, phone: String?) {
            val intent = context.createIntent(LoginActivity::class.java)
            intent.putExtra(INTENT_KEY_IN_PHONE, phone)
            context.startActivity(intent)
        }
    }

    /** 登录 logo 缩放比例 */
    private val logoScale = 0.8f
    /** 动画执行时间 */
    private val animTime: Int = 300

    private val phoneView: EditText? by lazyFindViewById(R.id.et_login_phone)
    private val codeView: EditText? by lazyFindViewById(R.id.et_phone_reset_code)
    private val countdownView: CountdownView? by lazyFindViewById(R.id.cv_phone_reset_countdown)

    private val checkBox: AppCompatImageButton? by lazyFindViewById(R.id.tv_xy_check)
    /**
     * The agreement gate starts on and is flipped by checkBox. While it is false, the code
     * request, the SMS login and both third-party logins stop with a toast before any request is
     * sent.
     */
    private var isChecked: Boolean = true //默认为true
    private val tv_xy_pt: View? by lazyFindViewById(R.id.tv_xy_pt)
    private val tv_xy_ys: View? by lazyFindViewById(R.id.tv_xy_ys)
    private val forgetView: View? by lazyFindViewById(R.id.tv_login_forget)
    private val commitView: SubmitButton? by lazyFindViewById(R.id.btn_login_commit)
    private val backView: View? by lazyFindViewById(R.id.btn_login_back)
    private val qqView: View? by lazyFindViewById(R.id.layout_qq)
    private val weChatView: View? by lazyFindViewById(R.id.layout_wechat)

    /**
     * Both overrides only forward to the OnLoginListener defaults; the qualified super call picks
     * that interface's implementation among the ones the class inherits.
     */
    override fun onLoginCancel(platform: Platform) {
        super<UmengLogin.OnLoginListener>.onLoginCancel(platform)
    }
    override fun onLoginStart(platform: Platform) {
        super<UmengLogin.OnLoginListener>.onLoginStart(platform)
    }

    override fun getLayoutId(): Int {
        return R.layout.login_activity
    }

    override fun initView() {
        // All of these views share the single onClick below, which tells them apart by comparing
        // the clicked view against each field.
        setOnClickListener(backView, forgetView, countdownView, commitView, qqView, weChatView, tv_xy_pt, tv_xy_ys, checkBox)

        // Only the code field gets the editor listener, so the keyboard's done key submits the
        // form from the last input.
        codeView?.setOnEditorActionListener(this)
        // 设置手机号和验证码的输入监听
        commitView?.let { InputTextManager.with(this).addView(phoneView).addView(codeView).setMain(it).build() }
    }

    override fun initData() {
        // The keyboard watcher is attached 500 ms after data setup rather than immediately.
        postDelayed({ KeyboardWatcher.with(this).setListener(this) }, 500)

        // The intent extra wins; the cached phone is used only when the extra is absent or null.
        val phone = getString(INTENT_KEY_IN_PHONE) ?: UserCacheManager.getUserPhone()
        phoneView!!.setText(phone)
        // Draws the checkbox icon for the initial true state, since no click has run
        // updateCheckBoxState yet.
        updateCheckBoxState()
    }

    /**
     * 初始化沉浸式状态栏
     */
    override fun getImmersionTopView(): View? {
        // 使用 View 填充状态栏
        return findViewById(R.id.fl_login_bar)
    }

    override fun getImmersionBottomView(): View? {
        return findViewById(R.id.ll_login_platform)
    }

    @SingleClick
    override fun onClick(view: View) {
        when (view) {
            backView -> {
                finish()
            }
            checkBox -> {
                isChecked = !isChecked
                updateCheckBoxState()
            }
            // The phone check only counts characters. "1380013800" (10 characters) is rejected,
            // and a null phoneView yields the text "null" (4 characters), which is rejected too.
            countdownView -> {
                // 读取手机号验证码
                if (phoneView?.text.toString().length != 11) {
                    phoneView?.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake_anim))
                    toast(R.string.common_phone_input_error)
                    return
                }
                // The agreement is checked only after the phone passes, so a bad number gets the
                // phone error even when the box is unticked.
                if (!isChecked) {
                    toast("\u8bf7\u5148\u540c\u610f\u534f\u8bae")
                    return
                }

                // 获取短信验证码
                EasyHttp.post(this)
                    .api(GetCodeApi().apply { setPhone(phoneView?.text.toString()) })
                    .request(object : HttpCallbackProxy<HttpData<Any>>(this) {
                        // The countdown starts only on success, so a failed request leaves the
                        // code button ready to be tapped again.
                        override fun onHttpSuccess(result: HttpData<Any>) {
                            toast(R.string.common_code_send_hint)
                            // 验证码发送成功，开始倒计时
                            countdownView?.start()
                        }
                    })
            }
            tv_xy_pt -> {
                BrowserActivity.start(context, getString(R.string.privacy_agreement_user_agreement_link))
            }
            tv_xy_ys -> {
                BrowserActivity.start(context, getString(R.string.privacy_agreement_privacy_policy_link))
            }
            forgetView -> { // 忘记密码
                startActivity(LoginHelpActivity::class.java)
            }
            // Same 11-character rule as the code request. Here the submit button also enters its
            // error state, with 3000 passed to showError as in the other error paths.
            commitView -> {
                // 检测手机号是否合法
                if (phoneView?.text.toString().length != 11) {
                    phoneView?.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake_anim))
                    commitView?.showError(3000)
                    toast(R.string.common_phone_input_error)
                    return
                }

                // The keyboard is hidden once the phone passes, before the agreement check, so it
                // also closes when the login stops for the agreement.
                hideKeyboard(currentFocus)

                if (!isChecked) {
                    commitView?.showError(3000)
                    toast("\u8bf7\u5148\u540c\u610f\u534f\u8bae")
                    return
                }
                // 开始登录
                EasyHttp.post(this)
                    .api(LoginApi().apply {
                        // Phone and code are read at click time; the code field is not validated
                        // here beyond what InputTextManager does to the button's enabled state.
                        setPhone(phoneView?.text.toString())
                        setCode(codeView?.text.toString())
                    }.build())
                    .request(object : HttpCallbackProxy<HttpData<LoginApi.Bean?>>(this) {
                        override fun onHttpStart(api: IRequestApi) {
                            // Puts the button into its progress state for the duration of the
                            // request; the success, null-data and failure paths each move it out
                            // of that state.
                            commitView?.showProgress()
                        }
                        override fun onHttpSuccess(result: HttpData<LoginApi.Bean?>) {
                            val bean: LoginApi.Bean? = result.getData()
                            // When data is null, the button shows its error state and
                            // loginSuccess is not called.
                            if (bean == null) {
                                commitView?.showError(3000)
                                return
                            }
                            loginSuccess(bean)
                        }
                        override fun onHttpFail(throwable: Throwable) {
                            super.onHttpFail(throwable)
                            // The error state is posted 1000 ms later, after the proxy's own
                            // failure handling in super.onHttpFail has run.
                            postDelayed({ commitView?.showError(3000) }, 1000)
                        }
                        override fun onHttpEnd(api: IRequestApi) {
                        }
                    })
            }

            // A single branch handles both platforms: the agreement gate is shared, and the nested
            // when then maps the clicked view to a Platform value.
            qqView, weChatView -> {
                if (!isChecked) {
                    toast("\u8bf7\u5148\u540c\u610f\u534f\u8bae")
                    return
                }
                val platform: Platform = when (view) {
                    qqView -> {
                        Platform.QQ
                    }
                    weChatView -> {
                        // A package name ending in ".debug", for example "x.y.debug", stops WeChat
                        // login with a toast before the loading dialog is shown.
                        if (packageName.endsWith(".debug")) {
                            toast("\u5f53\u524d buildType \u4e0d\u652f\u6301\u8fdb\u884c\u5fae\u4fe1\u767b\u5f55")
                            return
                        }
                        Platform.WECHAT
                    }
                    else -> {
                        throw IllegalStateException("are you ok?")
                    }
                }
                // The dialog shown here is hidden by onLoginFail on an authorization error, or by
                // the server callbacks in onLoginSuccess.
                showLoadingDialog()
                UmengClient.login(this, platform, this)
            }
        }
    }

    override fun onLoginSuccess(platform: Platform, data: UmengLogin.LoginData) {
        // The Umeng result can arrive after the screen has begun closing; in that case no server
        // login is attempted.
        if (isFinishing || isDestroyed) {
            return
        }

        Timber.d("LoginActivity " + "\u6635\u79f0\uff1a" + data.name + "\n" + "\u6027\u522b\uff1a" + data.sex + "\n" + "id\uff1a" + data.id)

        // QQ and WeChat post the same three fields (open id, name, avatar) to different endpoints
        // and share LoginApi.Bean and loginSuccess. Any other platform sends no request.
        if (platform == Platform.QQ) {
            EasyHttp.post(this)
                .api(LoginByQQApi().apply {
                    setOpenId(data.id)
                    setUserName(data.name)
                    setAvatar(data.avatar)
                }.build())
                .request(object : HttpCallbackProxy<HttpData<LoginApi.Bean?>>(this) {
                    override fun onHttpSuccess(result: HttpData<LoginApi.Bean?>) {
                        hideLoadingDialog()
                        val bean: LoginApi.Bean? = result.getData()
                        // The dialog is already hidden at this point, so a null bean simply ends
                        // the flow without a toast or a button state.
                        if (bean == null) {
                            return
                        }
                        loginSuccess(bean)
                    }
                    override fun onHttpFail(throwable: Throwable) {
                        super.onHttpFail(throwable)
                        hideLoadingDialog()
                    }
                })
        } else if (platform == Platform.WECHAT) {
            // Mirrors the QQ branch field for field; only the API class differs.
            EasyHttp.post(this)
                .api(LoginByWeChatApi().apply {
                    setOpenId(data.id)
                    setUserName(data.name)
                    setAvatar(data.avatar)
                }.build())
                .request(object : HttpCallbackProxy<HttpData<LoginApi.Bean?>>(this) {
                    override fun onHttpSuccess(result: HttpData<LoginApi.Bean?>) {
                        hideLoadingDialog()
                        val bean: LoginApi.Bean? = result.getData()
                        if (bean == null) {
                            return
                        }
                        loginSuccess(bean)
                    }
                    override fun onHttpFail(throwable: Throwable) {
                        super.onHttpFail(throwable)
                        hideLoadingDialog()
                    }
                })
        }
    }

    /**
     * Hides the dialog shown in onClick and toasts the throwable's message appended to a fixed
     * prefix.
     */
    override fun onLoginFail(platform: Platform, throwable: Throwable) {
        hideLoadingDialog()
        // 第三方授权出错了
        toast("\u7b2c\u4e09\u65b9\u767b\u5f55\u51fa\u9519\uff1a" + throwable.message)
    }

    /**
     * Order matters here. The token header is added before fetchAndCacheUserInfo, so that request
     * and every later one carry it. finish() runs right after the fetch is started, and the fetch
     * is bound to the application lifecycle so it completes after the screen closes.
     */
    fun loginSuccess(bean: LoginApi.Bean) {
        val token = bean.getToken()
        EasyConfig.getInstance().addHeader("token", token)
        // The numeric user id becomes a string once and is reused as the cached id, the push alias
        // and the broadcast extra.
        val userId = bean.userId.toString()
        UserCacheManager.setUserId(userId)
        UserCacheManager.setUserName(bean.userName)
        UserCacheManager.setUserToken(token)
        UserCacheManager.setUserIsLogin(true)
        registerJPush(userId)

        // 登录成功后获取完整用户信息并缓存
        fetchAndCacheUserInfo()

        // 通知其他页面用户已登录
        val loginIntent = Intent("UserLoginSuccessNotification")
        // Receivers must filter on the exact action "UserLoginSuccessNotification" and read the id
        // from the "user_id" extra.
        loginIntent.putExtra("user_id", userId)
        sendBroadcast(loginIntent)
        // The success state is set just before finish(), so it shows only as the screen closes.
        commitView?.showSucceed()

        finish()
    }

    /**
     * 获取并缓存用户完整信息
     */
    private fun fetchAndCacheUserInfo() {
        // Nothing in this method touches views, so its callbacks can run after the activity is
        // gone without needing any of its widgets.
        EasyHttp.get(ApplicationLifecycle.getInstance())
            .api(GetBaseUserInfoApi())
            .request(object : HttpCallbackProxy<HttpData<GetBaseUserInfoApi.UserBean>>(this) {
                override fun onHttpSuccess(result: HttpData<GetBaseUserInfoApi.UserBean>) {
                    // Caching happens only when the response reports success and carries data. A
                    // successful response with null data logs nothing and caches nothing.
                    if (result.isRequestSuccess()) {
                        // Nullable fields are written only when present, so earlier cached values
                        // survive a null. Weight, height, role and relation status are always
                        // written, and bubble_id is stored as its string form.
                        result.getData()?.let { userData ->
                            // 缓存头像
                            userData.avatar?.let { UserCacheManager.setUserAvatar(it) }
                            // 缓存手机号
                            userData.phone?.let { UserCacheManager.setUserPhone(it) }
                            // 缓存生日
                            userData.birthday?.let { UserCacheManager.setUserBirthday(it) }
                            // 缓存体重
                            UserCacheManager.setUserWeight(userData.weight)
                            // 缓存身高
                            UserCacheManager.setUserHeight(userData.height)
                            // 缓存居住省份
                            userData.habitat_province?.let { UserCacheManager.setUserHabitatProvince(it) }
                            // 缓存居住城市
                            userData.habitat_city?.let { UserCacheManager.setUserHabitatCity(it) }
                            // 缓存气泡ID
                            UserCacheManager.setUserBubbleId(userData.bubble_id.toString())
                            // 缓存个人简介
                            userData.intro?.let { UserCacheManager.setUserIntro(it) }
                            // 缓存角色
                            UserCacheManager.setUserRole(userData.role)
                            // 缓存关系状态
                            UserCacheManager.setUserRelationStatus(userData.relation_status)
                            // 缓存意向信息
                            userData.intention?.let { UserCacheManager.setUserIntention(it) }
                            Timber.d("LoginActivity " + "\u5b8c\u6574\u7528\u6237\u4fe1\u606f\u83b7\u53d6\u5e76\u7f13\u5b58\u6210\u529f")
                        }
                    } else {
                        Timber.e("LoginActivity " + "\u83b7\u53d6\u7528\u6237\u4fe1\u606f\u5931\u8d25\uff1a\$result.msg")
                    }
                }

                override fun onHttpFail(throwable: Throwable) {
                    super.onHttpFail(throwable)
                    Timber.e(throwable, "LoginActivity " + "\u83b7\u53d6\u7528\u6237\u4fe1\u606f\u5931\u8d25")
                }
            })
    }

    /**
     * 注册极光推送
     */
    private fun registerJPush(userId: String) {
        // Only logs: the user id and the registration ID are read and written to Timber around the
        // alias call, and nothing else depends on these values.
        Timber.d("LoginActivity " + "========== \u5f00\u59cb\u6ce8\u518c\u6781\u5149\u63a8\u9001 ==========")
        Timber.d("LoginActivity " + "\u7528\u6237ID: $userId")

        // 先获取当前的 RegistrationID
        val currentRegistrationID = JPushInterface.getRegistrationID(this)
        Timber.d("LoginActivity " + "\u6781\u5149\u63a8\u9001 RegistrationID: $currentRegistrationID")

        // 调用极光推送 setAlias 方法进行别名注册
        JPushInterface.setAlias(this, userId, object : TagAliasCallback {
            // Runs asynchronously after setAlias returns, so the message logged at the end of
            // registerJPush appears before any of this output.
            override fun gotResult(code: Int, alias: String?, tags: Set<String>?) {
                Timber.d("LoginActivity " + "========== \u6781\u5149\u63a8\u9001\u6ce8\u518c\u7ed3\u679c ==========")
                Timber.d("LoginActivity " + "\u8fd4\u56de\u7801 (code): $code")
                Timber.d("LoginActivity " + "\u522b\u540d (alias): $alias")
                Timber.d("LoginActivity " + "\u6807\u7b7e (tags): $tags")

                // Maps each listed result code to a fixed message; any unlisted code falls to the
                // else branch, which embeds the code itself.
                val statusMessage = when (code) {
                    0 -> "\u8bbe\u7f6e\u6210\u529f"
                    6001 -> "\u65e0\u6548\u7684\u8bbe\u7f6e\uff0ctag/alias \u4e0d\u5e94\u53c2\u6570\u90fd\u4e3a null"
                    6002 -> "\u8bbe\u7f6e\u8d85\u65f6"
                    6003 -> "alias \u5b57\u7b26\u4e32\u4e0d\u5408\u6cd5"
                    6004 -> "alias \u8d85\u957f\u3002\u6700\u591a 40 \u4e2a\u5b57\u8282"
                    6005 -> "\u67d0\u4e00\u4e2a tag \u4e0d\u5408\u6cd5"
                    6006 -> "\u67d0\u4e00\u4e2a tag \u8d85\u957f\u3002\u4e00\u4e2a tag \u6700\u591a 40 \u4e2a\u5b57\u8282"
                    6007 -> "tags \u6570\u91cf\u8d85\u51fa\u9650\u5236\u3002\u6700\u591a 1000 \u4e2a"
                    6008 -> "tag/alias \u8d85\u51fa\u603b\u957f\u5ea6\u9650\u5236"
                    6011 -> "10s \u5185\u8bbe\u7f6e tag \u6216 alias \u5927\u4e8e 3 \u6b21\uff0c\u77ed\u65f6\u95f4\u5185\u64cd\u4f5c\u8fc7\u4e8e\u9891\u7e41"
                    else -> "\u672a\u77e5\u9519\u8bef\u7801: $code"
                }

                Timber.d("LoginActivity " + "\u9519\u8bef\u4fe1\u606f: $statusMessage")

                // 获取最终的 RegistrationID
                val finalRegistrationID = JPushInterface.getRegistrationID(this@LoginActivity)
                Timber.d("LoginActivity " + "\u6700\u7ec8 RegistrationID: $finalRegistrationID")

                // 检查推送状态
                val isPushStopped = JPushInterface.isPushStopped(this@LoginActivity)
                Timber.d("LoginActivity " + "\u63a8\u9001\u662f\u5426\u505c\u6b62: $isPushStopped")

                Timber.d("LoginActivity " + "========== \u6781\u5149\u63a8\u9001\u6ce8\u518c\u5b8c\u6210 ==========")
            }
        })

        // Logged right after setAlias is called, before gotResult has run.
        Timber.d("LoginActivity " + "\u5df2\u8c03\u7528 setAlias\uff0c\u7b49\u5f85\u56de\u8c03\u7ed3\u679c...")
    }

    /**
     * [android.widget.TextView.OnEditorActionListener]
     */
    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // Done is handled only when the button exists and is enabled, which ties the key to the
        // same rule InputTextManager applies to the button. Returning true consumes the action;
        // any other action returns false and the system handles it.
        if (actionId == EditorInfo.IME_ACTION_DONE && commitView != null && commitView!!.isEnabled) {
            // 模拟点击提交按钮
            onClick(commitView!!)
            return true
        }
        return false
    }

    /**
     * Both keyboard callbacks are required by SoftKeyboardStateListener and intentionally do
     * nothing.
     */
    override fun onSoftKeyboardOpened(keyboardHeight: Int) {}

    override fun onSoftKeyboardClosed() {}

    private fun updateCheckBoxState() {
        // The icon is the only visible record of isChecked; call this after every change to keep
        // them in sync.
        checkBox?.setImageResource(if (isChecked) R.drawable.checkbox_checked_ic else R.drawable.compound_normal_ic)
    }

    /**
     * Builds on the base status bar setup and adds second_bg_color as the navigation bar color.
     */
    override fun createStatusBarConfig(): ImmersionBar {
        return super.createStatusBarConfig() // 指定导航栏背景颜色
            .navigationBarColor(R.color.second_bg_color)
    }

}
