/*
 * Shows the user's liked posts as a paged list fetched with GetMyLikeApi, with pull-to-refresh and
 * load-more from a SmartRefreshLayout and empty or error views from a StatusLayout. initView wires
 * the adapter and listeners, then initData starts a refresh that loads page 1 through onRefresh,
 * and onLoadMore requests the pages after it. Both callbacks share the page field: load-more
 * advances it before the request and steps it back on failure, so the next attempt asks for the
 * same page again. Tapping an item opens its post detail, and tapping an avatar opens that user's
 * profile.
 */
package com.cybeto.caihonglvxing.ui.activity.user

import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.action.StatusAction
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.dynamic.GetDynamicListApi
import com.cybeto.caihonglvxing.http.api.user.GetMyLikeApi
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ui.activity.chat.OtherProfileActivity
import com.cybeto.caihonglvxing.ui.activity.post.PostDetailActivity
import com.cybeto.caihonglvxing.ui.adapter.DynamicAdapter
import com.cybeto.caihonglvxing.widget.StatusLayout
import com.hjq.base.BaseAdapter
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.custom.widget.layout.WrapRecyclerView
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener

class MyLikeActivity : AppActivity(), OnRefreshLoadMoreListener, BaseAdapter.OnItemClickListener, StatusAction {

    private val statusLayout: StatusLayout? by lazyFindViewById(R.id.sl_status)
    private val refreshLayout: SmartRefreshLayout? by lazyFindViewById(R.id.rl_my_like_refresh)
    private val recyclerView: WrapRecyclerView? by lazyFindViewById(R.id.rv_my_like_list)
    private var adapter: DynamicAdapter? = null
    /**
     * The last page requested; refresh sets it back to 1 and each load-more adds one before its
     * request is sent.
     */
    private var page = 1

    override fun getLayoutId() = R.layout.activity_my_like

    override fun initView() {
        adapter = DynamicAdapter(this)
        adapter?.setOnItemClickListener(this)
        adapter?.setOnAvatarClickListener(object : DynamicAdapter.OnAvatarClickListener {
            override fun onAvatarClick(userId: String) {
                OtherProfileActivity.start(this@MyLikeActivity, userId)
            }
        })
        recyclerView?.adapter = adapter
        refreshLayout?.setOnRefreshLoadMoreListener(this)
    }

    override fun initData() {
        // autoRefresh runs the refresh animation and calls onRefresh, so the first load takes the
        // same path as a pull-to-refresh.
        refreshLayout?.autoRefresh()
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        EasyHttp.get(this)
            .api(GetMyLikeApi().setPage(1).build())
            .request(object : HttpCallbackProxy<HttpData<List<GetDynamicListApi.Bean>>>(this) {
                override fun onHttpSuccess(result: HttpData<List<GetDynamicListApi.Bean>>) {
                    if (result.isRequestSuccess) {
                        // A null list and null entries are both dropped, so a null payload shows
                        // the empty view instead of failing.
                        val data = result.getData()?.filterNotNull() ?: emptyList()
                        adapter?.setData(data)
                        page = 1
                        adapter?.setPageNumber(page)
                        refreshLayout.finishRefresh()
                        if (data.isEmpty()) showEmpty() else showComplete()
                        // A page with fewer than 20 items is taken as the last one; for example, 7
                        // results turn off load-more, while exactly 20 call resetNoMoreData so
                        // load-more works again after an earlier end.
                        if (data.size < 20) {
                            refreshLayout.finishLoadMoreWithNoMoreData()
                        } else {
                            refreshLayout.resetNoMoreData()
                        }
                    } else {
                        refreshLayout.finishRefresh(false)
                        // The error view replaces the list only when nothing is shown yet;
                        // otherwise the current items stay and only the header reports the
                        // failure.
                        if (adapter?.count == 0) {
                            showError(object : StatusLayout.OnRetryListener {
                                override fun onRetry(layout: StatusLayout) {
                                    // Retrying runs the whole refresh again with the same refresh
                                    // layout.
                                    onRefresh(refreshLayout)
                                }
                            })
                        }
                    }
                }

                override fun onHttpFail(throwable: Throwable) {
                    super.onHttpFail(throwable)
                    refreshLayout.finishRefresh(false)
                    if (adapter?.count == 0) {
                        showError(object : StatusLayout.OnRetryListener {
                            override fun onRetry(layout: StatusLayout) {
                                onRefresh(refreshLayout)
                            }
                        })
                    }
                }
            })
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        // The page is raised before the request, so each failure path below lowers it again.
        page++
        EasyHttp.get(this)
            .api(GetMyLikeApi().setPage(page).build())
            .request(object : HttpCallbackProxy<HttpData<List<GetDynamicListApi.Bean>>>(this) {
                override fun onHttpSuccess(result: HttpData<List<GetDynamicListApi.Bean>>) {
                    if (result.isRequestSuccess) {
                        val data = result.getData()?.filterNotNull() ?: emptyList()
                        if (data.isNotEmpty()) {
                            adapter?.addData(data)
                            adapter?.setPageNumber(page)
                            refreshLayout.finishLoadMore()
                        } else {
                            refreshLayout.finishLoadMoreWithNoMoreData()
                        }
                        // This also ends load-more after a short page that still had items; for
                        // example, 12 items are added, finishLoadMore runs, and then no-more-data
                        // is set.
                        if (data.size < 20) {
                            refreshLayout.finishLoadMoreWithNoMoreData()
                        }
                    } else {
                        // Undoes the earlier increment so that the next load-more asks for this
                        // same page again.
                        page--
                        refreshLayout.finishLoadMore(false)
                    }
                }

                override fun onHttpFail(throwable: Throwable) {
                    super.onHttpFail(throwable)
                    page--
                    refreshLayout.finishLoadMore(false)
                }
            })
    }

    override fun onItemClick(recyclerView: RecyclerView, itemView: View, position: Int) {
        adapter?.getItem(position)?.let {
            try {
                // The item id is a string, but PostDetailActivity.start takes an Int, so it has to
                // be parsed first.
                val id = it.id.toInt()
                PostDetailActivity.start(this, id)
            } catch (e: NumberFormatException) {
                // a non-numeric id opens nothing
            }
        }
    }

    /**
     * StatusAction uses this layout as the place where showEmpty, showComplete and showError draw
     * their views.
     */
    override fun acquireStatusLayout(): StatusLayout? {
        return statusLayout
    }
}
