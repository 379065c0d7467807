/*
 * Shows the user's own posted activities as a paged list with pull-to-refresh and load-more.
 * initData starts an automatic refresh, which runs onRefresh to fetch page 1 and replace the
 * adapter's data, while pulling up at the end runs onLoadMore to fetch the next page and append
 * it. Both treat a page of fewer than 20 items as the last one and tell the refresh layout no more
 * data remains. The status layout switches between empty, content and a retry error view, and
 * tapping a row opens that activity's detail screen.
 */
package com.cybeto.caihonglvxing.ui.activity.act

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.action.StatusAction
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.activity.GetActivityApi
import com.cybeto.caihonglvxing.http.api.activity.GetMyPostActivityApi
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ui.adapter.ActivityAdapter
import com.cybeto.caihonglvxing.widget.StatusLayout
import com.hjq.base.BaseAdapter
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.custom.widget.layout.WrapRecyclerView
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener

class MyPostAcActivity : AppActivity(), OnRefreshLoadMoreListener, BaseAdapter.OnItemClickListener,
    StatusAction {

    /**
     * Views are looked up lazily by id and may be null, so every use goes through a safe call.
     */
    private val statusLayout: StatusLayout? by lazyFindViewById(R.id.sl_status)
    private val refreshLayout: SmartRefreshLayout? by lazyFindViewById(R.id.rl_my_post_activity_refresh)
    private val recyclerView: WrapRecyclerView? by lazyFindViewById(R.id.rv_my_post_activity_list)

    /**
     * Created in initView and null until then, so the callbacks check it before reading its count.
     */
    private var adapter:ActivityAdapter? = null

    override fun acquireStatusLayout(): StatusLayout? = statusLayout
    override fun getLayoutId(): Int = R.layout.activity_my_post_activity
    override fun initView() {
        // The activity itself receives row clicks through onItemClick.
        adapter = ActivityAdapter(this).apply{
            setOnItemClickListener(this@MyPostAcActivity)
        }
        recyclerView?.setAdapter(adapter)
        refreshLayout?.setOnRefreshLoadMoreListener(this)

    }

    override fun initData() {
        // Starts the refresh animation, which invokes onRefresh, so the first load takes the same
        // path as a manual pull.
        refreshLayout?.autoRefresh()
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        // Always requests page 1, and the result replaces whatever the adapter held.
        EasyHttp.get(this).api(GetMyPostActivityApi().setPage(1))
            .request(object : HttpCallbackProxy<HttpData<List<GetActivityApi.Bean?>?>>(this) {
                override fun onHttpSuccess(result: HttpData<List<GetActivityApi.Bean?>?>){
                    if (result.isRequestSuccess) {
                        var data: MutableList<GetActivityApi.Bean> =
                            result.getData()?.filterNotNull()?.toMutableList() ?: mutableListOf()
                        this@MyPostAcActivity.adapter?.setData(data)

                        refreshLayout.finishRefresh()
                        // Shows the empty view only when the list ended up with no rows; otherwise
                        // the content is shown.
                        if (this@MyPostAcActivity.adapter != null && this@MyPostAcActivity.adapter?.getCount() == 0) {
                            this@MyPostAcActivity.showEmpty()
                        } else {
                            // 切换成带数据的状态
                            this@MyPostAcActivity.showComplete()
                        }

                        // The page size is taken as 20. A page of 20 leaves load-more open, while
                        // a page of, say, 7 marks the end so that pulling up sends no further
                        // request.
                        if (data.size < 20) {
                            // 客户端判断已经到最后一页了
                            // 标记为没有更多数据
                            refreshLayout.finishLoadMoreWithNoMoreData()
                            return
                        }
                        // A full first page clears any earlier no-more-data mark, so load-more
                        // works again after a refresh.
                        refreshLayout.resetNoMoreData()
                        return
                    }
                    // If the server reports failure, the refresh stops as failed. The error view
                    // replaces the list only when it is empty, so rows from an earlier load stay
                    // visible.
                    refreshLayout.finishRefresh(false)
                    if (this@MyPostAcActivity.adapter != null && this@MyPostAcActivity.adapter?.getCount() == 0) {
                        this@MyPostAcActivity.showError(object : StatusLayout.OnRetryListener{
                            override fun onRetry(layout: StatusLayout) {
                                // Retry repeats the page-1 request with the same refresh layout.
                                this@MyPostAcActivity.onRefresh(refreshLayout)
                            }
                        })
                    }
                }

                override fun onHttpFail( throwable: Throwable) {
                    refreshLayout.finishRefresh(false)

                    // 请求失败展示重试的 ErrorView
                    if (this@MyPostAcActivity.adapter != null && this@MyPostAcActivity.adapter?.getCount() == 0) {
                        this@MyPostAcActivity.showError(object : StatusLayout.OnRetryListener{
                            override fun onRetry(layout: StatusLayout) {
                                this@MyPostAcActivity.onRefresh(refreshLayout)
                            }
                        })
                    }
                }
            })
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        // Asks for the page after the adapter's current page number.
        EasyHttp.get(this).api(GetMyPostActivityApi().setPage(adapter!!.getPageNumber() + 1))
            .request(object : HttpCallbackProxy<HttpData<List<GetActivityApi.Bean?>?>>(this) {
                override fun onHttpSuccess( result: HttpData<List<GetActivityApi.Bean?>?>){
                    if (result.isRequestSuccess) {
                        var data: MutableList<GetActivityApi.Bean> =
                            result.getData()?.filterNotNull()?.toMutableList() ?: mutableListOf()
                        // Appends the new page rather than replacing the list, so earlier pages
                        // are kept.
                        adapter?.addData(data)
                        refreshLayout.finishLoadMore()

                        // Uses the same 20-item rule as refresh: a short page is treated as the
                        // last one.
                        if (data.size < 20) {
                            // 标记为没有更多数据了
                            refreshLayout.finishLoadMoreWithNoMoreData()
                        }
                        return
                    }
                    // A failure only ends the load-more as failed; the list and the status view
                    // stay as they were.
                    refreshLayout.finishLoadMore(false)
                }

                override fun onHttpFail( throwable: Throwable) {
                    refreshLayout.finishLoadMore(false)
                }
            })
    }

    override fun onItemClick(recyclerView: RecyclerView, itemView: View, position: Int) {
        val item = adapter?.getItem(position)
        // Nothing opens if the row is missing or has no id.
        item?.id?.let {
            ActivityDetailActivity.start(this, it)
        }
    }
}
