package com.cybeto.caihonglvxing.widget

/**
 *    desc   : 列表分割线方向（与列表的排列方向一致）
 */
enum class DividerOrientation {
    /** 纵向列表：条目之间画横线 */
    VERTICAL,
    /** 横向列表：条目之间画竖线 */
    HORIZONTAL
}
