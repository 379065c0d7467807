/*
 * Shows a paged list of posts from GetUserPostsApi, with pull-to-refresh, load-more, and empty,
 * error or content status views. initView builds the adapter and registers this activity as the
 * refresh and load-more listener. initData starts the first load through autoRefresh. onRefresh
 * replaces the list with page 1, and onLoadMore appends the next page. The shared page counter
 * tracks the last page loaded and is rolled back when a load-more fails, and a batch under 20
 * items is treated as the final page.
 */
package com.cybeto.caihonglvxing.ui.activity.post

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.action.StatusAction
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.dynamic.GetDynamicListApi
import com.cybeto.caihonglvxing.http.api.user.GetUserPostsApi
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ui.activity.chat.OtherProfileActivity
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

/**
 * 我发布的帖子页面
 */
class MyPostActivity : AppActivity(), OnRefreshLoadMoreListener, BaseAdapter.OnItemClickListener, StatusAction {

    /**
     * StatusAction's showEmpty, showError and showComplete act on this layout through
     * acquireStatusLayout.
     */
    private val statusLayout: StatusLayout? by lazyFindViewById(R.id.sl_status)
    private val refreshLayout: SmartRefreshLayout? by lazyFindViewById(R.id.rl_my_post_refresh)
    private val recyclerView: WrapRecyclerView? by lazyFindViewById(R.id.rv_my_post_list)

    /**
     * Created in initView, so it is null before then, which is why every use goes through a safe
     * call.
     */
    private var adapter: DynamicAdapter? = null
    /**
     * Number of the last page loaded successfully; onLoadMore increments it before requesting and
     * decrements it on any failure, keeping it equal to adapter.pageNumber.
     */
    private var page = 1

    override fun getLayoutId(): Int {
        return R.layout.activity_my_post
    }

    override fun initView() {
        // Item clicks go to onItemClick below.
        adapter = DynamicAdapter(this).apply {
            setOnItemClickListener(this@MyPostActivity)
        }

        adapter?.setOnAvatarClickListener(object : DynamicAdapter.OnAvatarClickListener {
            override fun onAvatarClick(userId: String) {
                // 跳转到用户主页（对方主页）
                OtherProfileActivity.start(this@MyPostActivity, userId)
            }
        })

        recyclerView?.setAdapter(adapter)
        // This activity handles both the refresh and the load-more callbacks.
        refreshLayout?.setOnRefreshLoadMoreListener(this)
    }

    override fun initData() {
        // Goes through the refresh listener, so the first load takes the same path as a manual
        // pull-to-refresh.
        refreshLayout?.autoRefresh()
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        // Always requests page 1, whatever the current page, and replaces the adapter contents on
        // success.
        EasyHttp.get(this)
            .api(GetUserPostsApi().setPage(1).build())
            .request(object : HttpCallbackProxy<HttpData<List<GetDynamicListApi.Bean>>>(this) {
                override fun onHttpSuccess(result: HttpData<List<GetDynamicListApi.Bean>>) {
                    // A server-reported failure keeps any existing rows; only an empty list
                    // switches to the error view, whose retry runs onRefresh again with the same
                    // refresh layout.
                    if (!result.isRequestSuccess) {
                        refreshLayout.finishRefresh(false)
                        if (adapter?.count == 0) {
                            showError(object : StatusLayout.OnRetryListener {
                                override fun onRetry(layout: StatusLayout) {
                                    onRefresh(refreshLayout)
                                }
                            })
                        }
                        return
                    }
                    // Null data becomes an empty list and null entries are dropped before display.
                    val dataList = result.data?.filterNotNull() ?: emptyList()
                    adapter?.data = dataList
                    // The counter is reset only after success, so a failed refresh leaves the
                    // load-more position unchanged.
                    page = 1
                    adapter?.pageNumber = page
                    refreshLayout.finishRefresh()
                    if (dataList.isEmpty()) {
                        showEmpty()
                    } else {
                        showComplete()
                    }
                    // For example, 12 items mark the list as complete and disable load-more;
                    // exactly 20 re-enable it in case an earlier refresh had disabled it.
                    if (dataList.size < 20) {
                        refreshLayout.finishLoadMoreWithNoMoreData()
                    } else {
                        refreshLayout.resetNoMoreData()
                    }
                }

                override fun onHttpFail(throwable: Throwable) {
                    // The proxy's default failure handling runs first; the rest mirrors the
                    // server-failure branch above.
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
        // For example, page 2 becomes 3 for this request and returns to 2 if the request fails.
        page++
        EasyHttp.get(this)
            .api(GetUserPostsApi().setPage(page).build())
            .request(object : HttpCallbackProxy<HttpData<List<GetDynamicListApi.Bean>>>(this) {
                override fun onHttpSuccess(result: HttpData<List<GetDynamicListApi.Bean>>) {
                    if (result.isRequestSuccess) {
                        val dataList = result.data?.filterNotNull() ?: emptyList()
                        if (dataList.isNotEmpty()) {
                            adapter?.addData(dataList)
                            adapter?.pageNumber = page
                            refreshLayout.finishLoadMore()
                        } else {
                            refreshLayout.finishLoadMoreWithNoMoreData()
                        }
                        // A short but non-empty batch is appended and finished, then also marked
                        // as the last page.
                        if (dataList.size < 20) {
                            refreshLayout.finishLoadMoreWithNoMoreData()
                        }
                    } else {
                        // Undoes the increment so the next load-more asks for the same page again.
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
        val post = adapter?.getItem(position)
        post?.let { bean ->
            // 帖子详情
            try {
                // If toInt throws NumberFormatException on the id, the click is silently ignored.
                PostDetailActivity.start(this, bean.id.toInt())
            } catch (e: NumberFormatException) {
                // 忽略无效的帖子ID
            }
        }
    }

    /**
     * Supplies the layout that StatusAction's status methods act on.
     */
    override fun acquireStatusLayout(): StatusLayout? {
        return statusLayout
    }
}
