/*
 * Shows a burn-after-reading image with screenshots blocked. The sender sees the image at once,
 * with no cover or timer. A receiver must hold the cover for 500 ms; the image then loads and a
 * 5-second countdown runs. Viewing ends when the countdown finishes or the finger lifts, and
 * either way markAsChecked reports the message as destroyed, broadcasts its ids and closes the
 * screen.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

import android.content.Context
import android.content.Intent
import android.os.CountDownTimer
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.chat.UpdateMessageApi
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.cybeto.caihonglvxing.http.model.ChatMessageBean
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.manager.UserCacheManager
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy
import timber.log.Timber

/**
 * 阅后即焚-图片查看
 *
 * 接收方：默认显示遮罩，长按超过500ms开始查看，倒计时 5 秒结束或松手后上报已查看
 * 发送方：直接显示大图，不上报
 * 开启截屏保护
 */
class FirePictureActivity : AppActivity() {

    private val ivFireImage: ImageView? by lazyFindViewById(R.id.iv_fire_image)
    private val viewCover: View? by lazyFindViewById(R.id.view_fire_cover)
    private val tvHint: TextView? by lazyFindViewById(R.id.tv_fire_hint)
    private val tvCountdown: TextView? by lazyFindViewById(R.id.tv_fire_countdown)

    private var message: ChatMessageBean? = null
    /**
     * True only from the moment the delayed start fires until the countdown ends or the finger
     * lifts; stopLongPress ignores releases outside that window.
     */
    private var isLongPressing = false
    private var countDownTimer: CountDownTimer? = null
    /**
     * Kept so the pending delayed start can be cancelled on release or replaced on a new press.
     */
    private var longPressRunnable: Runnable? = null
    /**
     * Set before the request goes out, so a second trigger while the first request is in flight is
     * ignored too.
     */
    private var hasMarked = false // 是否已通知服务器（防止重复上报）
    private var onFirePictureChecked: (() -> Unit)? = null
    companion object {
        private const val EXTRA_MESSAGE = "message"
        private const val COUNTDOWN_TIME = 5000L // 查看时长 5 秒

        fun start(context: Context, message: ChatMessageBean) {
            val intent = Intent(context, FirePictureActivity::class.java)
            intent.putExtra(EXTRA_MESSAGE, message)
            context.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_fire_picture

    override fun initView() {
        setTitle("查看图片")
        // 防截屏/录屏
        window.setFlags(
            android.view.WindowManager.LayoutParams.FLAG_SECURE,
            android.view.WindowManager.LayoutParams.FLAG_SECURE
        )

        message = getSerializable(EXTRA_MESSAGE) as? ChatMessageBean

        // 发送方：不需要遮罩，也无需计时
        if (message?.from_user_id == UserCacheManager.getUserId()) {
            viewCover?.visibility = View.GONE
            loadAndShowImage()
            return
        }

        // 接收方：设置遮罩长按事件
        viewCover?.setOnTouchListener { _, event ->
            handleTouch(event)
        }
    }

    override fun initData() {
        // 发送方直接加载图片
        if (message?.from_user_id == UserCacheManager.getUserId()) {
            loadAndShowImage()
        }
    }

    private fun handleTouch(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // 延迟500ms才开始长按计时
                longPressRunnable?.let { viewCover?.removeCallbacks(it) }
                // Any earlier pending start is removed before a new one is posted, so at most one
                // delayed start waits at a time.
                longPressRunnable = Runnable {
                    if (!isLongPressing) {
                        startLongPress()
                    }
                }
                viewCover?.postDelayed(longPressRunnable, 500)
                // Returning true claims the gesture so the matching UP or CANCEL is delivered to
                // this listener.
                return true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Releasing within 500 ms cancels the pending start, and stopLongPress then
                // returns early, so a short tap neither shows the image nor reports it.
                longPressRunnable?.let { viewCover?.removeCallbacks(it) }
                stopLongPress()
                return true
            }

            else -> return false
        }
    }

    private fun startLongPress() {
        isLongPressing = true
        Timber.d("开始长按查看")

        // 隐藏遮罩
        viewCover?.alpha = 0f
        // The cover turns transparent but stays visible, so it keeps getting the touch stream and
        // the release still reaches handleTouch.
        viewCover?.visibility = View.VISIBLE
        loadAndShowImage()
        tvCountdown?.visibility = View.VISIBLE

        countDownTimer = object : CountDownTimer(COUNTDOWN_TIME, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Adding one rounds the remaining time up for display: 4999 ms shows 5 and 999 ms
                // shows 1.
                val seconds = (millisUntilFinished / 1000).toInt() + 1
                tvCountdown?.text = seconds.toString()
            }

            override fun onFinish() {
                // Clearing the flag makes a later release return early from stopLongPress instead
                // of cancelling and reporting again.
                isLongPressing = false
                tvCountdown?.text = "0"
                // 倒计时完成，延迟 200ms 后上报已查看
                postDelayed({
                    markAsChecked()
                }, 200)
            }
        }.start()
    }

    private fun stopLongPress() {
        if (!isLongPressing) return
        Timber.d("停止长按查看")
        isLongPressing = false
        countDownTimer?.cancel()
        countDownTimer = null
        tvCountdown?.visibility = View.GONE
        // 长按中断，恢复遮罩
        viewCover?.alpha = 1f
        viewCover?.visibility = View.VISIBLE
        // 停止查看，上报已查看
        markAsChecked()
    }

    private fun loadAndShowImage() {
        val imageUrl = message?.image_url
        if (imageUrl != null) {
            GlideApp.with(this)
                .load(imageUrl)
                .into(ivFireImage!!)
        }
    }

    /**
     * 通知服务器阅后即焚已查看
     */
    private fun markAsChecked() {
        if (hasMarked) return
        val msg = message ?: return
        hasMarked = true

        Timber.d("通知服务器闪照已查看")

        val messageId = msg.id ?: return
        if (messageId.isEmpty()) return
        EasyHttp.post(this)
            .api(UpdateMessageApi().apply {
                setMessageId(messageId)
                setDestroyed(1)
            }.build())
            .request(object : HttpCallbackProxy<HttpData<Any>>(this) {
                // Success and failure both broadcast and close the screen, so the picture cannot
                // be viewed again here even if the server call fails.
                override fun onHttpSuccess(result: HttpData<Any>) {
                    super.onHttpSuccess(result)
                    sendBroadCast(msg)
                    finish()
                }

                override fun onHttpFail(throwable: Throwable) {
                    super.onHttpFail(throwable)
                    sendBroadCast(msg)
                    finish()
                }
            })
    }

    /**
     * 发送广播
     */
    fun sendBroadCast(msg: ChatMessageBean) {
        onFirePictureChecked?.invoke()
        // The broadcast goes out only when both ids are non-empty, because they are the
        // conversation_id and message_id extras of the ReceiveFirePictureChecked action.
        if (msg.id.isNullOrEmpty().not() && msg.conversation_id.isNullOrEmpty().not()) {
            val intent = Intent("ReceiveFirePictureChecked")
            intent.putExtra("conversation_id", msg.conversation_id)
            intent.putExtra("message_id", msg.id)
            sendBroadcast(intent)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here stops ticks from updating views after the activity is gone.
        countDownTimer?.cancel()
        countDownTimer = null
    }

}
