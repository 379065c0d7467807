/*
 * Shows a paged list of platform coupons with pull-to-refresh, load-more and a receive action for
 * each coupon. initView wires the adapter's receive callback and the refresh layout's listener,
 * then initData runs the first load. loadData is the only path for fetching pages: it picks a page
 * number from LoadType, replaces or appends adapter data, and drives the status layout and the
 * no-more-data footer. A successful receive posts PostCouponReceiveApi, asks
 * CouponRefreshCoordinator to refresh the user's own coupon list and reloads this list from page
 * 1.
 */
package com.cybeto.caihonglvxing.ui.activity.mall

import android.content.Context
import android.content.Intent
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.action.StatusAction
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.coupon.GetCouponPlatformListApi
import com.cybeto.caihonglvxing.http.api.coupon.PostCouponReceiveApi
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.ui.adapter.PublicCouponAdapter
import com.cybeto.caihonglvxing.util.CouponRefreshCoordinator
import com.cybeto.caihonglvxing.widget.StatusLayout
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.custom.widget.layout.WrapRecyclerView
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener

class PublicCouponActivity : AppActivity(), OnRefreshLoadMoreListener, StatusAction {

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, PublicCouponActivity::class.java))
        }
    }

    /**
     * Chooses which page is asked for, whether results replace or extend the list, and how a
     * failure is handled.
     */
    private enum class LoadType {
        INIT,
        REFRESH,
        LOAD_MORE
    }

    private val mStatusLayout: StatusLayout? by lazyFindViewById(R.id.sl_public_coupon_status)
    private val mRefreshLayout: SmartRefreshLayout? by lazyFindViewById(R.id.rl_public_coupon_refresh)
    private val mRecyclerView: WrapRecyclerView? by lazyFindViewById(R.id.rv_public_coupon_list)

    private var mAdapter: PublicCouponAdapter? = null
    /**
     * Last page number used by load-more; a failed load-more rolls it back, but never below 1.
     */
    private var mPage = 1
    /**
     * Also the end-of-list test: any page with fewer than 20 records turns on the no-more-data
     * state.
     */
    private val mPageSize = 20

    override fun getLayoutId(): Int = R.layout.activity_public_coupon

    override fun initView() {
        setTitle(R.string.coupon_platform_title)

        val adapter = PublicCouponAdapter(this)
        // A null coupon id is dropped and sends no request.
        adapter.onReceiveCoupon = { couponId ->
            couponId?.let { receiveCoupon(it) }
        }
        mAdapter = adapter

        mRecyclerView?.adapter = mAdapter
        mRefreshLayout?.setOnRefreshLoadMoreListener(this)
    }

    private fun receiveCoupon(couponId: Int) {
        EasyHttp.post(this)
            .api(PostCouponReceiveApi().setCouponId(couponId).build())
            .request(object : HttpCallbackProxy<HttpData<Any>>(this) {
                override fun onHttpSuccess(result: HttpData<Any>) {
                    if (!result.isRequestSuccess()) {
                        // Falls back to the generic request-error string when the server message
                        // is empty.
                        val message = result.getMessage().ifEmpty {
                            getString(R.string.status_layout_error_request)
                        }
                        toast(message)
                        return
                    }
                    toast(R.string.coupon_receive_success)
                    // 领取成功后刷新当前平台券列表，同时通知“我的卡券”页后台刷新。
                    CouponRefreshCoordinator.requestMyCouponRefresh()
                    // Reloads from page 1 instead of patching one item, which also resets paging
                    // and the no-more-data footer.
                    loadData(LoadType.REFRESH, mRefreshLayout)
                }

                override fun onHttpFail(throwable: Throwable) {
                    super.onHttpFail(throwable)
                }
            })
    }

    override fun initData() {
        // Passes the refresh layout even though no pull started, so the finish and no-more-data
        // calls in loadData still reach it.
        loadData(LoadType.INIT, mRefreshLayout)
    }

    private fun loadData(type: LoadType, refreshLayout: RefreshLayout? = null) {
        val requestPage = when (type) {
            // Refresh and first load both ask for page 1 and reset the page once they succeed.
            // Load-more advances the page before the request, and a failed load-more rolls it back.
            LoadType.INIT, LoadType.REFRESH -> 1
            LoadType.LOAD_MORE -> ++mPage
        }
        EasyHttp.get(this)
            .api(GetCouponPlatformListApi().setPage(requestPage).setPageSize(mPageSize).build())
            .request(object : HttpCallbackProxy<HttpData<List<GetCouponPlatformListApi.Bean>>>(this) {
                override fun onHttpSuccess(result: HttpData<List<GetCouponPlatformListApi.Bean>>) {
                    if (!result.isRequestSuccess()) {
                        handleRequestFailure(type, refreshLayout)
                        return
                    }

                    // Both a null list and null entries collapse into an empty list, so the empty
                    // and end-of-list checks below still work.
                    val records = result.getData()?.filterNotNull().orEmpty()
                    when (type) {
                        LoadType.INIT, LoadType.REFRESH -> {
                            mPage = 1
                            mAdapter?.setData(records)
                            refreshLayout?.finishRefresh()
                        }

                        LoadType.LOAD_MORE -> {
                            if (records.isNotEmpty()) {
                                mAdapter?.addData(records)
                                refreshLayout?.finishLoadMore()
                            } else {
                                refreshLayout?.finishLoadMoreWithNoMoreData()
                            }
                        }
                    }

                    // The empty view shows only when the first page is empty; an empty load-more
                    // leaves the existing list visible.
                    updateStatusLayout(records.isEmpty() && (type == LoadType.INIT || type == LoadType.REFRESH))
                    // For example, 20 records reset the footer so paging continues, while 7
                    // records mark the end. An empty load-more already finished with no more data
                    // above and reaches that state again here.
                    updateLoadMoreState(hasNoMore = records.size < mPageSize, refreshLayout = refreshLayout)
                }

                override fun onHttpFail(throwable: Throwable) {
                    super.onHttpFail(throwable)
                    handleRequestFailure(type, refreshLayout)
                }
            })
    }

    private fun updateLoadMoreState(hasNoMore: Boolean, refreshLayout: RefreshLayout?) {
        if (hasNoMore) {
            refreshLayout?.finishLoadMoreWithNoMoreData()
        } else {
            refreshLayout?.resetNoMoreData()
        }
    }

    private fun handleRequestFailure(type: LoadType, refreshLayout: RefreshLayout?) {
        when (type) {
            LoadType.INIT -> {
                // The error view with its retry shows only when nothing is listed yet; if data is
                // already shown, a failed first load leaves it in place.
                if (mAdapter?.getCount() == 0) {
                    showError {
                        loadData(LoadType.INIT, refreshLayout)
                    }
                }
            }

            LoadType.REFRESH -> {
                // Passing false marks the pull as failed; the retry action repeats a refresh, not
                // a first load.
                refreshLayout?.finishRefresh(false)
                if (mAdapter?.getCount() == 0) {
                    showError {
                        loadData(LoadType.REFRESH, refreshLayout)
                    }
                }
            }

            LoadType.LOAD_MORE -> {
                // For example, load-more moves mPage from 2 to 3; if that request fails, it goes
                // back to 2, so the next load-more asks for page 3 again.
                mPage = (mPage - 1).coerceAtLeast(1)
                refreshLayout?.finishLoadMore(false)
            }
        }
    }

    private fun updateStatusLayout(isEmpty: Boolean) {
        if (isEmpty) {
            showEmpty()
        } else {
            showComplete()
        }
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        loadData(LoadType.REFRESH, refreshLayout)
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        loadData(LoadType.LOAD_MORE, refreshLayout)
    }

    /**
     * StatusAction's showEmpty, showError and showComplete act on the layout returned here.
     */
    override fun acquireStatusLayout(): StatusLayout? = mStatusLayout
}
