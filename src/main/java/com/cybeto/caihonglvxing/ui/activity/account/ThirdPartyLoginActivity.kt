/*
 * Shows whether the signed-in user's QQ and WeChat accounts are linked, in a two-row list, and
 * lets the user link or unlink each one. At startup the activity fetches the base user info and
 * stores it in userInfo. It passes the same object to the adapter, which labels each row bound or
 * unbound by whether the matching id field is non-empty. Tapping a row goes through
 * handleItemClick: a bound row opens an unlink confirmation, and an unbound row runs Umeng
 * authorisation and posts the returned id to the bind endpoint. Unlinking posts an empty id to
 * that same endpoint, and every successful bind or unbind reloads user info so both copies
 * refresh.
 */
package com.cybeto.caihonglvxing.ui.activity.account

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.aop.SingleClick
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.BindQQApi
import com.cybeto.caihonglvxing.http.api.BindWeChatApi
import com.cybeto.caihonglvxing.http.api.user.GetBaseUserInfoApi
import com.cybeto.caihonglvxing.http.exception.ResultException
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.manager.UserCacheManager
import com.cybeto.caihonglvxing.ui.dialog.common.MessageDialog
import com.hjq.base.BaseDialog
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.custom.widget.layout.SettingBar
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy
import com.hjq.umeng.sdk.Platform
import com.hjq.umeng.sdk.UmengClient
import com.hjq.umeng.sdk.UmengLogin

/**
 * 第三方账号登录activity
 */
class ThirdPartyLoginActivity : AppActivity() {

    /**
     * The view is looked up on first access and is nullable, so each use below goes through ?. and
     * does nothing if the layout lacks this id.
     */
    private val recyclerView: RecyclerView? by lazyFindViewById(R.id.rv_third_party_list)
    /**
     * The activity's copy of the user record, read by handleItemClick and showUnbindConfirmDialog.
     * It stays null until loadUserInfo succeeds, and until then every row counts as unbound.
     */
    private var userInfo: GetBaseUserInfoApi.UserBean? = null

    /**
     * Set in initView; before that, calls made through ?. do nothing.
     */
    private var adapter: ThirdPartyAdapter? = null

    override fun getLayoutId(): Int = R.layout.activity_third_party_login

    override fun initView() {
        // The click lambda carries only the position; handleItemClick turns it back into an item
        // through getItem.
        adapter = ThirdPartyAdapter { position -> handleItemClick(position) }
        recyclerView?.layoutManager = LinearLayoutManager(this)
        recyclerView?.adapter = adapter
    }

    override fun initData() {
        loadUserInfo()
    }

    private fun loadUserInfo() {
        // When logged out no request is sent, so userInfo stays null and every row shows unbound.
        if (!UserCacheManager.userIsLogin) return
        EasyHttp.get(this)
            .api(GetBaseUserInfoApi())
            .request(object : HttpCallbackProxy<HttpData<GetBaseUserInfoApi.UserBean>>(this) {
                override fun onHttpSuccess(result: HttpData<GetBaseUserInfoApi.UserBean>) {
                    // Only a success flag updates state; otherwise the previous userInfo and row
                    // labels stay as they were.
                    if (result.isRequestSuccess()) {
                        // The activity and the adapter get the same object, so the tap decision
                        // and the row label are based on the same data.
                        userInfo = result.getData()
                        adapter?.setUserInfo(userInfo)
                    }
                }

                override fun onHttpFail(throwable: Throwable) {
                    super.onHttpFail(throwable)
                }
            })
    }

    @SingleClick
    private fun handleItemClick(position: Int) {
        // getItem returns null for an out-of-range position, and the tap is then ignored.
        val item = adapter?.getItem(position) ?: return

        // 检查是否已绑定
        val isBound = when (item.fieldName) {
            "qq_open_id" -> !userInfo?.qq_open_id.isNullOrEmpty()
            "wx_union_id" -> !userInfo?.wx_union_id.isNullOrEmpty()
            else -> false
        }

        // Uses the same non-empty test as onBindViewHolder, so the action matches the row label;
        // for example, a qq_open_id of "" counts as unbound and starts a bind.
        if (isBound) {
            // 已绑定，显示解绑确认框
            showUnbindConfirmDialog(item)
        } else {
            // 未绑定，开始绑定流程
            startBind(item)
        }
    }

