/*
 * Shows a paged, pull-to-refresh list of activities filtered by a status tag from the fragment
 * arguments, and opens a detail screen when an item is tapped. initData reads the tag and starts
 * the first refresh. Both refresh and load-more launch coroutines on the view lifecycle scope and
 * suspend on refreshData, which builds a GetActivityApi request and turns the EasyHttp callback
 * into a nullable list through RefreshDataCallback. The page counter is shared state: load-more
 * raises it before sending and lowers it again on failure, while a successful refresh sets it back
 * to 1. A page size of 20 decides whether more data can follow.
 */
package com.cybeto.caihonglvxing.ui.fragment.list

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.action.StatusAction
import com.cybeto.caihonglvxing.aop.Log
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.app.TitleBarFragment
import com.cybeto.caihonglvxing.http.api.activity.GetActivityApi
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ui.activity.act.ActivityDetailActivity
import com.cybeto.caihonglvxing.ui.adapter.ActivityAdapter
import com.cybeto.caihonglvxing.widget.RefreshLottieHeader
import com.cybeto.caihonglvxing.widget.StatusLayout
import com.hjq.base.BaseAdapter
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.custom.widget.layout.WrapRecyclerView
import com.hjq.http.EasyHttp
import com.hjq.http.config.IRequestApi
import com.hjq.http.listener.HttpCallbackProxy
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 *    desc   : 活动 Fragment
 */
