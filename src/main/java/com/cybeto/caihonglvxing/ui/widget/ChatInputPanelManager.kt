/*
 * Makes the soft keyboard and a bottom function panel take turns, so that opening one closes the
 * other. Keyboard changes are detected from IME insets on API 30+, and below that by comparing the
 * visible display frame with the root height. Either way the last height is stored so the panel
 * can match it. The flags isKeyboardShowing, isPanelShowing and isAnimating are shared by every
 * public call. Switching is done with callbacks: hideKeyboard runs its callback after a fixed
 * delay, and hidePanel runs its callback when the slide-down ends, so the next view opens only
 * after the current one is gone.
 */
package com.cybeto.caihonglvxing.ui.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * 聊天输入面板管理器
 * 管理键盘和功能面板的切换
 */
class ChatInputPanelManager(
    private val activity: Activity,
    private val rootView: View,
    private val panelContainer: FrameLayout
) {

    companion object {
        /**
         * A pixel threshold. A gap of 400px or less is not treated as a keyboard, so small bottom
         * insets do not count as the keyboard opening.
         */
        private const val MIN_KEYBOARD_HEIGHT = 400
        private const val DEFAULT_PANEL_HEIGHT = 800
        /**
         * In milliseconds. It is used for both slide animations and as the fixed delay before
         * hideKeyboard's callback.
         */
        private const val ANIMATION_DURATION = 200L
    }

    private var isKeyboardShowing = false
    private var isPanelShowing = false
    /**
     * Last measured keyboard height in pixels; it stays 0 until a keyboard over the threshold is
     * first seen.
     */
    private var keyboardHeight = 0
    private var panelHeight = 0
    /**
     * Guards against starting a second slide while one is running: showPanel returns at once, and
     * hidePanel only runs its callback.
     */
    private var isAnimating = false
    private var keyboardVisibilityListener: OnKeyboardVisibilityListener? = null

    // 系统服务
    private val imm: InputMethodManager by lazy {
        activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }

    /**
     * The listener is installed before the panel height default is chosen. Until a keyboard is
     * measured, the panel uses the 250dp fallback.
     */
    init {
        setupKeyboardListener()
        setupPanelContainer()
    }

    /**
     * 设置键盘监听
     * Android 11+ 使用 WindowInsets，低版本使用 ViewTreeObserver
     */
    private fun setupKeyboardListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+ 使用 WindowInsets 监听
            ViewCompat.setOnApplyWindowInsetsListener(rootView) { _, insets ->
                val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
                val isVisible = imeInsets.bottom > 0

                // An IME bottom between 1 and 400 matches neither branch, so the state is left as
                // it was. With no edge guard here, every inset pass above 400 (for example 900)
                // updates the height and notifies the listener again.
                if (isVisible && imeInsets.bottom > MIN_KEYBOARD_HEIGHT) {
                    keyboardHeight = imeInsets.bottom
                    onKeyboardShown()
                } else if (!isVisible && isKeyboardShowing) {
                    onKeyboardHidden()
                }
                // The insets are returned unconsumed, so child views still receive them.
                insets
            }
        } else {
            // Android 10 及以下继续使用 ViewTreeObserver
            rootView.viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    private val rect = Rect()
                    // Reacts only to open/close transitions, so repeated layout passes while the
                    // keyboard stays open notify only once.
                    private var wasOpened = false

                    override fun onGlobalLayout() {
                        rootView.getWindowVisibleDisplayFrame(rect)
                        val screenHeight = rootView.rootView.height
                        // Example: a root height of 2400 and a visible bottom of 1500 give 900,
                        // which is over the threshold and so means open. This local shadows the
                        // field, which is written through the qualified this.
                        val keyboardHeight = screenHeight - rect.bottom

                        val isOpen = keyboardHeight > MIN_KEYBOARD_HEIGHT

                        if (isOpen && !wasOpened) {
                            wasOpened = true
                            this@ChatInputPanelManager.keyboardHeight = keyboardHeight
                            onKeyboardShown()
                        } else if (!isOpen && wasOpened) {
                            wasOpened = false
                            onKeyboardHidden()
                        }
                    }
                }
            )
        }
    }

    /**
     * 设置面板容器
     */
    private fun setupPanelContainer() {
        panelContainer.visibility = View.GONE
        // 初始化面板高度
        if (keyboardHeight > 0) {
            panelHeight = keyboardHeight
        } else {
            // At density 3 this is 250 × 3 + 0.5 = 750.5, which rounds down to 750px.
            panelHeight = dpToPx(250) // 默认 ~250dp
        }
    }

    /**
     * 键盘显示
     */
    private fun onKeyboardShown() {
        isKeyboardShowing = true
        // 键盘显示时，隐藏面板
        if (isPanelShowing) {
            panelContainer.visibility = View.GONE
            isPanelShowing = false
        }
        keyboardVisibilityListener?.onKeyboardShown(keyboardHeight)
    }

    /**
     * 键盘隐藏
     */
    private fun onKeyboardHidden() {
        isKeyboardShowing = false
        keyboardVisibilityListener?.onKeyboardHidden()
    }

    /**
     * 显示功能面板
     * @param panelView 面板视图
     * @param onPanelReady 面板准备就绪回调
     */
    fun showPanel(panelView: View, onPanelReady: (() -> Unit)? = null) {
        if (isAnimating) return

        // 如果键盘正在显示，先隐藏键盘，然后显示面板
        if (isKeyboardShowing) {
            // The panel opens only after hideKeyboard's fixed delay, so it does not slide up under
            // a keyboard that is still closing.
            hideKeyboard {
                showPanelAnimated(panelView, onPanelReady)
            }
        } else {
            showPanelAnimated(panelView, onPanelReady)
        }
    }

    /**
     * 带动画的显示面板
     */
    private fun showPanelAnimated(panelView: View, onPanelReady: (() -> Unit)?) {
        // When a panel is already up, only the content is swapped: there is no animation and
        // onPanelReady runs at once.
        if (isPanelShowing) {
            // 面板已经显示，直接切换内容
            switchPanelContent(panelView)
            onPanelReady?.invoke()
            return
        }

        // Both flags are set before the animation starts, so calls made during the slide see the
        // panel as showing and are rejected by the isAnimating check.
        isAnimating = true
        isPanelShowing = true

        // 更新面板高度
        updatePanelHeight()

        // 放入面板视图并显示容器
        panelContainer.removeAllViews()
        panelContainer.addView(panelView)
        panelContainer.visibility = View.VISIBLE

        // 初始位置在屏幕下方
        panelContainer.translationY = panelHeight.toFloat()

        // 执行从下往上的滑动动画
        val animator = ObjectAnimator.ofFloat(panelContainer, "translationY", panelHeight.toFloat(), 0f)
        animator.duration = ANIMATION_DURATION
        animator.interpolator = DecelerateInterpolator()
        animator.addUpdateListener {
        }
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // onPanelReady runs only after the slide ends and isAnimating is cleared, so it
                // may start another transition.
                isAnimating = false
                onPanelReady?.invoke()
            }
        })
        animator.start()
    }

    /**
     * 隐藏功能面板
     * @param onHidden 隐藏后回调
     */
    fun hidePanel(onHidden: (() -> Unit)? = null) {
        // When there is nothing to hide, or a slide is running, the callback runs at once so
        // chained calls such as showKeyboard still continue.
        if (!isPanelShowing || isAnimating) {
            onHidden?.invoke()
            return
        }

        isAnimating = true

        // 执行从上往下的滑动动画
        val animator = ObjectAnimator.ofFloat(panelContainer, "translationY", 0f, panelHeight.toFloat())
        animator.duration = ANIMATION_DURATION
        animator.interpolator = DecelerateInterpolator()
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // The container is hidden and emptied, and the flags cleared, before onHidden
                // runs, so the callback sees the panel as closed.
                panelContainer.visibility = View.GONE
                panelContainer.removeAllViews()
                isPanelShowing = false
                isAnimating = false
                onHidden?.invoke()
            }
        })
        animator.start()
    }

    /**
     * 切换面板内容（不重新显示/隐藏动画）
     */
    private fun switchPanelContent(newPanelView: View) {
        panelContainer.removeAllViews()
        panelContainer.addView(newPanelView)
    }

    /**
     * 显示键盘
     * @param editText 输入框
     */
    fun showKeyboard(editText: View) {
        // 如果面板正在显示，先隐藏面板
        if (isPanelShowing) {
            hidePanel {
                showKeyboardInternal(editText)
            }
        } else {
            showKeyboardInternal(editText)
        }
    }

    private fun showKeyboardInternal(editText: View) {
        editText.requestFocus()
        // showSoftInput is posted so it runs after requestFocus has been processed.
        editText.post {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /**
     * 隐藏键盘
     * @param onHidden 隐藏后回调
     */
    fun hideKeyboard(onHidden: (() -> Unit)? = null) {
        // 隐藏输入法
        imm.hideSoftInputFromWindow(rootView.windowToken, 0)

        // 给键盘隐藏动画时间后触发回调
        rootView.postDelayed({
            // The callback is tied to the time delay, not to the keyboard actually closing.
            // isKeyboardShowing changes only when the inset or layout listener reports it.
            onHidden?.invoke()
        }, ANIMATION_DURATION)
    }

    /**
     * 隐藏所有（键盘和面板）
     */
    fun hideAll() {
        hideKeyboard()
        // When no panel is showing, hidePanel just returns, so this call is safe for either state.
        hidePanel()
    }

    /**
     * 在键盘与面板之间切换
     * @param editText 输入框
     * @param panelView 面板视图
     */
    fun togglePanelMode(editText: View, panelView: View) {
        // The keyboard is checked first. If both flags were set, the keyboard would be hidden and
        // the panel shown.
        if (isKeyboardShowing) {
            // 键盘显示：先隐藏键盘，再显示面板
            hideKeyboard {
                showPanel(panelView)
            }
        } else if (isPanelShowing) {
            // 面板显示：切换到键盘
            hidePanel {
                showKeyboard(editText)
            }
        } else {
            // 都没显示：直接显示面板
            showPanel(panelView)
        }
    }

    /**
     * 更新面板高度
     */
    private fun updatePanelHeight() {
        if (keyboardHeight > 0) {
            // A measured keyboard height replaces the 250dp fallback. With nothing measured, the
            // panel keeps its earlier height.
            panelHeight = keyboardHeight
        }
        // 面板容器高度设为面板高度
        val layoutParams = panelContainer.layoutParams
        layoutParams.height = panelHeight
        panelContainer.layoutParams = layoutParams
    }

    /**
     * dp 转 px
     */
    private fun dpToPx(dp: Int): Int {
        // Adding 0.5 before truncating rounds to the nearest pixel.
        return (dp * activity.resources.displayMetrics.density + 0.5f).toInt()
    }

    /**
     * 获取键盘高度
     */
    fun getKeyboardHeight(): Int = keyboardHeight

    /**
     * 键盘是否显示
     */
    fun isKeyboardVisible(): Boolean = isKeyboardShowing

    /**
     * 面板是否显示
     */
    fun isPanelVisible(): Boolean = isPanelShowing

    /**
     * 设置键盘可见性监听
     */
    fun setOnKeyboardVisibilityListener(listener: OnKeyboardVisibilityListener?) {
        this.keyboardVisibilityListener = listener
    }

    /**
     * 键盘可见性监听接口
     */
    interface OnKeyboardVisibilityListener {
        /**
         * The height is in pixels, taken from whichever detection path is active.
         */
        fun onKeyboardShown(height: Int)
        fun onKeyboardHidden()
    }
}
