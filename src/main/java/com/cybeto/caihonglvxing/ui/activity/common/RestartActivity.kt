/*
 * Shows the common_crash_hint string as a long toast, then relaunches the app at SplashActivity in
 * a fresh task and finishes itself.
 */
package com.cybeto.caihonglvxing.ui.activity.common

import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.ui.activity.SplashActivity
import com.hjq.core.ktx.createIntent

/**
 * 重启界面
 */
class RestartActivity : AppActivity() {

    companion object {

        fun start(context: Context) {
            context.startActivity(createIntent(context, RestartActivity::class.java))
        }

        /**
         * 重新启动应用
         */
        fun restart(context: Context) {
            // NEW_TASK together with CLEAR_TASK clears every activity in the target task before
            // SplashActivity starts, and NEW_TASK also lets a non-Activity context launch it.
            context.startActivity(createIntent(context, SplashActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        }
    }

    override fun initView() {
        Toast.makeText(this, R.string.common_crash_hint, Toast.LENGTH_LONG).show()
    }

    override fun initData() {
        restart(this)
        finish()
    }

    override fun getLayoutId(): Int {
        return 0
    }
}
