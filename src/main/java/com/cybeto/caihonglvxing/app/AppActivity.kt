/*
 * initLayout wires the title bar and status bar right after the base class has set the layout. The
 * title bar is found by searching the content view and is cached in titleBar. The ImmersionBar
 * config is built once by createStatusBarConfig and reused through getStatusBarConfig, so later
 * tweaks all change the same object. The loading dialog is built in code on first use and then
 * reused, with its text view kept so the message can change. Request callbacks show and hide the
 * dialog, and onDestroy dismisses it.
 */
package com.cybeto.caihonglvxing.app

import android.app.Dialog
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.cybeto.caihonglvxing.action.TitleBarAction
import com.cybeto.caihonglvxing.ktx.toast
import com.gyf.immersionbar.ImmersionBar
import com.hjq.bar.TitleBar
import com.hjq.base.BaseActivity
import com.hjq.http.config.IRequestApi
import com.hjq.http.listener.OnHttpListener

/**
 *    desc   : Activity 业务基类
 *
 * Adds to [BaseActivity]: the title bar (title from the activity label, back on its left button),
 * the immersive status bar, a loading dialog, and the default handling of the requests it starts
 * (loading dialog while running, a toast on failure).
 */
abstract class AppActivity : BaseActivity(), TitleBarAction, OnHttpListener<Any> {

    /** 标题栏对象 */
    private var titleBar: TitleBar? = null

    /** 状态栏沉浸 */
    private var immersionBar: ImmersionBar? = null

    /** 加载对话框 */
    private var loadingDialog: Dialog? = null
    /**
     * Message view of the loading dialog. createLoadingDialog sets it, so it is null until the
     * dialog is first shown.
     */
    private var loadingTextView: TextView? = null

    /**
     * 设置布局后初始化标题栏和沉浸式状态栏
     */
    override fun initLayout() {
        super.initLayout()
        // This runs after super.initLayout, so the content view exists when the title bar is
        // searched for. When the manifest gives an explicit label, that label becomes the title.
        acquireTitleBar()?.let { bar ->
            bar.setOnTitleBarListener(this)
            activityLabel()?.let { bar.setTitle(it) }
        }
        if (isStatusBarEnabled()) {
            // init applies the cached config. The title-bar step comes after it and prefers
            // getImmersionTopView, falling back to the title bar.
            getStatusBarConfig().init()
            // 设置标题栏沉浸
            (getImmersionTopView() ?: acquireTitleBar())?.let { ImmersionBar.setTitleBar(this, it) }
        }
    }

