package com.cybeto.caihonglvxing.ui.activity

import android.view.View
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity

/**
 *    desc   : 关于界面
 */
class AboutActivity : AppActivity() {

    override fun getLayoutId(): Int {
        return R.layout.about_activity
    }

    override fun initView() {
    }

    override fun initData() {
    }

    override fun getImmersionBottomView(): View? {
        return findViewById<View>(R.id.tv_about_copyright)
    }
}
