/*
 * Shows an intro screen before identity verification. It hides the base title bar and routes the
 * back and start buttons through one click handler. Start opens AuthActivity and back leaves this
 * screen.
 */
package com.cybeto.caihonglvxing.ui.activity.account

import android.view.View
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.aop.SingleClick
import com.cybeto.caihonglvxing.app.AppActivity
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.base.ktx.startActivity

class AuthDetailActivity : AppActivity() {

    private val btnBack: View? by lazyFindViewById(R.id.btn_back)
    private val btnStartAuth: View? by lazyFindViewById(R.id.btn_start_auth)

    override fun getLayoutId(): Int {
        return R.layout.activity_auth_detail
    }

    override fun initView() {
        // 隐藏标题栏
        acquireTitleBar()?.visibility = View.GONE
        // Both buttons dispatch to onClick below; without this call neither tap does anything.
        setOnClickListener(btnBack, btnStartAuth)
    }

    override fun initData() {
    }

    @SingleClick
    override fun onClick(view: View) {
        when (view.id) {
            // 返回上一页
            R.id.btn_back -> {
                onBackPressed()
            }

            // 开始身份认证
            R.id.btn_start_auth -> {
                // This screen is not finished here, so backing out of AuthActivity returns to it.
                startActivity(AuthActivity::class.java)
            }

            else -> {}
        }
    }
}