    /**
     * 清单里给这个 Activity 设置的标签（没有设置时返回 null）
     */
    private fun activityLabel(): CharSequence? {
        return try {
            val info = packageManager.getActivityInfo(componentName, 0)
            // Only an explicit label counts. With neither a label resource nor a literal label,
            // this returns null instead of loadLabel's fallback, and the title bar keeps its own
            // title.
            if (info.labelRes != 0 || info.nonLocalizedLabel != null) info.loadLabel(packageManager) else null
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }

    /**
     * 是否使用沉浸式状态栏
     */
    open fun isStatusBarEnabled(): Boolean = true

    /**
     * 状态栏字体深色模式
     */
    open fun isStatusBarDarkFont(): Boolean = true

    /**
     * 获取状态栏沉浸的配置对象
     */
    fun getStatusBarConfig(): ImmersionBar {
        // The config is created on the first call and cached, so later callers such as fragments
        // adjust the same object before calling init again.
        return immersionBar ?: createStatusBarConfig().also { immersionBar = it }
    }

    /**
     * 初始化沉浸式状态栏；导航栏默认取 [getImmersionBottomView] 的背景色
     */
    open fun createStatusBarConfig(): ImmersionBar {
        // The navigation bar stays white unless getImmersionBottomView has a plain color
        // background, in which case that color is used. Other drawable kinds fail the as? cast and
        // are ignored.
        val config = ImmersionBar.with(this)
            // 默认状态栏字体颜色为黑色
            .statusBarDarkFont(isStatusBarDarkFont())
            .navigationBarColor(android.R.color.white)
            // 状态栏和导航栏为浅色时自动使用深色图标
            .autoDarkModeEnable(true, 0.2f)
        (getImmersionBottomView()?.background as? ColorDrawable)?.let { config.navigationBarColorInt(it.color) }
        return config
    }

    /**
     * 顶部要留出状态栏高度的 View（默认是标题栏）
     */
    open fun getImmersionTopView(): View? = null

    /**
     * 贴着导航栏的底部 View
     */
    open fun getImmersionBottomView(): View? = null

    /**
     * The first call searches android.R.id.content. A null result is not cached, so later calls
     * search again until a bar is found.
     */
    override fun acquireTitleBar(): TitleBar? {
        if (titleBar == null) {
            titleBar = obtainTitleBar(findViewById(android.R.id.content))
        }
        return titleBar
    }

    override fun setTitle(title: CharSequence?) {
        super.setTitle(title)
        // Keeps the window title and the title bar text the same.
        acquireTitleBar()?.setTitle(title)
    }

    /**
     * [com.hjq.bar.OnTitleBarListener]：左项被点击时返回
     */
    override fun onLeftClick(titleBar: TitleBar) {
        @Suppress("DEPRECATION")
        onBackPressed()
    }

    /**
     * 显示加载对话框
     */
    fun showLoadingDialog(message: String = DEFAULT_LOADING_MESSAGE) {
        // Off the main thread, the call re-posts itself to the UI thread and returns, so the
        // dialog is shown only from the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread { showLoadingDialog(message) }
            return
        }
        // A finishing or destroyed activity gets no dialog; the call is dropped.
        if (isFinishing || isDestroyed) {
            return
        }
        val dialog = loadingDialog ?: createLoadingDialog().also { loadingDialog = it }
        // The text is updated even when the dialog is already showing, so a second call only
        // changes the message.
        loadingTextView?.text = message
        if (!dialog.isShowing) {
            dialog.show()
        }
    }

    /**
     * 隐藏加载对话框
     */
    fun hideLoadingDialog() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread { hideLoadingDialog() }
            return
        }
        // If the dialog was never created, there is nothing to hide.
        val dialog = loadingDialog ?: return
        if (dialog.isShowing && !isDestroyed) {
            dialog.dismiss()
        }
    }

    private fun createLoadingDialog(): Dialog {
        // Builds a vertical, rounded dark panel holding a 40dp spinner and a white 14sp label
        // placed 12dp below it. The window background is transparent, so only the panel shows.
        val padding = dp(24f)
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.gravity = Gravity.CENTER
        layout.minimumWidth = dp(120f)
        layout.setPadding(padding, padding, padding, padding)
        layout.background = GradientDrawable().apply {
            setColor(0xCC000000.toInt())
            cornerRadius = dp(8f).toFloat()
        }
        layout.addView(ProgressBar(this), LinearLayout.LayoutParams(dp(40f), dp(40f)))
        val textView = TextView(this)
        textView.setTextColor(Color.WHITE)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        textView.gravity = Gravity.CENTER
        layout.addView(textView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(12f)
        })
        loadingTextView = textView

        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(layout)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Touching outside does not close the dialog. The back key still can, because cancelable
        // is left at its default.
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    private fun dp(value: Float): Int {
        // Converts dp to whole pixels by truncation. For example, 24dp at density 2.75 gives 66
        // px; any fraction is dropped rather than rounded.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics).toInt()
    }

    /**
     * [OnHttpListener]：请求开始时显示加载对话框
     */
    override fun onHttpStart(api: IRequestApi) {
        // Shows the default message. onHttpEnd hides it again.
        showLoadingDialog()
    }

    /**
     * [OnHttpListener]：请求失败时提示错误信息
     */
    override fun onHttpFail(throwable: Throwable) {
        toast(throwable.message)
    }

    /**
     * [OnHttpListener]：请求结束时隐藏加载对话框
     */
    override fun onHttpEnd(api: IRequestApi) {
        hideLoadingDialog()
    }

    override fun onDestroy() {
        // The dialog is dismissed before super.onDestroy so its window is not left attached to the
        // dead activity. The reference is then cleared so the old dialog is never reused.
        loadingDialog?.let {
            if (it.isShowing) {
                it.dismiss()
            }
        }
        loadingDialog = null
        super.onDestroy()
    }

    companion object {
        private const val DEFAULT_LOADING_MESSAGE = "加载中..."
    }
}
