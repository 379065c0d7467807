/*
 * Shows one of three user-relation lists in a tabbed, paged list with pull-to-refresh and
 * load-more, and lets the user follow or unfollow people from it. Tab clicks and the launch intent
 * set currentType, and loadData sends it to GetUserRelationApi with the page and pageSize. The
 * response either replaces or appends the UserRelationAdapter's rows. A tap on a follow button
 * posts FollowUserApi or UnfollowUserApi, patches the matching rows and broadcasts a
 * "FollowUserNotification" intent, which this activity's own receiver answers by reloading the
 * current tab from page 1. The receiver is registered in initData and onResume and removed only in
 * onDestroy.
 */
package com.cybeto.caihonglvxing.ui.activity.user

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.relation.FollowUserApi
import com.cybeto.caihonglvxing.http.api.relation.UnfollowUserApi
import com.cybeto.caihonglvxing.http.api.user.GetUserRelationApi
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.ui.activity.chat.OtherProfileActivity
import com.cybeto.caihonglvxing.ui.adapter.UserRelationAdapter
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.core.ktx.createIntent
import com.hjq.http.EasyHttp
import com.hjq.http.config.IRequestApi
import com.hjq.http.listener.HttpCallbackProxy
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener

/**
 * 用户关系列表页面（粉丝/关注/互关）
 */
class UserRelationActivity : AppActivity(), OnRefreshLoadMoreListener {

    companion object {
        private const val INTENT_KEY_TYPE = "type"

        /**
         * initData reads the type back with a default of 1. Any value other than 1, 2 or 3
         * highlights no tab but is still sent to the server as the type.
         */
        fun start(context: Context, type: Int) {
            val intent = context.createIntent(UserRelationActivity::class.java)
            intent.putExtra(INTENT_KEY_TYPE, type)
            context.startActivity(intent)
        }
    }

    /**
     * Each view is nullable, so every use goes through ?. and is skipped when the lookup yields
     * null.
     */
    private val refreshLayout: SmartRefreshLayout? by lazyFindViewById(R.id.srl_user_relation_refresh)
    private val recyclerView: RecyclerView? by lazyFindViewById(R.id.rv_user_relation_list)
    private val layoutTabs: View? by lazyFindViewById(R.id.layout_tabs)
    private val btnFollowers: TextView? by lazyFindViewById(R.id.btn_followers)
    private val btnFollowing: TextView? by lazyFindViewById(R.id.btn_following)
    private val btnMutual: TextView? by lazyFindViewById(R.id.btn_mutual)
    private val viewTabIndicator: View? by lazyFindViewById(R.id.view_tab_indicator)

    /**
     * Set once in initView. loadData and updateUserFollowStatus reach it through ?., so results
     * that arrive while it is null are silently dropped.
     */
    private var adapter: UserRelationAdapter? = null
    /**
     * Shared by the click handler, loadData and the stale-response check. It is set from the
     * intent in initData and from switchTab.
     */
    private var currentType = 1 // 1=粉丝, 2=关注, 3=互关
    /**
     * Page of the latest load-more request. onLoadMore increments it before the request and
     * onHttpFail takes it back; for example, a failing page 3 returns it to 2 so the next
     * load-more retries page 3.
     */
    private var currentPage = 1
    /**
     * Also the end-of-data threshold: a page with fewer than 20 rows stops further load-more.
     */
    private val pageSize = 20

    // 广播接收器，用于接收关注状态变化通知
    private var followReceiverRegistered = false
    /**
     * Reacts only to the "FollowUserNotification" action. The user_id and type extras are read
     * just for logging, and the current tab is reloaded from page 1 whatever they hold.
     */
    private val followReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.d("UserRelationActivity", "广播接收器onReceive被调用")
            Log.d("UserRelationActivity", "Intent action: ${intent?.action}")
            Log.d("UserRelationActivity", "期望的action: FollowUserNotification")
            
            if (intent?.action != "FollowUserNotification") {
                Log.w("UserRelationActivity", "Action不匹配，忽略通知")
                return
            }
            
            val userId = intent.getStringExtra("user_id")
            val type = intent.getIntExtra("type", 0)
            Log.d("UserRelationActivity", "========== 收到关注通知 ==========")
            Log.d("UserRelationActivity", "userId: $userId")
            Log.d("UserRelationActivity", "type: $type (1=关注, 2=取消关注)")
            Log.d("UserRelationActivity", "currentType: $currentType (1=粉丝, 2=关注, 3=互关)")
            Log.d("UserRelationActivity", "开始刷新列表数据...")
            // 无论当前在哪个tab，都刷新当前列表
            loadData(isRefresh = true)
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_user_relation

