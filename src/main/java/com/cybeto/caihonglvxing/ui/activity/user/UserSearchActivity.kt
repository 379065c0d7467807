/*
 * Searches users by name and shows the results as a paged, pull-to-refresh list. A keyboard search
 * action or a pull-down runs handleSearch, which either clears the list for a blank query or calls
 * refreshData; a load-more goes to refreshData directly. refreshData sets the shared page counter,
 * then suspends on loadUserData, which wraps one EasyHttp post in a cancellable coroutine and
 * resumes with the rows, an empty list or null. The rows then fill the adapter, decide whether
 * more pages exist and settle the status layout and the refresh indicators. Tapping a row opens
 * that user's profile.
 */
package com.cybeto.caihonglvxing.ui.activity.user

import android.content.Context
import android.content.Intent
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.action.StatusAction
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.user.GetNearByUserApi
import com.cybeto.caihonglvxing.http.api.user.SearchUserByNameApi
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ui.activity.chat.OtherProfileActivity
import com.cybeto.caihonglvxing.ui.adapter.NearbyUserAdapter
import com.cybeto.caihonglvxing.widget.DividerOrientation
import com.cybeto.caihonglvxing.widget.InsetDividerItemDecoration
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
import kotlin.coroutines.resume
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class UserSearchActivity : AppActivity(), StatusAction, OnRefreshLoadMoreListener, BaseAdapter.OnItemClickListener {

    companion object {

        /**
         * Opens this search screen from any Context; it takes no extras, so the search always
         * starts with an empty field.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, UserSearchActivity::class.java))
        }
    }

    private val backView: ImageView? by lazyFindViewById(R.id.iv_search_back)
    private val cancelView: TextView? by lazyFindViewById(R.id.tv_search_cancel)
    private val searchInput: EditText? by lazyFindViewById(R.id.et_search)
    private val refreshLayout: SmartRefreshLayout? by lazyFindViewById(R.id.rl_user_search_refresh)
    private val statusLayout: StatusLayout? by lazyFindViewById(R.id.sl_user_search_status)
    private val recyclerView: WrapRecyclerView? by lazyFindViewById(R.id.rv_user_search_list)

    /**
     * Set once in initView; the search and load paths use it through safe calls.
     */
    private var adapter: NearbyUserAdapter? = null
    /**
     * One-based page number shared by refreshData and loadUserData; loadUserData reads it while
     * building the request, so refreshData must set it first.
     */
    private var page = 1
    /**
     * Makes onResume focus the field and open the keyboard only the first time, not each time the
     * user comes back from a profile.
     */
    private var entered = false

    override fun getLayoutId(): Int = R.layout.user_search_activity

    override fun initView() {
        backView?.setOnClickListener { finish() }
        cancelView?.setOnClickListener { finish() }
        // Consumes only the search action by returning true; any other editor action is left to
        // default handling.
        searchInput?.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                handleSearch()
                true
            } else {
                false
            }
        }

        refreshLayout?.setRefreshHeader(RefreshLottieHeader(this))
        refreshLayout?.setOnRefreshLoadMoreListener(this)

        recyclerView?.apply {
            this@UserSearchActivity.adapter = NearbyUserAdapter(context).apply {
                setOnItemClickListener(this@UserSearchActivity)
            }
            setAdapter(this@UserSearchActivity.adapter)
            addItemDecoration(
                InsetDividerItemDecoration(
                    context,
                    DividerOrientation.VERTICAL,
                    leftInset = 16f
                )
            )

            // Any drag or fling of the list hides the keyboard so it doesn't cover results.
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                        hideKeyboard()
                    }
                }
            })
        }
    }

    override fun initData() {
    }

    override fun onResume() {
        super.onResume()
        if (!entered) {
            entered = true
            searchInput?.requestFocus()
            // Posting defers showKeyboard to the input's message queue, after the focus request
            // above has been handled.
            searchInput?.post {
                showKeyboard()
            }
        }
    }
    /**
     * A pull-down restarts from page 1 through handleSearch, so a blank query also clears the list
     * here.
     */
    override fun onRefresh(refreshLayout: RefreshLayout) {
        handleSearch()
    }

    /**
     * Load-more skips handleSearch; refreshData's own blank check still stops the footer.
     */
    override fun onLoadMore(refreshLayout: RefreshLayout) {
        refreshData(true)
    }

    override fun onItemClick(recyclerView: RecyclerView, itemView: View, position: Int) {
        adapter?.getItem(position)?.let { user ->
            OtherProfileActivity.start(this, user.id.toString())
        }
    }

    override fun acquireStatusLayout(): StatusLayout? = statusLayout

    /**
     * A blank or whitespace-only query sends no request: it empties the list, shows normal content
     * and stops both indicators.
     */
    private fun handleSearch() {
        val keyword = searchInput?.text?.toString()?.trim().orEmpty()
        if (keyword.isEmpty()) {
            adapter?.clearData()
            showComplete()
            refreshLayout?.finishRefresh()
            refreshLayout?.finishLoadMore()
            return
        }
        refreshData(false)
    }

    private fun refreshData(isLoadMore: Boolean) {
        // Read again because onLoadMore reaches this method without handleSearch.
        val keyword = searchInput?.text?.toString()?.trim().orEmpty()
        if (keyword.isEmpty()) {
            if (isLoadMore) refreshLayout?.finishLoadMore() else refreshLayout?.finishRefresh()
            return
        }

        lifecycleScope.launch {
            // A fresh search resets to page 1 and clears rows before the request; load-more
            // increments first, so after page 2 it asks for page 3.
            if (!isLoadMore) {
                page = 1
                adapter?.clearData()
            } else {
                page++
            }

            val result = loadUserData(keyword, isLoadMore)
            // A failed load-more keeps the shown rows and paging state, so it can be retried.
            if (isLoadMore && result == null) {
                page--
                refreshLayout?.finishLoadMore(false)
                return@launch
            }
            // On a fresh search a failed request gives null, which becomes an empty list here.
            val dataList = result.orEmpty()
            adapter?.apply {
                if (dataList.isNotEmpty()) {
                    if (isLoadMore) {
                        addData(dataList)
                    } else {
                        setData(dataList)
                    }
                }

                // Each request asks for 40 rows, so a short page ends paging: 40 rows leaves
                // load-more on, 25 rows or 0 rows marks the last page. An empty load-more keeps
                // the shown rows and shows content, not the empty state.
                val shouldStopLoadMore = dataList.isEmpty() || dataList.size < 40
                isLastPage = shouldStopLoadMore

                if (dataList.isEmpty() && !isLoadMore) {
                    showEmpty()
                } else {
                    showComplete()
                }
            }

            // The footer's no-more-data flag follows isLastPage after each load that did not fail.
            refreshLayout?.setNoMoreData(adapter?.isLastPage == true)
            if (isLoadMore) {
                refreshLayout?.finishLoadMore()
            } else {
                refreshLayout?.finishRefresh()
            }
        }
    }

    private suspend fun loadUserData(keyword: String, isLoadMore: Boolean): List<GetNearByUserApi.Bean>? {
        // Suspends the launching coroutine until one of the callbacks resumes it; each resume is
        // guarded by isActive so a cancelled continuation is not resumed.
        return suspendCancellableCoroutine { continuation ->
            EasyHttp.post(this)
                .api(SearchUserByNameApi().apply {
                    setUsername(keyword)
                    setPage(this@UserSearchActivity.page)
                    setPageSize(40)
                }.build())
                .request(object : HttpCallbackProxy<HttpData<List<GetNearByUserApi.Bean>>>(this) {

                    override fun onHttpStart(api: IRequestApi) {
                        // The full-screen loading state appears only for fresh searches; load-more
                        // relies on the footer indicator.
                        if (!isLoadMore) {
                            showLoading()
                        }
                    }

                    override fun onHttpSuccess(result: HttpData<List<GetNearByUserApi.Bean>>) {
                        if (result.isRequestSuccess) {
                            // A missing list becomes empty and null entries are dropped, so the
                            // adapter never receives nulls.
                            val data = result.getData()?.filterNotNull()?.toMutableList() ?: mutableListOf()
                            if (continuation.isActive) {
                                continuation.resume(data)
                            }
                        } else if (continuation.isActive) {
                            // A server-reported failure resumes with an empty list, not null, so a
                            // load-more treats it as the end of the data and keeps the advanced
                            // page.
                            continuation.resume(mutableListOf())
                        }
                    }

                    // A failure resumes with null so the caller still finishes the refresh or
                    // load-more indicator. On a fresh search this shows the empty state.
                    override fun onHttpFail(throwable: Throwable) {
                        // Keeps the proxy's default failure handling before resuming.
                        super.onHttpFail(throwable)
                        if (continuation.isActive) {
                            continuation.resume(null)
                        }
                    }
                })
        }
    }

    private fun showKeyboard() {
        // Returns without action if the service is not an InputMethodManager.
        val imm = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun hideKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        // The search field's window token picks the window whose keyboard is closed; the flags
        // argument is 0.
        imm.hideSoftInputFromWindow(searchInput?.windowToken, 0)
    }
}