class ActivityListFragment : TitleBarFragment<AppActivity>(),
    StatusAction, OnRefreshLoadMoreListener, BaseAdapter.OnItemClickListener {

    companion object {

        private const val INTENT_KEY_TAG = "tag"

        @Log
        fun newInstance(tag: String): ActivityListFragment {
            // The tag travels in the arguments Bundle, and initData reads it back under the same
            // key.
            val fragment = ActivityListFragment()
            val bundle = Bundle()
            bundle.putString(INTENT_KEY_TAG, tag)
            fragment.arguments = bundle
            return fragment
        }
    }

    private val statusLayout: StatusLayout? by lazyFindViewById(R.id.sl_activity_status)
    private val refreshLayout: SmartRefreshLayout? by lazyFindViewById(R.id.rl_activity_refresh)
    private val recyclerView: WrapRecyclerView? by lazyFindViewById(R.id.rv_activity_list)

    private var adapter: ActivityAdapter? = null
    /**
     * "0" means no status filter, because refreshData skips setStatus for it; initData replaces
     * this value with the tag.
     */
    private var currentStatus: String = "0"
    /**
     * Holds the page number last requested, so after a refresh a load-more asks for page 2.
     */
    private var page = 1

    override fun getLayoutId(): Int {
        return R.layout.activity_fragment
    }

    override fun initView() {
        val header = RefreshLottieHeader(attachActivity)
        // Ends any refresh already running before the Lottie header is installed.
        if (refreshLayout!!.isRefreshing) {
            refreshLayout!!.finishRefresh()
        }
        refreshLayout!!.setRefreshHeader(header)

        recyclerView?.let {
            adapter = ActivityAdapter(it.context).apply {
                setOnItemClickListener(this@ActivityListFragment)
            }
            it.adapter = adapter
        }

        refreshLayout?.setOnRefreshLoadMoreListener(this)
    }

    override fun initData() {
        // Without a tag argument nothing is loaded and the list stays as it is.
        getString(INTENT_KEY_TAG)?.let {
            currentStatus = it
            refreshData()
        }
    }

    private fun refreshData() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Old items are cleared once a response arrives; on failure the current list stays.
            val list = refreshData(currentStatus, false) ?: run {
                refreshLayout?.finishRefresh(false)
                return@launch
            }
            // The page is reset only after a response arrives, so a failed refresh keeps the
            // load-more position.
            page = 1
            adapter?.clearData()
            adapter?.apply {
                if (list.isNotEmpty()) setData(list)
                // A full page of 20 leaves load-more enabled, while 7 items or none marks the last
                // page and stops further loading.
                isLastPage = list.isEmpty() || list.size < 20
                if (list.isEmpty()) showEmpty() else showComplete()
                this@ActivityListFragment.refreshLayout?.setNoMoreData(isLastPage)
            }
            refreshLayout?.finishRefresh()
        }
    }

    /**
     * Load more moves to the next page before the request is sent, and a refresh always asks for
     * page 1. A failure or an unsuccessful response resumes with null.
     */
    private suspend fun refreshData(status: String, isLoadMore: Boolean): List<GetActivityApi.Bean>? = suspendCancellableCoroutine { continuation ->
        val api = GetActivityApi().apply {
            // The pre-increment changes the field before the response arrives: with page at 1,
            // load-more sends 2 and page becomes 2, and onLoadMore undoes this if the result is
            // null.
            setPage(if (isLoadMore) ++this@ActivityListFragment.page else 1)
            setPageSize(20)
            // Status "0" sends no status at all, and every other value goes through the mapping
            // below.
            if (status != "0") {
                // 将界面上的状态值转换为接口使用的状态值
                val realStatus = when (status) {
                    "1" -> "1"
                    "3" -> "2"
                    "4" -> "3"
                    else -> status
                }
                // Traced through the mapping, "3" is sent as "2", "4" as "3", "1" stays "1", and
                // any other value such as "2" passes through unchanged.
                setStatus(realStatus)
            }
        }
        // The request finishes asynchronously, and RefreshDataCallback resumes the suspended
        // coroutine with its result.
        EasyHttp.get(this).api(api)
            .request(RefreshDataCallback(this@ActivityListFragment, continuation))
    }

    // 恢复协程并返回数据
    private class RefreshDataCallback(
        fragment: ActivityListFragment,
        private val continuation: CancellableContinuation<List<GetActivityApi.Bean>?>
    ) : HttpCallbackProxy<HttpData<List<GetActivityApi.Bean>>>(fragment) {

        override fun onHttpSuccess(result: HttpData<List<GetActivityApi.Bean>>) {
            if (result.isRequestSuccess()) {
                // Missing data becomes an empty list and null elements are dropped, so a
                // successful response never resumes with null.
                val list = result.getData()
                    ?.filterNotNull()
                    ?.toMutableList()
                    ?: ArrayList()
                // 确保协程仍然活跃
                if (continuation.isActive) {
                    continuation.resume(list)
                }
            } else {
                if (continuation.isActive) {
                    // A response marked unsuccessful resumes with null, so callers can tell it
                    // apart from a page with no items.
                    continuation.resume(null)
                }
            }
        }

        override fun onHttpFail(throwable: Throwable) {
            // The base class's failure handling runs first.
            super.onHttpFail(throwable)
            if (continuation.isActive) {
                // A network failure also resumes with null after the default failure handling.
                continuation.resume(null)
            }
        }

        override fun onHttpStart(api: IRequestApi) {
            // 不调用父类，跳过默认的请求开始处理
        }
    }

    /**
     * [BaseAdapter.OnItemClickListener]
     */
    override fun onItemClick(recyclerView: RecyclerView, itemView: View, position: Int) {
        // 条目点击
        val item = adapter?.getItem(position) ?: return
        // Opens the detail screen using the clicked item's id.
        ActivityDetailActivity.start(requireActivity(), item.id!!)
    }

    /**
     * [OnRefreshLoadMoreListener]
     */
    override fun onRefresh(refreshLayout: RefreshLayout) {
        // 刷新底层数据
        refreshData()
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        // 加载更多数据
        viewLifecycleOwner.lifecycleScope.launch {
            val list = refreshData(currentStatus, true) ?: run {
                // Puts back the page counter raised in refreshData, so the next load-more asks for
                // the same page again.
                page--
                this@ActivityListFragment.refreshLayout?.finishLoadMore(false)
                return@launch
            }
            adapter?.apply {
                // Appends to the current items, whereas a refresh clears them first.
                if (list.isNotEmpty()) addData(list)
                isLastPage = list.isEmpty() || list.size < 20
                this@ActivityListFragment.refreshLayout?.setNoMoreData(isLastPage)
            }
            // Reports success to the refresh layout after the no-more-data flag is set.
            this@ActivityListFragment.refreshLayout?.finishLoadMore()
        }
    }

    /**
     * [StatusAction]
     */
    override fun acquireStatusLayout(): StatusLayout? {
        // 决定状态布局目标（必需）
        return statusLayout
    }
}