    override fun initView() {
        setOnClickListener(btnFollowers, btnFollowing, btnMutual)

        recyclerView?.layoutManager = LinearLayoutManager(this)
        val adapter = UserRelationAdapter(this)
        adapter.onFollowButtonClick = { user ->
            handleFollowButtonClick(user)
        }
        // Taps on rows with a null user_id are ignored; otherwise the id is passed as a string to
        // the other-profile screen.
        adapter.onItemClick = { user ->
            // 点击列表项，跳转到其它用户信息页面
            user.user_id?.toString()?.let { userId ->
                OtherProfileActivity.start(this, userId)
            }
        }
        this.adapter = adapter
        recyclerView?.adapter = this.adapter

        refreshLayout?.setOnRefreshLoadMoreListener(this)
    }

    /**
     * The tab state is set before the receiver is registered and the first refresh is issued, so
     * the first request already uses the intent's type.
     */
    override fun initData() {
        currentType = intent.getIntExtra(INTENT_KEY_TYPE, 1)
        updateTabSelection(currentType)
        // 确保注册广播接收器
        registerFollowReceiver()
        loadData(isRefresh = true)
    }

    /**
     * Registers again only when no registration has succeeded yet, since the flag stays true from
     * initData until onDestroy. onPause leaves the receiver in place, so broadcasts are still
     * handled while the screen is in the background.
     */
    override fun onResume() {
        super.onResume()
        // 确保广播接收器已注册
        Log.d("UserRelationActivity", "onResume被调用")
        if (!followReceiverRegistered) {
            Log.d("UserRelationActivity", "广播接收器未注册，开始注册...")
            registerFollowReceiver()
        } else {
            Log.d("UserRelationActivity", "广播接收器已注册")
        }
    }

    override fun onPause() {
        super.onPause()
        Log.d("UserRelationActivity", "onPause被调用")
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("UserRelationActivity", "onDestroy被调用，注销广播接收器")
        unregisterFollowReceiver()
    }

