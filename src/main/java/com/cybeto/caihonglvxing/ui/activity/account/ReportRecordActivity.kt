/*
 * Shows the report records returned by GetMyReportsApi as a paged list with pull-to-refresh and
 * load-more. initView wires the adapter and makes the activity the refresh listener. initData and
 * onRefresh call loadData(true), and onLoadMore calls loadData(false). loadData fetches one page,
 * replaces or appends the adapter data, switches between the empty view and the list, and advances
 * the page counter. That counter is the only state carried between requests, and it sets the page
 * each load-more asks for.
 */
package com.cybeto.caihonglvxing.ui.activity.account

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.common.GetMyReportsApi
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ui.adapter.ReportRecordAdapter
import com.hjq.base.BaseAdapter
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.custom.widget.layout.WrapRecyclerView
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener

/**
 * 举报记录Activity
 */
class ReportRecordActivity : AppActivity(), OnRefreshLoadMoreListener, BaseAdapter.OnItemClickListener {

    /**
     * Opens this screen with no extras; everything it shows is fetched after initData.
     */
    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, ReportRecordActivity::class.java))
        }
    }

    private val refreshLayout: SmartRefreshLayout? by lazyFindViewById(R.id.rl_refresh)
    private val recyclerView: WrapRecyclerView by lazyFindViewById(R.id.rv_list)
    private val emptyView: View? by lazyFindViewById(R.id.empty_view)
    /**
     * Next page for load-more to request. After a refresh that returns rows it is 2, and each
     * non-empty page adds one.
     */
    private var page = 1
    private var adapter: ReportRecordAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_report_record
    }

    override fun initView() {
        adapter = ReportRecordAdapter(this).apply {
            setOnItemClickListener(this@ReportRecordActivity)
        }
        recyclerView.adapter = adapter
        // Registers this activity for both gestures, which route to onRefresh and onLoadMore
        // below.
        refreshLayout?.setOnRefreshLoadMoreListener(this)
    }

    override fun initData() {
        loadData(true)
    }

    private fun loadData(isRefresh: Boolean) {
        EasyHttp.get(this)
            .api(GetMyReportsApi().apply {
                // A refresh asks for page 1 and resets page once it succeeds.
                setPage(if (isRefresh) 1 else this@ReportRecordActivity.page)
            }.build())
            .request(object : HttpCallbackProxy<HttpData<List<GetMyReportsApi.Bean>>>(this@ReportRecordActivity) {
                override fun onHttpSuccess(result: HttpData<List<GetMyReportsApi.Bean>>) {
                    // Only a response the server marks successful updates the list, the views and
                    // the page.
                    if (result.isRequestSuccess()) {
                        // Null entries are dropped and a null data field becomes an empty list, so
                        // a missing body is handled like an empty page.
                        val list = result.data?.filterNotNull() ?: emptyList()
                        if (isRefresh) {
                            page = 1
                            adapter?.data = list.toMutableList()
                            refreshLayout?.finishRefresh()
                        } else {
                            adapter?.addData(list.toMutableList())
                            refreshLayout?.finishLoadMore()
                        }
                        
                        // 检查列表数据状态
                        val currentDataList = adapter?.data
                        // Checks the adapter's whole data rather than the page just fetched, so an
                        // empty load-more page keeps the rows already shown visible.
                        if (currentDataList.isNullOrEmpty()) {
                            emptyView?.visibility = View.VISIBLE
                            recyclerView.visibility = View.GONE
                        } else {
                            emptyView?.visibility = View.GONE
                            recyclerView.visibility = View.VISIBLE
                        }
                        
                        // Example: a refresh returns 10 rows, so page goes from 1 to 2. A later
                        // load-more that returns nothing leaves page at 2 and stops further
                        // load-more. An empty refresh also marks that there is no more data.
                        if (list.isNotEmpty()) {
                            page++
                        } else {
                            refreshLayout?.finishLoadMoreWithNoMoreData()
                        }
                    }
                }

                override fun onHttpFail(throwable: Throwable) {
                    // The proxy's own failure handling runs first. The matching indicator is then
                    // closed with a failed result so its spinner stops.
                    super.onHttpFail(throwable)
                    if (isRefresh) {
                        refreshLayout?.finishRefresh(false)
                    } else {
                        refreshLayout?.finishLoadMore(false)
                    }
                }
            })
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        loadData(true)
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        loadData(false)
    }

    override fun onItemClick(recyclerView: RecyclerView, itemView: View, position: Int) {
        // 点击事件处理（如果需要）
    }
}
