/*
 * Shows a two-column waterfall of posts with pull-to-refresh and paged load-more, and keeps it in
 * step with in-app broadcasts. The list type comes from the fragment arguments. Type 1 loads
 * followed users' posts and needs a logged-in user; every other value is passed to the general
 * list request as its type. initView wires the adapter and refresh layout, and initData registers
 * the broadcast receivers before the first load. The field page is shared by refresh, load-more
 * and loadData, and only a successful refresh resets it. Like, comment and delete broadcasts patch
 * single items by post id; publish and login broadcasts reload the list.
 */
package com.cybeto.caihonglvxing.ui.fragment.list

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.action.StatusAction
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.app.TitleBarFragment
import com.cybeto.caihonglvxing.http.api.dynamic.GetDynamicListApi
import com.cybeto.caihonglvxing.http.api.dynamic.GetFollowingPostsApi
import com.cybeto.caihonglvxing.http.api.dynamic.LikePostApi
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.manager.UserCacheManager
import com.cybeto.caihonglvxing.ui.activity.account.LoginActivity
import com.cybeto.caihonglvxing.ui.activity.chat.OtherProfileActivity
import com.cybeto.caihonglvxing.ui.activity.post.PostDetailActivity
import com.cybeto.caihonglvxing.ui.adapter.DynamicWaterfallAdapter
import com.cybeto.caihonglvxing.widget.RefreshLottieHeader
import com.cybeto.caihonglvxing.widget.StatusLayout
import com.hjq.base.BaseAdapter
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.http.EasyHttp
import com.hjq.http.config.IRequestApi
import com.hjq.http.listener.HttpCallbackProxy
import com.scwang.smart.refresh.footer.ClassicsFooter
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import kotlin.coroutines.resume
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Besides the list callbacks, it handles avatar and like taps from DynamicWaterfallAdapter.
 */
