/*
 * Shows loading, empty or error states as a full-size layer drawn over this FrameLayout's other
 * children. Every show path goes through show(), which builds the layer on first use, adds it if
 * it is detached, raises it above the content and makes it visible. After that, the spinner and
 * the hint text are toggled. The retry listener is the shared state: only showError can set a
 * non-null one, while loading, empty and complete clear it. So a tap on the layer retries only
 * while an error is showing.
 */
package com.cybeto.caihonglvxing.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.cybeto.caihonglvxing.R

/**
 *    desc   : 状态布局（加载中、空数据、请求出错）
 *
 * A layer over the content of this layout: loading shows a spinner, empty and error show a hint,
 * and a tap on the error hint calls the retry listener. [showComplete] removes the layer.
 */
class StatusLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /** 主状态布局 */
    private var statusView: LinearLayout? = null
    /**
     * These stay null until createStatusView runs; by the time show() has returned they are set.
     */
    private var progressView: ProgressBar? = null
    private var hintView: TextView? = null
    private var listener: OnRetryListener? = null

    /**
     * 显示加载中
     */
    fun showLoading() {
        show()
        progressView?.visibility = View.VISIBLE
        hintView?.visibility = View.GONE
        // Cleared so that a tap during loading cannot rerun a retry left over from an earlier
        // error.
        listener = null
    }

    /**
     * 显示空数据
     */
    fun showEmpty() {
        showHint(context.getString(R.string.status_layout_no_data), null)
    }

    /**
     * 显示请求出错，点击后重试
     */
    fun showError(listener: OnRetryListener?) {
        showHint(context.getString(R.string.status_layout_error_request), listener)
    }

    /**
     * 显示内容（隐藏状态）
     */
    fun showComplete() {
        // The layer is hidden, not removed, so the next show reuses it; before any show call this
        // does nothing.
        statusView?.visibility = View.GONE
        listener = null
    }

    private fun showHint(hint: CharSequence, listener: OnRetryListener?) {
        show()
        progressView?.visibility = View.GONE
        hintView?.visibility = View.VISIBLE
        hintView?.text = hint
        this.listener = listener
    }

    private fun show() {
        // The layer is built once and cached, so every state after that reuses the same spinner
        // and hint views.
        val view = statusView ?: createStatusView().also { statusView = it }
        // Adding a view that already has a parent throws, so the layer is added only while it is
        // detached.
        if (view.parent == null) {
            addView(view)
        }
        // Moves the layer to the last child position so it draws above content that was added
        // after it.
        view.bringToFront()
        view.visibility = View.VISIBLE
    }

    private fun createStatusView(): LinearLayout {
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, resources.displayMetrics).toInt()
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        layout.gravity = Gravity.CENTER
        layout.setPadding(padding, padding, padding, padding)
        layout.layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        layout.setBackgroundColor(resolveBackgroundColor())
        // 拦截触摸，避免点到被遮住的内容
        layout.isClickable = true
        // A single listener on the whole layer reads the field at tap time, so the same view does
        // a retry in the error state and nothing in the empty or loading states.
        layout.setOnClickListener {
            listener?.onRetry(this)
        }

        val progress = ProgressBar(context)
        layout.addView(progress, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val hint = TextView(context)
        hint.gravity = Gravity.CENTER
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        hint.setTextColor(Color.parseColor("#999999"))
        layout.addView(hint, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        progressView = progress
        hintView = hint
        return layout
    }

    /**
     * Uses the theme's colorBackground only when it resolves to a colour int; a drawable or an
     * unresolved attribute falls back to white.
     */
    private fun resolveBackgroundColor(): Int {
        val value = TypedValue()
        if (context.theme.resolveAttribute(android.R.attr.colorBackground, value, true) &&
            value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data
        }
        return Color.WHITE
    }

    /**
     * 重试监听器
     */
    fun interface OnRetryListener {

        /**
         * 点击了重试
         */
        fun onRetry(layout: StatusLayout)
    }
}
