/*
 * Shows a paged list of profiles the current user has viewed, 20 per page, in a refreshable
 * RecyclerView, and opens the profile of a tapped entry. initView connects the adapter and the
 * refresh layout's pull listeners to this activity, then initData starts the first load as a
 * refresh. Both pull gestures end in loadData, whose success callback updates the shared page
 * counter.
 */
package com.cybeto.caihonglvxing.ui.activity.user

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.user.GetVisitHistoryApi
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ui.activity.chat.OtherProfileActivity
import com.cybeto.caihonglvxing.ui.adapter.VisitHistoryAdapter
import com.hjq.base.BaseAdapter
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.custom.widget.layout.WrapRecyclerView
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener

/**
 * 我看过列表
 */
class VisitHistoryActivity : AppActivity(), OnRefreshLoadMoreListener,
    BaseAdapter.OnItemClickListener {

    private val refreshLayout: SmartRefreshLayout? by lazyFindViewById(R.id.rl_refresh)
    private val recyclerView: WrapRecyclerView by lazyFindViewById(R.id.rv_list)

    private var adapter: VisitHistoryAdapter? = null
    /**
     * This is the next page that load-more asks for. It only grows after a non-empty reply, so
     * after a first refresh that returns items it is 2.
     */
    private var page = 1
    private val pageSize = 20

    override fun getLayoutId(): Int = R.layout.activity_refresh_list

    override fun initView() {
        setTitle("我看过")
        adapter = VisitHistoryAdapter(this).apply {
            setOnItemClickListener(this@VisitHistoryActivity)
        }
        recyclerView.setAdapter(adapter)
        refreshLayout!!.setOnRefreshLoadMoreListener(this)
    }

    override fun initData() {
        loadData(true)
    }

    /**
     * isRefresh chooses between replacing the list with page 1 and appending the next page. It
     * also chooses which finish call ends the layout's spinner.
     */
    private fun loadData(isRefresh: Boolean) {
        // Refresh asks for page 1 and resets page once it succeeds. Load-more reuses the page left
        // by the last non-empty response.
        EasyHttp.get(this)
            .api(GetVisitHistoryApi().apply {
                setPage(if (isRefresh) 1 else this@VisitHistoryActivity.page)
                setPageSize(this@VisitHistoryActivity.pageSize)
            }.build())
            .request(object : HttpCallbackProxy<HttpData<List<GetVisitHistoryApi.Bean?>>>(this@VisitHistoryActivity) {
                override fun onHttpSuccess(result: HttpData<List<GetVisitHistoryApi.Bean?>>) {
                    // A reply not flagged as successful stops here, so the list and page stay
                    // unchanged.
                    if (!result.isRequestSuccess()) return
                    val list = result.getData()?.filterNotNull() ?: emptyList()
                    if (isRefresh) {
                        page = 1
                        adapter?.setData(list.toMutableList())
                        refreshLayout!!.finishRefresh()
                    } else {
                        adapter?.addData(list.toMutableList())
                        refreshLayout!!.finishLoadMore()
                    }
                    // Example: a refresh with 20 items leaves page at 2, and a load-more that gets
                    // 5 items raises it to 3. If page 3 comes back empty, no-more-data is set and
                    // page stays 3. An empty refresh also sets no-more-data.
                    if (list.isEmpty()) refreshLayout!!.finishLoadMoreWithNoMoreData()
                    else page++
                }

                override fun onHttpFail(throwable: Throwable) {
                    super.onHttpFail(throwable)
                    // The page is left as is on failure, so the next load-more asks for the same
                    // page again.
                    if (isRefresh) refreshLayout!!.finishRefresh(false)
                    else refreshLayout!!.finishLoadMore(false)
                }
            })
    }

    override fun onRefresh(refreshLayout: RefreshLayout) = loadData(true)
    override fun onLoadMore(refreshLayout: RefreshLayout) = loadData(false)

    override fun onItemClick(recyclerView: RecyclerView, itemView: View, position: Int) {
        // A tap on a position with no item, or an item with no user_id, does nothing.
        val uid = adapter?.getItem(position)?.user_id ?: return
        OtherProfileActivity.start(this, uid.toString())
    }
}