class PostListFragment : TitleBarFragment<AppActivity>(),
    StatusAction,
    OnRefreshLoadMoreListener,
    BaseAdapter.OnItemClickListener,
    DynamicWaterfallAdapter.OnLikeClickListener {

    /**
     * The last page number asked for. loadData raises it before a load-more request, and
     * onLoadMore lowers it again if that request fails.
     */
    private var page = 1

    private val smartRefreshLayout: SmartRefreshLayout? by lazyFindViewById(R.id.srl_home_dynamic_refresh)
    private val statusLayout: StatusLayout? by lazyFindViewById(R.id.sl_home_dynamic_status)
    private val recyclerView: RecyclerView? by lazyFindViewById(R.id.rv_home_dynamic_list)
    private val layoutFollowUnlogin: View? by lazyFindViewById(R.id.layout_follow_unlogin)
    /**
     * Read once from the arguments. It falls back to 0 when no arguments were set.
     */
    private val listType: Int by lazy {
        arguments?.getInt(ARG_TYPE) ?: 0
    }
    private val isFollowingTab: Boolean
        get() = listType == 1

    /**
     * Guards against registering or unregistering the login/logout receiver twice.
     */
    private var mLoginReceiverRegistered = false

    private var adapter: DynamicWaterfallAdapter? = null

    companion object {
        private const val ARG_TYPE = "type"

        /**
         * Use this factory so that listType can read the type from the arguments; for example, 1
         * gives the following tab.
         */
        fun newInstance(type: Int): PostListFragment {
            val fragment = PostListFragment()
            val args = Bundle()
            args.putInt("type", type)
            fragment.arguments = args
            return fragment
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_home_post_list

    override fun initView() {
        // initView needs an attached activity, because the adapter and refresh header are built
        // with it.
        val ctx = getAttachActivity()!!
        adapter = DynamicWaterfallAdapter(ctx).apply {
            setOnItemClickListener(this@PostListFragment)
        }
        adapter?.setOnAvatarClickListener(object : DynamicWaterfallAdapter.OnAvatarClickListener {
            override fun onAvatarClick(userId: String) {
                OtherProfileActivity.start(getAttachActivity()!!, userId)
            }
        })
        adapter?.setOnLikeClickListener(this)
        // Two vertical columns of items with different heights.
        recyclerView?.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        recyclerView?.adapter = adapter
        smartRefreshLayout?.setRefreshHeader(RefreshLottieHeader(ctx))
        smartRefreshLayout?.setRefreshFooter(ClassicsFooter(ctx).setDrawableSize(20f))
        smartRefreshLayout?.setOnRefreshLoadMoreListener(this)
        smartRefreshLayout?.setEnableLoadMore(true)

        // Shown only on the following tab when logged out; a tap opens login.
        layoutFollowUnlogin?.setOnClickListener {
            LoginActivity.start(requireContext())
        }
    }

    /**
     * The receivers are registered before the login check, so a logged-out following tab still
     * hears the later login broadcast and loads then.
     */
    override fun initData() {
        // 注册点赞通知接收器
        val filter = IntentFilter("PostLikeNotification")
        ContextCompat.registerReceiver(requireContext(), likeNotificationReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)

        // 注册评论通知接收器
        val commentFilter = IntentFilter("PostCommentNotification")
        ContextCompat.registerReceiver(requireContext(), commentNotificationReceiver, commentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)

        // 注册删除帖子通知接收器
        val deleteFilter = IntentFilter("PostDeleteNotification")
        ContextCompat.registerReceiver(requireContext(), deleteNotificationReceiver, deleteFilter, ContextCompat.RECEIVER_NOT_EXPORTED)

        // 注册发布帖子通知接收器
        val publishFilter = IntentFilter("PostPublishNotification")
        ContextCompat.registerReceiver(requireContext(), publishNotificationReceiver, publishFilter, ContextCompat.RECEIVER_NOT_EXPORTED)

        registerLoginLogoutReceiver()

        // 检查登录状态
        if (isFollowingTab) {
            if (!UserCacheManager.userIsLogin) {
                showFollowUnloginState()
                return
            }
            hideFollowUnloginState()
        }

        refreshData()
    }

    /**
     * Each unregister call throws if its receiver is not registered; the exception is swallowed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        unregisterLoginLogoutReceiver()
        try {
            requireContext().unregisterReceiver(likeNotificationReceiver)
            requireContext().unregisterReceiver(commentNotificationReceiver)
            requireContext().unregisterReceiver(deleteNotificationReceiver)
            requireContext().unregisterReceiver(publishNotificationReceiver)
        } catch (_: Exception) {
        }
    }

    /**
     * Resets paging and empties the list, so that a later login starts again from page 1 and shows
     * no posts left from the previous user.
     */
    private fun showFollowUnloginState() {
        page = 1
        adapter?.clearData()
        layoutFollowUnlogin?.visibility = View.VISIBLE
        smartRefreshLayout?.visibility = View.GONE
    }

    private fun hideFollowUnloginState() {
        layoutFollowUnlogin?.visibility = View.GONE
        smartRefreshLayout?.visibility = View.VISIBLE
    }

    /**
     * A single receiver listens for both logout and login-success actions.
     */
    private fun registerLoginLogoutReceiver() {
        if (mLoginReceiverRegistered) return
        val filter = IntentFilter("UserLogoutNotification").apply {
            addAction("UserLoginSuccessNotification")
        }
        ContextCompat.registerReceiver(requireContext(), loginLogoutReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        mLoginReceiverRegistered = true
    }

    private fun unregisterLoginLogoutReceiver() {
        if (!mLoginReceiverRegistered) return
        try {
            requireContext().unregisterReceiver(loginLogoutReceiver)
        } catch (_: Exception) {
        }
        mLoginReceiverRegistered = false
    }

    /**
     * This guard is needed as well as the one in onRefresh, because the publish and login
     * receivers also call this method.
     */
    private fun refreshData() {
        if (isFollowingTab && !UserCacheManager.userIsLogin) {
            smartRefreshLayout?.finishRefresh()
            return
        }
        // The adapter is cleared once a response arrives; on failure the current list stays.
        viewLifecycleOwner.lifecycleScope.launch {
            val data = loadData(isLoadMore = false) ?: run {
                smartRefreshLayout?.finishRefresh(false)
                return@launch
            }
            page = 1
            adapter?.clearData()
            adapter?.let {
                if (data.isNotEmpty()) {
                    it.setData(data)
                }
                // On a refresh, an empty first page marks the end of data and switches the status
                // layout to the empty state.
                it.setLastPage(data.isEmpty())
                if (data.isEmpty()) {
                    showEmpty()
                } else {
                    showComplete()
                }
                // The footer shows 'no more data' only when the last response was empty. A short
                // page of fewer than 20 items still allows load-more.
                smartRefreshLayout?.setNoMoreData(it.isLastPage())
            }
            smartRefreshLayout?.finishRefresh()
        }
    }

    /**
     * Failure and a non-success response both resume with null, so callers can tell them apart
     * from a real end of data.
     */
    private suspend fun loadData(isLoadMore: Boolean): List<GetDynamicListApi.Bean>? {
        // For load-more, ++page moves 1 to 2 before the request. For refresh, page 1 is requested
        // but page itself is only reset after success.
        return suspendCancellableCoroutine { continuation ->
            val requestPage = if (isLoadMore) ++page else 1
            // The following tab uses its own request, which has no type. Both requests ask for 20
            // items per page.
            val api: IRequestApi = when (listType) {
                1 -> GetFollowingPostsApi().apply {
                    setPage(requestPage)
                    setPageSize(20)
                }
                else -> GetDynamicListApi().apply {
                    setPage(requestPage)
                    setPageSize(20)
                    setType(listType)
                }
            }
            EasyHttp.get(this@PostListFragment)
                .api(api)
                .request(object : HttpCallbackProxy<HttpData<List<GetDynamicListApi.Bean>>>(this@PostListFragment) {
                    override fun onHttpSuccess(result: HttpData<List<GetDynamicListApi.Bean>>) {
                        if (result.isRequestSuccess()) {
                            // Null entries are dropped. A null data field becomes an empty list,
                            // so callers treat it as the end of data and not as a failure.
                            val dataList: List<GetDynamicListApi.Bean> = result.data?.filterNotNull() ?: emptyList()
                            // The isActive checks skip resuming once the coroutine has been
                            // cancelled, for example when the view's lifecycle scope ends before
                            // the response.
                            if (continuation.isActive) {
                                continuation.resume(dataList)
                            }
                        } else {
                            if (continuation.isActive) {
                                continuation.resume(null)
                            }
                        }
                    }

                    override fun onHttpFail(throwable: Throwable) {
                        super.onHttpFail(throwable)
                        if (continuation.isActive) {
                            continuation.resume(null)
                        }
                    }
                })
        }
    }

    override fun onItemClick(recyclerView: RecyclerView, itemView: View, position: Int) {
        val bean = adapter?.getItem(position)
        // Post ids are strings. An id that does not parse as an Int opens nothing.
        val postId = bean?.id?.toIntOrNull()
        if (postId != null) {
            PostDetailActivity.start(getAttachActivity()!!, postId)
        }
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        if (isFollowingTab && !UserCacheManager.userIsLogin) {
            refreshLayout.finishRefresh()
            return
        }
        refreshData()
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        if (isFollowingTab && !UserCacheManager.userIsLogin) {
            refreshLayout.finishLoadMore()
            return
        }
        viewLifecycleOwner.lifecycleScope.launch {
            val data = loadData(isLoadMore = true) ?: run {
                // This undoes the ++page from loadData. If page was 1, it goes 2 and then back to
                // 1, so a retry asks for page 2 again.
                page--
                smartRefreshLayout?.finishLoadMore(false)
                return@launch
            }
            adapter?.let {
                val oldSize = it.getCount()
                if (data.isNotEmpty()) {
                    it.addData(data)
                }
                // Load-more ends once a page comes back empty.
                it.setLastPage(data.isEmpty())
                smartRefreshLayout?.setNoMoreData(it.isLastPage())
            }
            smartRefreshLayout?.finishLoadMore()
        }
    }

    /**
     * Gives StatusAction the layout that it drives.
     */
    override fun acquireStatusLayout(): StatusLayout? = statusLayout

    /**
     * Updates arrive from this fragment's own likePost and from other screens. Writing the same
     * values again changes nothing, so it is harmless when this fragment gets its own broadcast.
     */
    private val likeNotificationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "PostLikeNotification") {
                val postId = intent.getIntExtra("post_id", -1)
                val isLiked = intent.getBooleanExtra("is_liked", false)
                val likeCount = intent.getIntExtra("like_count", 0)
                // -1 is the default used when the extra is missing, so broadcasts without a post
                // id are ignored.
                if (postId != -1) {
                    updatePostLikeStatus(postId.toString(), isLiked, likeCount)
                }
            }
        }
    }

    /**
     * The count in the broadcast replaces the item's count outright. A broadcast with no count
     * extra sets it to 0.
     */
    private val commentNotificationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "PostCommentNotification") {
                val postId = intent.getIntExtra("post_id", -1)
                val commentCount = intent.getIntExtra("comment_count", 0)
                if (postId != -1) {
                    updatePostCommentCount(postId.toString(), commentCount)
                }
            }
        }
    }

    private val deleteNotificationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "PostDeleteNotification") {
                val postId = intent.getIntExtra("post_id", -1)
                if (postId != -1) {
                    removePostFromList(postId.toString())
                }
            }
        }
    }

    /**
     * Publishing reloads the whole list from page 1 and does not insert the new post locally.
     */
    private val publishNotificationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "PostPublishNotification") {
                refreshData()
            }
        }
    }

    private val loginLogoutReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Only the following tab depends on login state; other tabs ignore these actions.
            if (!isFollowingTab) return

            when (intent?.action) {
                "UserLogoutNotification" -> {
                    showFollowUnloginState()
                }
                "UserLoginSuccessNotification" -> {
                    hideFollowUnloginState()
                    refreshData()
                }
            }
        }
    }

    override fun isStatusBarDarkFont(): Boolean = true

    /**
     * A logged-out user is sent to login and no request is made.
     */
    override fun onLikeClick(item: GetDynamicListApi.Bean, position: Int) {
        // 检查登录状态
        if (!UserCacheManager.userIsLogin) {
            LoginActivity.start(requireContext())
            return
        }

        // The item's current state decides the action: a liked post becomes unliked, and an
        // unliked post becomes liked.
        val newLikeStatus = !item.is_liked
        likePost(item, newLikeStatus)
    }

    private fun likePost(item: GetDynamicListApi.Bean, isLike: Boolean) {
        // Posts whose id is not numeric are skipped silently, because the like request takes an
        // Int.
        val postId = item.id.toIntOrNull() ?: return

        EasyHttp.post(this)
            .api(LikePostApi().setPostId(postId).build())
            .request(object : HttpCallbackProxy<HttpData<Any>>(this) {
                override fun onHttpSuccess(result: HttpData<Any>) {
                    if (result.isRequestSuccess()) {
                        // 更新点赞数
                        val newLikeCount = if (isLike) item.like_count + 1 else maxOf(0, item.like_count - 1)
                        // The item is matched by id, so a list that shifted meanwhile is still
                        // updated correctly.
                        updatePostLikeStatus(item.id, isLike, newLikeCount)

                        // 发送通知给其他页面更新状态
                        sendLikeNotification(postId, isLike, newLikeCount)
                    } else {
                        // Falls back to a generic failure message when the server sends none.
                        toast(result.message ?: "操作失败")
                    }
                }

                override fun onHttpFail(throwable: Throwable) {
                    super.onHttpFail(throwable)
                    toast("操作失败，请稍后重试")
                }
            })
    }

    private fun sendLikeNotification(postId: Int, isLiked: Boolean, likeCount: Int) {
        val intent = Intent("PostLikeNotification").apply {
            // Limits delivery to this app's own receivers, which matches their
            // RECEIVER_NOT_EXPORTED registration.
            setPackage(requireContext().packageName)
            putExtra("post_id", postId)
            putExtra("is_liked", isLiked)
            putExtra("like_count", likeCount)
        }
        requireContext().sendBroadcast(intent)
    }

    /**
     * Every item with a matching id is replaced with a copy that holds the new count and flag.
     * Null entries are skipped.
     */
    private fun updatePostLikeStatus(postId: String, isLiked: Boolean, likeCount: Int) {
        // 遍历当前列表，更新指定帖子的点赞状态
        adapter?.getData()?.forEachIndexed { index, item ->
            if (item != null && item.id == postId) {
                val updatedItem = item.copy(
                    like_count = likeCount,
                    is_liked = isLiked
                )
                // Replacing the item through the adapter, rather than changing the bean in place,
                // lets the adapter refresh that row.
                adapter?.setItem(index, updatedItem)
            }
        }
    }

    /**
     * Works the same way as updatePostLikeStatus, but only the comment count changes.
     */
    private fun updatePostCommentCount(postId: String, commentCount: Int) {
        adapter?.getData()?.forEachIndexed { index, item ->
            if (item != null && item.id == postId) {
                val updatedItem = item.copy(comment_count = commentCount)
                adapter?.setItem(index, updatedItem)
            }
        }
    }

    private fun removePostFromList(postId: String) {
        // Only the first item with the id is removed. If there is no match or no adapter, the
        // index is -1 and nothing is removed.
        val index = adapter?.getData()?.indexOfFirst { it?.id == postId } ?: -1
        if (index >= 0) {
            adapter?.removeItem(index)
        }
    }
}
