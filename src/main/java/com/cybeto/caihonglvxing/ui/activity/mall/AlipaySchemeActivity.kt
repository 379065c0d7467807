/*
 * Closes itself as soon as it is created, without setting any layout of its own.
 */
package com.cybeto.caihonglvxing.ui.activity.mall

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * 支付宝 scheme 回落页：打开后直接关闭。
 */
class AlipaySchemeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }
}