    /**
     * 注册关注状态变化广播接收器
     */
    private fun registerFollowReceiver() {
        // The flag stops the same receiver object from being registered twice. It becomes true
        // only after the platform call returns.
        if (followReceiverRegistered) {
            Log.d("UserRelationActivity", "广播接收器已注册，跳过")
            return
        }
        
        Log.d("UserRelationActivity", "开始注册广播接收器...")
        val filter = IntentFilter("FollowUserNotification")
        Log.d("UserRelationActivity", "IntentFilter action: FollowUserNotification")
        try {
            // On API 33 and above the receiver is registered as not exported, so other apps cannot
            // deliver to it. Older versions use the plain overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Android 13+ 指定不导出标志
                ContextCompat.registerReceiver(
                    this,
                    followReceiver,
                    filter,
                    ContextCompat.RECEIVER_NOT_EXPORTED
                )
                Log.d("UserRelationActivity", "使用ContextCompat.registerReceiver注册成功 (API >= 33)")
            } else {
                registerReceiver(followReceiver, filter)
                Log.d("UserRelationActivity", "使用registerReceiver注册成功 (API < 33)")
            }
            followReceiverRegistered = true
            Log.d("UserRelationActivity", "广播接收器注册成功")
        } catch (e: Exception) {
            Log.e("UserRelationActivity", "注册广播接收器失败: ${e.message}", e)
            // A failed registration leaves the flag false, so the next onResume tries again.
            followReceiverRegistered = false
        }
    }

    /**
     * 注销关注状态变化广播接收器
     */
    private fun unregisterFollowReceiver() {
        // Skips unregisterReceiver when nothing is registered, since the platform throws
        // IllegalArgumentException for an unknown receiver.
        if (!followReceiverRegistered) {
            Log.d("UserRelationActivity", "广播接收器未注册，跳过注销")
            return
        }
        
        Log.d("UserRelationActivity", "开始注销广播接收器...")
        try {
            unregisterReceiver(followReceiver)
            followReceiverRegistered = false
            Log.d("UserRelationActivity", "广播接收器注销成功")
        } catch (e: Exception) {
            Log.e("UserRelationActivity", "注销广播接收器失败: ${e.message}", e)
            // The flag is cleared even when unregistering throws, so nothing retries it later.
            followReceiverRegistered = false
        }
    }

    /**
     * Tapping the tab that is already shown does nothing, so repeated taps neither clear nor
     * reload the list.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.btn_followers -> {
                if (currentType != 1) {
                    switchTab(1)
                }
            }
            R.id.btn_following -> {
                if (currentType != 2) {
                    switchTab(2)
                }
            }
            R.id.btn_mutual -> {
                if (currentType != 3) {
                    switchTab(3)
                }
            }
        }
    }

    /**
     * Paging is reset and the adapter cleared before the request, so the old tab's rows never show
     * under the new tab while the load is in flight.
     */
    private fun switchTab(type: Int) {
        currentType = type
        currentPage = 1
        updateTabSelection(type)
        adapter?.clearData()
        loadData(isRefresh = true)
    }

    /**
     * Selection state and text color follow the same comparison. Exactly one button is highlighted
     * for types 1 to 3, and none for any other value.
     */
    private fun updateTabSelection(type: Int) {
        // 更新按钮选中状态
        btnFollowers?.isSelected = type == 1
        btnFollowing?.isSelected = type == 2
        btnMutual?.isSelected = type == 3

        // 更新按钮文字颜色
        btnFollowers?.setTextColor(if (type == 1) resources.getColor(R.color.common_accent_color, null) else resources.getColor(R.color.common_text_color, null))
        btnFollowing?.setTextColor(if (type == 2) resources.getColor(R.color.common_accent_color, null) else resources.getColor(R.color.common_text_color, null))
        btnMutual?.setTextColor(if (type == 3) resources.getColor(R.color.common_accent_color, null) else resources.getColor(R.color.common_text_color, null))

        // 更新指示器位置
        updateTabIndicator(type)
    }

    private fun updateTabIndicator(type: Int) {
        // Posted to the indicator's queue so it runs after layout, when left and width hold
        // measured values.
        viewTabIndicator?.post {
            val targetView = when (type) {
                1 -> btnFollowers
                2 -> btnFollowing
                3 -> btnMutual
                else -> null
            }
            if (targetView != null) {
                // 指示器居中对齐到选中按钮
                val left = targetView.left + (targetView.width - (viewTabIndicator?.width ?: 0)) / 2f
                viewTabIndicator?.animate()
                    ?.translationX(left)
                    ?.setDuration(200)
                    ?.start()
            }
        }
    }

    /**
     * A refresh always requests page 1 and replaces the adapter data. A load-more requests
     * currentPage, which onLoadMore has already incremented, and appends the result.
     */
    private fun loadData(isRefresh: Boolean) {
        // Captures the tab at request time. A response that arrives after a tab switch is
        // discarded, so it cannot overwrite the new tab's list.
        val requestType = currentType
        EasyHttp.get(this)
            .api(GetUserRelationApi().apply {
                this.setType(currentType)
                this.setPage(if (isRefresh) 1 else currentPage)
                this.setPageSize(pageSize)
            }.build())
            .request(object : HttpCallbackProxy<HttpData<List<GetUserRelationApi.Bean>>>(this) {
                override fun onHttpSuccess(result: HttpData<List<GetUserRelationApi.Bean>>) {
                    if (requestType != currentType) return
                    if (result.isRequestSuccess) {
                        // Null entries from the server are dropped, and a null data field counts
                        // as an empty page.
                        val users = result.data?.filterNotNull() ?: emptyList()
                        if (isRefresh) {
                            currentPage = 1
                            adapter?.setData(users.toMutableList())
                        } else {
                            adapter?.addData(users.toMutableList())
                        }
                        // A short page marks the end. 20 rows keeps load-more enabled, while 7 or
                        // 0 rows disables it until a later full page turns it back on.
                        if (users.size < pageSize) {
                            refreshLayout?.setNoMoreData(true)
                        } else {
                            refreshLayout?.setNoMoreData(false)
                        }
                    } else {
                        toast(result.message)
                    }
                }

                // Stops the refresh or load-more spinner that matches the kind of request,
                // whatever the outcome.
                override fun onHttpEnd(api: IRequestApi) {
                    super.onHttpEnd(api)
                    if (isRefresh) {
                        refreshLayout?.finishRefresh()
                    } else {
                        refreshLayout?.finishLoadMore()
                    }
                }

                override fun onHttpFail(throwable: Throwable) {
                    super.onHttpFail(throwable)
                    // Undoes onLoadMore's increment only if the tab is unchanged. After a switch,
                    // currentPage has already been reset to 1 and must not drop to 0.
                    if (!isRefresh && requestType == currentType) {
                        currentPage--
                    }
                    if (isRefresh) {
                        refreshLayout?.finishRefresh()
                    } else {
                        refreshLayout?.finishLoadMore()
                    }
                }
            })
    }

    /**
     * currentPage goes back to 1 only once this refresh succeeds.
     */
    override fun onRefresh(refreshLayout: RefreshLayout) {
        loadData(isRefresh = true)
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        // Incremented before loading so loadData asks for the next page; after the first page,
        // currentPage becomes 2.
        currentPage++
        loadData(isRefresh = false)
    }

    /**
     * 处理关注按钮点击
     */
    private fun handleFollowButtonClick(user: GetUserRelationApi.Bean) {
        // Rows without a user_id are ignored. A null following flag counts as not followed, so the
        // tap sends a follow request.
        val userId = user.user_id?.toString() ?: return
        val isFollowing = user.following == true

        // The same button toggles: following true sends an unfollow, anything else sends a follow.
        // On success both branches broadcast and patch the row; on failure they only show a toast
        // and leave the row unchanged.
        if (isFollowing) {
            // 已关注，取消关注
            EasyHttp.post(this)
                .api(UnfollowUserApi().apply { this.setTargetId(userId) }.build())
                .request(object : HttpCallbackProxy<HttpData<Any>>(this) {
                    override fun onHttpSuccess(result: HttpData<Any>) {
                        if (result.isRequestSuccess) {
                            // 发送广播通知，关注状态已改变
                            sendFollowNotification(userId, 2) // type=2 取消关注
                            // 更新列表中的关注状态
                            updateUserFollowStatus(userId, false)
                        } else {
                            toast(result.message)
                        }
                    }

                    override fun onHttpFail(throwable: Throwable) {
                        toast("取消关注失败")
                    }
                })
        } else {
            // 未关注，关注用户
            EasyHttp.post(this)
                .api(FollowUserApi().apply { this.setTargetId(userId) }.build())
                .request(object : HttpCallbackProxy<HttpData<Any>>(this) {
                    override fun onHttpSuccess(result: HttpData<Any>) {
                        if (result.isRequestSuccess) {
                            // 发送广播通知，关注状态已改变
                            sendFollowNotification(userId, 1) // type=1 关注
                            // 更新列表中的关注状态
                            updateUserFollowStatus(userId, true)
                        } else {
                            toast(result.message)
                        }
                    }

                    override fun onHttpFail(throwable: Throwable) {
                        toast("关注失败")
                    }
                })
        }
    }

    /**
     * 发送关注状态变化广播通知
     */
    private fun sendFollowNotification(userId: String, type: Int) {
        Log.d("UserRelationActivity", "========== 发送关注通知 ==========")
        Log.d("UserRelationActivity", "userId: $userId")
        Log.d("UserRelationActivity", "type: $type (1=关注, 2=取消关注)")
        Log.d("UserRelationActivity", "action: FollowUserNotification")
        
        // Type 1 means follow and 2 means unfollow. The intent names only an action, so the
        // delivered broadcast also reaches this activity's own receiver, which then reloads the
        // whole current tab.
        val intent = Intent("FollowUserNotification").apply {
            putExtra("user_id", userId)
            putExtra("type", type)
        }
        Log.d("UserRelationActivity", "Intent extras: userId=${intent.getStringExtra("user_id")}, type=${intent.getIntExtra("type", -1)}")
        
        try {
            sendBroadcast(intent)
            Log.d("UserRelationActivity", "广播发送成功")
        } catch (e: Exception) {
            Log.e("UserRelationActivity", "发送广播失败: ${e.message}", e)
        }
    }

    /**
     * 更新列表中用户的关注状态
     */
    private fun updateUserFollowStatus(userId: String, isFollowing: Boolean) {
        // Every row whose user_id matches is replaced, not just the first. A null data list makes
        // this a no-op.
        adapter?.let { adapter ->
            adapter.data?.forEachIndexed { index, user ->
                if (user != null && user.user_id?.toString() == userId) {
                    // following takes the new state, and followed is kept only when following is
                    // now true. Unfollowing gives following=false and followed=false; following a
                    // user whose followed is true gives both true.
                    val updatedUser = user.copy(
                        following = isFollowing,
                        followed = isFollowing && user.followed == true
                    )
                    adapter.setItem(index, updatedUser)
                }
            }
        }
    }
}
