/*
 * Shows the copy_activity layout as a screen with no view or data setup of its own.
 */
package com.cybeto.caihonglvxing.ui.activity

import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity

class CopyActivity : AppActivity() {

    override fun getLayoutId(): Int {
        return R.layout.copy_activity
    }

    override fun initView() {
    }

    override fun initData() {
    }
}
