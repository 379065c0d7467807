/*
 * Shows the login help layout as a fixed screen; initView and initData set nothing up.
 */
package com.cybeto.caihonglvxing.ui.activity.account

import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity

class LoginHelpActivity : AppActivity() {

    override fun getLayoutId(): Int {
        return R.layout.login_help_activity
    }

    override fun initView() {

    }

    override fun initData() {

    }

}