    /**
     * 显示解绑确认弹窗
     */
    private fun showUnbindConfirmDialog(item: ThirdPartyItem) {
        // 检查是否可以解绑：需要先绑定手机号
        val userPhone = userInfo?.phone
        // Unlinking needs a phone on the record. A null, empty or literal "--" phone counts as
        // none and stops here with a toast, before any dialog opens.
        if (userPhone.isNullOrEmpty() || userPhone == "--") {
            toast("请先绑定手机号")
            return
        }

        val title = when (item.fieldName) {
            "qq_open_id" -> "确认解绑QQ吗？"
            "wx_union_id" -> "确认解绑微信吗？"
            else -> "确认解绑吗？"
        }

        // The message is empty, so only the title names the platform. Confirm calls unbind, and
        // cancel only runs the default handling.
        MessageDialog.Builder(this)
            .setTitle(title)
            .setMessage("")
            .setConfirm("解绑")
            .setCancel("取消")
            .setListener(object : MessageDialog.OnListener {
                override fun onCancel(dialog: BaseDialog?) {
                    super.onCancel(dialog)
                }
                override fun onConfirm(dialog: BaseDialog) {
                    unbind(item)
                }
            })
            .show()
    }

    /**
     * 开始绑定流程
     */
    private fun startBind(item: ThirdPartyItem) {
        // An unknown fieldName returns before the loading dialog opens, so nothing is left to
        // hide.
        val platform = when (item.fieldName) {
            "qq_open_id" -> Platform.QQ
            "wx_union_id" -> Platform.WECHAT
            else -> return
        }

        // This check runs before showLoadingDialog, so returning early leaves no spinner open.
        if (!UmengClient.isAppInstalled(this, platform)) {
            val appName = when (platform) {
                Platform.QQ -> "QQ"
                Platform.WECHAT -> "微信"
                else -> ""
            }
            toast("${appName}未安装")
            return
        }

        // From here on, each exit of the login listener and of the bind requests calls
        // hideLoadingDialog.
        showLoadingDialog("正在绑定...")

        UmengClient.login(this, platform, object : UmengLogin.OnLoginListener {
            override fun onLoginStart(platform: Platform?) {
                super.onLoginStart(platform)
            }
            // QQ uses data.id as the open id. WeChat uses the union id, falling back to id, and
            // either path checks for emptiness before posting.
            override fun onLoginSuccess(platform: Platform, data: UmengLogin.LoginData) {
                when (platform) {
                    Platform.QQ -> {
                        val openId = data.id
                        if (!openId.isNullOrEmpty()) {
                            bindQQ(openId)
                        } else {
                            hideLoadingDialog()
                            toast("获取QQ信息失败")
                        }
                    }
                    Platform.WECHAT -> {
                        // The elvis falls back only on null: unionId null with id "abc" posts
                        // "abc", but a unionId of "" stays "" and fails the check below with a
                        // toast.
                        val unionId = data.unionId ?: data.id
                        if (!unionId.isNullOrEmpty()) {
                            bindWeChat(unionId)
                        } else {
                            hideLoadingDialog()
                            toast("获取微信信息失败")
                        }
                    }
                    else -> hideLoadingDialog()
                }
            }

            override fun onLoginFail(platform: Platform, throwable: Throwable) {
                hideLoadingDialog()
                toast("授权失败：${throwable.message}")
            }

            // Cancelling closes the spinner without a toast.
            override fun onLoginCancel(platform: Platform) {
                hideLoadingDialog()
            }
        })
    }

    /**
     * 绑定QQ
     */
    private fun bindQQ(openId: String) {
        // Both callbacks close the dialog opened in startBind. A false success flag shows the
        // server message, or a default when that is null.
        EasyHttp.post(this)
            .api(BindQQApi().setOpenId(openId))
            .request(object : HttpCallbackProxy<HttpData<Any>>(this) {
                override fun onHttpSuccess(result: HttpData<Any>) {
                    hideLoadingDialog()
                    if (result.isRequestSuccess()) {
                        toast("已绑定")
                        // Reloading instead of editing userInfo locally means both the activity
                        // and the adapter copies come from the server.
                        loadUserInfo()  // 刷新用户信息
                    } else {
                        toast(result.getMessage() ?: "绑定失败")
                    }
                }

                override fun onHttpFail(throwable: Throwable) {
                    super.onHttpFail(throwable)
                    hideLoadingDialog()
                    // A ResultException message is used as is and falls back only when null. Other
                    // throwables also fall back when the message is empty, for example "" gives
                    // "绑定失败，请稍后重试".
                    val errorMessage = when (throwable) {
                        is ResultException -> throwable.message ?: "绑定失败"
                        else -> {
                            throwable.message?.takeIf { it.isNotEmpty() } ?: "绑定失败，请稍后重试"
                        }
                    }
                    toast(errorMessage)
                }
            })
    }

    /**
     * 绑定微信
     */
    private fun bindWeChat(unionId: String) {
        // Same flow as bindQQ, but with the WeChat endpoint and the union id.
        EasyHttp.post(this)
            .api(BindWeChatApi().setUnionId(unionId))
            .request(object : HttpCallbackProxy<HttpData<Any>>(this) {
                override fun onHttpSuccess(result: HttpData<Any>) {
                    hideLoadingDialog()
                    if (result.isRequestSuccess()) {
                        toast("已绑定")
                        loadUserInfo()  // 刷新用户信息
                    } else {
                        toast(result.getMessage() ?: "绑定失败")
                    }
                }

                override fun onHttpFail(throwable: Throwable) {
                    super.onHttpFail(throwable)
                    hideLoadingDialog()
                    val errorMessage = when (throwable) {
                        is ResultException -> throwable.message ?: "绑定失败"
                        else -> {
                            throwable.message?.takeIf { it.isNotEmpty() } ?: "绑定失败，请稍后重试"
                        }
                    }
                    toast(errorMessage)
                }
            })
    }

