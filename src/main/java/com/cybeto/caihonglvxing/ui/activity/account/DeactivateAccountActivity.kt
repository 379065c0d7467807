/*
 * Lets the user deactivate their account behind a confirmation step. Tapping the deactivate button
 * opens a MessageDialog, and only its confirm button sends DeactivateAccountApi through EasyHttp.
 * When the server reports success, the page clears the user cache, disconnects the WebSocket,
 * broadcasts a logout action, opens HomeActivity and closes the task's other pages. A rejected
 * request or a failed call only shows a toast and keeps the page open.
 */
package com.cybeto.caihonglvxing.ui.activity.account

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import com.airbnb.lottie.LottieAnimationView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.aop.SingleClick
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.user.DeactivateAccountApi
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.manager.UserCacheManager
import com.cybeto.caihonglvxing.manager.WebSocketManager
import com.cybeto.caihonglvxing.ui.activity.HomeActivity
import com.cybeto.caihonglvxing.ui.dialog.common.MessageDialog
import com.hjq.base.BaseDialog
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy

/**
 *    desc   : 注销账号页面
 */
class DeactivateAccountActivity : AppActivity() {

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, DeactivateAccountActivity::class.java)
            context.startActivity(intent)
        }
    }

    private val lavWarning: LottieAnimationView? by lazyFindViewById(R.id.lav_warning)
    private val btnDeactivate: AppCompatButton? by lazyFindViewById(R.id.btn_deactivate)

    override fun getLayoutId(): Int {
        return R.layout.activity_deactivate_account
    }

    override fun initView() {
        // Only the deactivate button is registered, so onClick has just that one id to handle.
        setOnClickListener(btnDeactivate)
    }

    override fun initData() {
    }

    @SingleClick
    override fun onClick(view: View) {
        when (view.id) {
            R.id.btn_deactivate -> {
                // 显示二次确认弹窗
                showConfirmDialog()
            }
        }
    }

    /**
     * 显示确认弹窗
     */
    private fun showConfirmDialog() {
        MessageDialog.Builder(this)
            .setTitle("提示")
            .setMessage("是否确认注销？")
            .setConfirm("注销")
            .setCancel("取消")
            .setListener(object : MessageDialog.OnListener {
                // Confirm is the only path to the network call; cancelling leaves everything
                // unchanged.
                override fun onConfirm(dialog: BaseDialog) {
                    deactivateAccount()
                }

                override fun onCancel(dialog: BaseDialog) {
                    // 取消操作
                }
            })
            .show()
    }

    /**
     * 执行注销账号
     */
    private fun deactivateAccount() {
        EasyHttp.post(this)
            .api(DeactivateAccountApi().build())
            .request(object : HttpCallbackProxy<HttpData<Any?>>(this) {
                override fun onHttpSuccess(result: HttpData<Any?>) {
                    // An HTTP success can still carry a rejected request, so the local logout
                    // steps run only when the response envelope reports success.
                    if (result.isRequestSuccess) {
                        toast("注销成功")
                        
                        // 清除用户缓存
                        UserCacheManager.clearCache()
                        
                        // 断开 WebSocket
                        WebSocketManager.getInstance().disconnect()
                        
                        // 发送登出广播
                        val intent = android.content.Intent("UserLogoutNotification")
                        sendBroadcast(intent)
                        
                        // 跳转到首页
                        HomeActivity.start(this@DeactivateAccountActivity)
                        // Finishes this activity and those below it in the task with the same
                        // affinity, so pressing back from the home page cannot return to the
                        // deactivated account's pages.
                        finishAffinity()
                    } else {
                        // Prefers the server's message and falls back to a fixed text when it is
                        // null.
                        toast(result.message ?: "注销失败")
                    }
                }

                override fun onHttpFail(throwable: Throwable) {
                    super.onHttpFail(throwable)
                    toast("注销失败，请稍后重试")
                }
            })
    }
}
