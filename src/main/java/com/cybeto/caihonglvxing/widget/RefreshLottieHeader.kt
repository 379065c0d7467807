/*
 * Pull-to-refresh header that shows a 40dp Lottie animation, centred, with 12dp of padding above
 * and below. The refresh layout drives it through three callbacks. onMoving scrubs the animation
 * to the pull fraction, onStartAnimator starts it looping, and onFinish cancels it. The view's
 * animating flag is the shared state that stops a drag from moving a loop that is already running.
 */
package com.cybeto.caihonglvxing.widget

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.cybeto.caihonglvxing.R
import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.simple.SimpleComponent
import timber.log.Timber

/**
 *    desc   : Lottie 动画下拉刷新头部
 *
 * While dragging, the animation follows the pull distance; while refreshing it loops; it stops
 * when the refresh finishes.
 */
class RefreshLottieHeader(context: Context) : SimpleComponent(context, null, 0), RefreshHeader {

    /**
     * Created here so that init can configure it before adding it as the only child.
     */
    private val lottieView: LottieAnimationView = LottieAnimationView(context)

    init {
        val size = dp(40f)
        val padding = dp(12f)
        gravity = Gravity.CENTER
        setPadding(0, padding, 0, padding)
        lottieView.setFailureListener { throwable ->
            Timber.e(throwable, "RefreshLottieHeader 动画加载失败")
        }
        lottieView.setAnimation(R.raw.refresh_loading)
        // INFINITE repeat keeps playAnimation looping until onFinish cancels it.
        lottieView.repeatCount = LottieDrawable.INFINITE
        val params = LayoutParams(size, size)
        params.addRule(CENTER_IN_PARENT)
        addView(lottieView, params)
    }

    override fun onMoving(isDragging: Boolean, percent: Float, offset: Int, height: Int, maxDragHeight: Int) {
        // A pull past the header height can give a percent such as 1.4; it is clamped to 1.0 so
        // the progress stays in 0..1.
        if (isDragging && !lottieView.isAnimating) {
            lottieView.progress = percent.coerceIn(0f, 1f)
        }
    }

    override fun onStartAnimator(refreshLayout: RefreshLayout, height: Int, maxDragHeight: Int) {
        lottieView.playAnimation()
    }

    override fun onFinish(refreshLayout: RefreshLayout, success: Boolean): Int {
        lottieView.cancelAnimation()
        // Returning 0 asks the layout for no extra delay before it closes the header.
        return 0
    }

    /**
     * Truncates to whole pixels; for example, 40dp at density 3.0 gives 120px.
     */
    private fun dp(value: Float): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics).toInt()
    }
}
