/*
 * Shows a keypad lock screen. Digit buttons append to a four-character buffer, the dot images and
 * Lottie dots show how full it is, and the fourth digit triggers a comparison with the stored
 * password. From initData the screen marks itself as showing in PasswordLockManager. The mark is
 * cleared on a match, when no password is stored, or when the activity is destroyed while
 * finishing. A launch through startForLaunch also opens HomeActivity after a match. Back moves the
 * whole task to the background, so this screen cannot be skipped with the back key.
 */
package com.cybeto.caihonglvxing.ui.activity

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.manager.PasswordLockManager
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.core.ktx.createIntent

class PasswordLockVerifyActivity : AppActivity() {

    companion object {
        private const val EXTRA_LAUNCH_HOME = "extra_launch_home"

        /**
         * Sets the launch-home flag. Launches without it just finish on a correct password.
         */
        fun startForLaunch(context: Context) {
            val intent = createIntent(context, PasswordLockVerifyActivity::class.java).apply {
                putExtra(EXTRA_LAUNCH_HOME, true)
            }
            context.startActivity(intent)
        }
    }

    private val tvError by lazyFindViewById<TextView>(R.id.tv_password_lock_error)
    private val dotViews by lazy {
        listOf(
            findViewById<ImageView>(R.id.iv_password_dot_1),
            findViewById<ImageView>(R.id.iv_password_dot_2),
            findViewById<ImageView>(R.id.iv_password_dot_3),
            findViewById<ImageView>(R.id.iv_password_dot_4)
        )
    }
    private val lottieDotViews by lazy {
        listOf(
            findViewById<LottieAnimationView>(R.id.lottie_password_dot_1),
            findViewById<LottieAnimationView>(R.id.lottie_password_dot_2),
            findViewById<LottieAnimationView>(R.id.lottie_password_dot_3),
            findViewById<LottieAnimationView>(R.id.lottie_password_dot_4)
        )
    }
    /**
     * Holds the typed digits. onClick refuses input at four, so it never grows past four, and a
     * mismatch clears it.
     */
    private val inputBuffer = StringBuilder(4)

    override fun getLayoutId(): Int = R.layout.password_lock_verify_activity

    override fun initView() {
        setTitle("请输入密码")
        setOnClickListener(
            intArrayOf(
                R.id.btn_lock_number_0,
                R.id.btn_lock_number_1,
                R.id.btn_lock_number_2,
                R.id.btn_lock_number_3,
                R.id.btn_lock_number_4,
                R.id.btn_lock_number_5,
                R.id.btn_lock_number_6,
                R.id.btn_lock_number_7,
                R.id.btn_lock_number_8,
                R.id.btn_lock_number_9,
                R.id.btn_lock_delete
            )
        )
        // A repeat count of 0 makes each dot animation play once, starting from its first frame.
        lottieDotViews.forEach { lottie ->
            lottie?.repeatCount = 0
            lottie?.progress = 0f
        }
        updateDots()
    }

    override fun initData() {
        PasswordLockManager.setPasswordPageShowing(this, true)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The flag is cleared only on a real finish, so a destroy without finishing leaves the
        // page marked as showing.
        if (isFinishing) {
            PasswordLockManager.setPasswordPageShowing(this, false)
        }
    }

    override fun onBackPressed() {
        // 密码页返回等同退到后台
        moveTaskToBack(true)
    }

    override fun onClick(view: View) {
        // Delete removes the last digit and hides any error. On an empty buffer it does nothing.
        if (view.id == R.id.btn_lock_delete) {
            if (inputBuffer.isNotEmpty()) {
                inputBuffer.deleteCharAt(inputBuffer.length - 1)
                tvError?.visibility = View.GONE
                updateDots()
            }
            return
        }

        // The digit comes from the button's tag, not its id. A view whose tag does not parse as an
        // Int is ignored.
        val value = view.tag?.toString()?.toIntOrNull() ?: return
        if (inputBuffer.length >= 4) return

        playPressAnimation(view)

        inputBuffer.append(value)
        updateDots()
        // Animates the dot for the digit just added. For example, after "12" the buffer length is
        // 2, so dot index 1 plays.
        playDotAnimation(inputBuffer.length - 1)

        // Verification starts on its own at the fourth digit. There is no confirm button.
        if (inputBuffer.length == 4) {
            verifyPassword(inputBuffer.toString())
        }
    }

    private fun verifyPassword(input: String) {
        val current = PasswordLockManager.getPassword(this).orEmpty()
        // With no stored password, the lock opens without any comparison.
        if (current.isEmpty()) {
            PasswordLockManager.setPasswordPageShowing(this, false)
            finish()
            return
        }

        if (current == input) {
            PasswordLockManager.setPasswordPageShowing(this, false)
            // HomeActivity starts only when the launch-home flag was passed in.
            if (getBoolean(EXTRA_LAUNCH_HOME, false)) {
                HomeActivity.start(this)
            }
            finish()
        } else {
            // On a mismatch, the error shows and the buffer and both kinds of dots reset, so all
            // four digits must be typed again.
            tvError?.visibility = View.VISIBLE
            inputBuffer.clear()
            resetDotAnimations()
            updateDots()
        }
    }

    /**
     * Dots below the buffer length get the filled image. For example, length 2 fills dots 0 and 1
     * and leaves 2 and 3 empty.
     */
    private fun updateDots() {
        val filled = inputBuffer.length
        dotViews.forEachIndexed { index, imageView ->
            imageView?.setImageResource(
                if (index < filled) R.drawable.password_dot_filled else R.drawable.password_dot_empty
            )
        }
    }

    private fun playDotAnimation(position: Int) {
        // Keeps the index inside the four-element Lottie list.
        if (position !in 0..3) return
        lottieDotViews[position]?.apply {
            cancelAnimation()
            progress = 0f
            playAnimation()
        }
    }

    private fun resetDotAnimations() {
        lottieDotViews.forEach { lottie ->
            lottie?.cancelAnimation()
            lottie?.progress = 0f
        }
    }

    /**
     * Scales the pressed key up to 1.08 over 80 ms, then back to 1 over another 80 ms.
     */
    private fun playPressAnimation(view: View) {
        view.animate()
            .scaleX(1.08f)
            .scaleY(1.08f)
            .setDuration(80)
            .withEndAction {
                view.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(80)
                    .start()
            }
            .start()
    }
}
