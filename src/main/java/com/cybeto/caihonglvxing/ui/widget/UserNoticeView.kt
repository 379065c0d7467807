/*
 * Shows notice titles one at a time as single-line TextViews inside a ViewFlipper. setNotices
 * rebuilds the children and keeps the list, so a tap can map the displayed child index back to its
 * notice. The click listener set in init reads notices and onNoticeClick at tap time, so either
 * may be set before or after the other.
 */
package com.cybeto.caihonglvxing.ui.widget

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.core.content.ContextCompat
import com.cybeto.caihonglvxing.R

/**
 * 公告轮播：一次显示一条标题，多于一条时每 3 秒淡入切换到下一条，点击回调当前显示的公告
 */
class UserNoticeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewFlipper(context, attrs) {

    private var notices: List<NoticeBean> = emptyList()

    private var onNoticeClick: ((NoticeBean) -> Unit)? = null

    init {
        flipInterval = 3000
        inAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in)
        outAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out)
        setOnClickListener {
            // displayedChild indexes the TextViews added in setNotices, which are in the same
            // order as notices. getOrNull ignores taps made while the list is empty.
            notices.getOrNull(displayedChild)?.let { onNoticeClick?.invoke(it) }
        }
    }

    fun setOnNoticeClick(listener: (NoticeBean) -> Unit) {
        onNoticeClick = listener
    }

    /**
     * Replaces every line; an empty list hides the view.
     */
    fun setNotices(list: List<NoticeBean>) {
        // Flipping is stopped first and restarted below only for two or more notices, so a single
        // notice stays still.
        stopFlipping()
        removeAllViews()
        notices = list
        list.forEach { notice ->
            addView(TextView(context).apply {
                text = notice.title
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                gravity = Gravity.CENTER_VERTICAL
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
                setTextColor(ContextCompat.getColor(context, R.color.common_text_color))
            })
        }
        visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
        if (list.size > 1) {
            startFlipping()
        }
    }
}
