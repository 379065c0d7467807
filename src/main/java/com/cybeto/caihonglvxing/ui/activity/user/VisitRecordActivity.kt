/*
 * Shows a paged list of visitors to the current user's profile, 20 per page, in a refreshable
 * RecyclerView, and opens a tapped visitor's profile. initData starts a refresh, both pull
 * gestures call loadData, and its success callback updates the shared page counter. A refresh that
 * returns records also sends a separate request that marks all visit records as read. A tap reads
 * the visitor id from the adapter's current data.
 */
package com.cybeto.caihonglvxing.ui.activity.user

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.user.GetVisitRecordApi
import com.cybeto.caihonglvxing.http.api.visit.MarkVisitAllReadApi
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ui.activity.chat.OtherProfileActivity
import com.cybeto.caihonglvxing.ui.adapter.VisitRecordAdapter
import com.hjq.base.BaseAdapter
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.custom.widget.layout.WrapRecyclerView
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener

/**
 * 来访者列表
 * 刷新到数据时调 markAllAsRead，将来访记录全部标记为已读
 */
class VisitRecordActivity : AppActivity(), OnRefreshLoadMoreListener,
    BaseAdapter.OnItemClickListener {

    private val refreshLayout: SmartRefreshLayout? by lazyFindViewById(R.id.rl_refresh)
    private val recyclerView: WrapRecyclerView by lazyFindViewById(R.id.rv_list)

    private var adapter: VisitRecordAdapter? = null
    /**
     * This is the next page for load-more. A successful refresh sets it to 1, and each non-empty
     * reply raises it by one.
     */
    private var page = 1

    override fun getLayoutId(): Int = R.layout.activity_refresh_list

    override fun initView() {
        adapter = VisitRecordAdapter(this).apply {
            setOnItemClickListener(this@VisitRecordActivity)
        }
        recyclerView.setAdapter(adapter)
        refreshLayout!!.setOnRefreshLoadMoreListener(this)
    }

    override fun initData() {
        loadData(true)
    }

    private fun loadData(isRefresh: Boolean) {
        // Refresh asks for page 1 and resets page once it succeeds. Page only moves on after a
        // non-empty response.
        EasyHttp.get(this)
            .api(GetVisitRecordApi().apply {
                setPage(if (isRefresh) 1 else this@VisitRecordActivity.page)
                setPageSize(20)
            }.build())
            .request(object : HttpCallbackProxy<HttpData<List<GetVisitRecordApi.Bean?>>>(
                this@VisitRecordActivity
            ) {
                override fun onHttpSuccess(result: HttpData<List<GetVisitRecordApi.Bean?>>) {
                    // A reply not flagged as successful stops here, with no change to the list,
                    // the page or the read state.
                    if (!result.isRequestSuccess()) return
                    val list = result.getData()?.filterNotNull() ?: emptyList()
                    // The mark-read request only follows a refresh that returned records, and it
                    // is sent before the list is shown. Load-more and empty refreshes never send
                    // it.
                    if (isRefresh && list.isNotEmpty()) markAllAsRead()
                    if (isRefresh) {
                        page = 1
                        adapter?.setData(list.toMutableList())
                        refreshLayout!!.finishRefresh()
                    } else {
                        adapter?.addData(list.toMutableList())
                        refreshLayout!!.finishLoadMore()
                    }
                    // Example: a first refresh returns 20 records and page becomes 2. A load-more
                    // for page 2 then returns none, so no-more-data is set and page stays 2.
                    if (list.isEmpty()) refreshLayout!!.finishLoadMoreWithNoMoreData()
                    else page++
                }

                override fun onHttpFail(throwable: Throwable) {
                    super.onHttpFail(throwable)
                    // The page is left as is on failure, so a repeated load-more asks for the same
                    // page again.
                    if (isRefresh) refreshLayout!!.finishRefresh(false)
                    else refreshLayout!!.finishLoadMore(false)
                }
            })
    }

    /** 将全部来访记录标记为已读 */
    private fun markAllAsRead() {
        // This request runs alongside the list update, and this callback never touches the list or
        // the page, so its outcome has no effect on what is shown.
        EasyHttp.post(this).api(MarkVisitAllReadApi().build())
            .request(object : HttpCallbackProxy<HttpData<Any?>>(this@VisitRecordActivity) {
                override fun onHttpSuccess(result: HttpData<Any?>) {
                    // 不弹任何提示
                }
            })
    }

    override fun onRefresh(refreshLayout: RefreshLayout) = loadData(true)
    override fun onLoadMore(refreshLayout: RefreshLayout) = loadData(false)

    override fun onItemClick(recyclerView: RecyclerView, itemView: View, position: Int) {
        // A tap on a position without an item does nothing. Otherwise the profile is opened by the
        // entry's visitor_id, passed as a string.
        val item = adapter?.getItem(position) ?: return
        OtherProfileActivity.start(this, item.visitor_id.toString())
    }
}
