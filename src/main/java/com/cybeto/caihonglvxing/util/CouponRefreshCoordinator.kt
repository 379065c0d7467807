package com.cybeto.caihonglvxing.util

/**
 * 领券后通知“我的优惠券”刷新：PublicCouponActivity 置位，MyCouponActivity 在回到前台时取走。
 */
object CouponRefreshCoordinator {

    @Volatile
    private var myCouponRefreshPending = false

    fun requestMyCouponRefresh() {
        myCouponRefreshPending = true
    }

    /** Returns whether a refresh was requested and clears the request. */
    fun consumeMyCouponRefresh(): Boolean {
        val pending = myCouponRefreshPending
        myCouponRefreshPending = false
        return pending
    }
}