    /**
     * 解绑：绑定接口传空字符串
     */
    private fun unbind(item: ThirdPartyItem) {
        // Opened before the branch; the success and failure callbacks of each request close it.
        showLoadingDialog("正在解绑...")

        when (item.fieldName) {
            "qq_open_id" -> {
                EasyHttp.post(this)
                    .api(BindQQApi().setOpenId(""))
                    .request(object : HttpCallbackProxy<HttpData<Any>>(this) {
                        override fun onHttpSuccess(result: HttpData<Any>) {
                            hideLoadingDialog()
                            // Only the server's success flag decides the outcome, and a successful
                            // unbind reloads the list so the row turns unbound.
                            if (result.isRequestSuccess()) {
                                toast("已解绑")
                                loadUserInfo()  // 刷新用户信息
                            } else {
                                toast(result.getMessage() ?: "解绑失败")
                            }
                        }

                        // Unlike binding, the failure text ignores the throwable and is always
                        // this fixed string.
                        override fun onHttpFail(throwable: Throwable) {
                            super.onHttpFail(throwable)
                            hideLoadingDialog()
                            toast("解绑失败，请稍后重试")
                        }
                    })
            }
            "wx_union_id" -> {
                EasyHttp.post(this)
                    .api(BindWeChatApi().setUnionId(""))
                    .request(object : HttpCallbackProxy<HttpData<Any>>(this) {
                        override fun onHttpSuccess(result: HttpData<Any>) {
                            hideLoadingDialog()
                            if (result.isRequestSuccess()) {
                                toast("已解绑")
                                loadUserInfo()  // 刷新用户信息
                            } else {
                                toast(result.getMessage() ?: "解绑失败")
                            }
                        }

                        override fun onHttpFail(throwable: Throwable) {
                            super.onHttpFail(throwable)
                            hideLoadingDialog()
                            toast("解绑失败，请稍后重试")
                        }
                    })
            }
        }
    }

    /**
     * 数据类，表示一个第三方登录项
     */
    data class ThirdPartyItem(val name: String, val fieldName: String)

    /**
     * 适配器
     */
    inner class ThirdPartyAdapter(
        private val onItemClick: (Int) -> Unit
    ) : RecyclerView.Adapter<ThirdPartyAdapter.ViewHolder>() {

        /**
         * The order is fixed: position 0 is QQ and position 1 is WeChat. fieldName is the key that
         * every when in this file switches on.
         */
        private val items = listOf(
            ThirdPartyItem("QQ", "qq_open_id"),
            ThirdPartyItem("微信", "wx_union_id")
        )
        
        /**
         * The adapter's own reference, set only through setUserInfo; while it is null, every row
         * renders as unbound.
         */
        private var userInfo: GetBaseUserInfoApi.UserBean? = null

        fun setUserInfo(userInfo: GetBaseUserInfoApi.UserBean?) {
            this.userInfo = userInfo
            // The whole list is redrawn because the labels on both rows may change.
            notifyDataSetChanged()
        }

        fun getItem(position: Int): ThirdPartyItem? {
            // Positions outside 0 until 2 return null instead of throwing.
            return if (position in 0 until items.size) items[position] else null
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_third_party_login, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            val isBound = when (item.fieldName) {
                "qq_open_id" -> !userInfo?.qq_open_id.isNullOrEmpty()
                "wx_union_id" -> !userInfo?.wx_union_id.isNullOrEmpty()
                else -> false
            }
            
            holder.settingBar?.setStartText(item.name)
            // Bound rows use the accent colour and unbound rows the hint colour, resolved from the
            // enclosing activity.
            if (isBound) {
                holder.settingBar?.setEndText("已绑定")
                holder.settingBar?.setEndTextColor(
                    this@ThirdPartyLoginActivity.getColor(R.color.common_accent_color)
                )
            } else {
                holder.settingBar?.setEndText("未绑定")
                holder.settingBar?.setEndTextColor(
                    this@ThirdPartyLoginActivity.getColor(R.color.common_text_hint_color)
                )
            }

            // Captures the position at bind time; items never changes, so a row's position cannot
            // shift.
            holder.itemView.setOnClickListener {
                onItemClick(position)
            }
        }

        override fun getItemCount(): Int = items.size

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * The lookup is nullable, so if the item layout lacks this id the labels are skipped
             * but the row stays clickable.
             */
            val settingBar: SettingBar? =
                itemView.findViewById(R.id.sb_third_party_item)
        }
    }
}
