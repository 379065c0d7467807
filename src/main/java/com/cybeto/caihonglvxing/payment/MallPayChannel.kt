/*
 * Declares the payment channels a mall order can be paid through.
 */
package com.cybeto.caihonglvxing.payment

import java.io.Serializable

/**
 * 商城下单后的支付方式。
 */
enum class MallPayChannel : Serializable {
    WECHAT,

    ALIPAY,
}
