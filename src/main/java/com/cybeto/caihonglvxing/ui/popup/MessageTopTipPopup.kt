/*
 * Shows a notice card at the top of the screen with an avatar, a title and a body text, using an
 * XPopup position popup. onCreate fills in the views and loads the avatar. It then sets up two
 * ways to close the card: a tap, which first runs the optional onClick callback, and a timer that
 * dismisses the card after AUTO_DISMISS_DELAY.
 */
package com.cybeto.caihonglvxing.ui.popup

import android.content.Context
import android.view.View
import android.widget.TextView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.hjq.shape.view.ShapeImageView
import com.lxj.xpopup.core.PositionPopupView

/**
 * 全局新消息提示弹窗（显示在屏幕顶部）
 *
 * 内容：头像 + 标题 + 内容
 * 自动在 3 秒后消失
 */
class MessageTopTipPopup(
    context: Context,
    private val avatarUrl: String?,
    private val title: String,
    private val content: String,
    private val onClick: (() -> Unit)? = null
) : PositionPopupView(context) {

    companion object {
        /**
         * The delay is in milliseconds, so 3000L means the card closes by itself three seconds
         * after creation.
         */
        private const val AUTO_DISMISS_DELAY = 3000L
    }

    override fun getImplLayoutId(): Int {
        return R.layout.popup_message_top_tip
    }

    override fun onCreate() {
        super.onCreate()

        // 获取视图
        val ivAvatar = findViewById<ShapeImageView>(R.id.iv_avatar)
        val tvTitle = findViewById<TextView>(R.id.tv_title)
        val tvContent = findViewById<TextView>(R.id.tv_content)
        val llContainer = findViewById<View>(R.id.ll_container)

        // 设置数据
        tvTitle.text = title
        tvContent.text = content

        // 加载头像
        if (!avatarUrl.isNullOrEmpty()) {
            GlideApp.with(context)
                .load(avatarUrl)
                .placeholder(R.drawable.default_avatar_ic)
                .error(R.drawable.default_avatar_ic)
                .centerCrop()
                .into(ivAvatar)
        } else {
            ivAvatar.setImageResource(R.drawable.default_avatar_ic)
        }

        // 点击卡片：执行 onClick 回调，然后关闭
        llContainer.setOnClickListener {
            onClick?.invoke()
            dismiss()
        }

        // 3 秒后自动消失
        llContainer.postDelayed({
            dismiss()
        }, AUTO_DISMISS_DELAY)
    }
}
