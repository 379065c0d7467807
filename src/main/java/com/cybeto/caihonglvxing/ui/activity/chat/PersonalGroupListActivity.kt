/*
 * Shows the groups owned by the user whose id arrives in the "user_id" intent extra written by
 * start(). initView reads that id and wires the pull-to-refresh listener and adapter. initData
 * then either closes the page on an empty id or runs the first load. Each load, from initData or a
 * refresh, replaces groupList and the adapter's data together. A click looks up that same list by
 * position and, once login and the user-info check pass, opens the joined group's conversation or
 * the group info page.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.action.StatusAction
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.chat.GetGroupsByOwnerApi
import com.cybeto.caihonglvxing.http.model.GroupBean
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.manager.UserCacheManager
import com.cybeto.caihonglvxing.manager.UserInfoChecker
import com.cybeto.caihonglvxing.ui.activity.account.LoginActivity
import com.cybeto.caihonglvxing.ui.adapter.GroupListAdapter
import com.cybeto.caihonglvxing.widget.StatusLayout
import com.hjq.base.BaseAdapter
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.custom.widget.layout.WrapRecyclerView
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener

/**
 * 个人群组列表页面
 */
class PersonalGroupListActivity : AppActivity(), StatusAction, OnRefreshListener,
    BaseAdapter.OnItemClickListener {

    private val refreshLayout: SmartRefreshLayout? by lazyFindViewById(R.id.srl_personal_group_list)
    private val recyclerView: WrapRecyclerView? by lazyFindViewById(R.id.rv_personal_group_list)
    
    var adapter: GroupListAdapter? = null
    private var userId: String = ""
    /**
     * onItemClick reads this list by position, so it must be replaced in the same step as the
     * adapter data to keep positions aligned.
     */
    var groupList: List<GroupBean> = emptyList()

    override fun getLayoutId(): Int {
        return R.layout.activity_personal_group_list
    }

    override fun initView() {
        // A missing extra becomes an empty string, which initData treats as an error.
        userId = getString("user_id") ?: ""
        
        setTitle("群组列表")
        
        refreshLayout?.setOnRefreshListener(this)
        
        // 初始化 RecyclerView
        adapter = GroupListAdapter(this)
        adapter?.setOnItemClickListener(this)
        recyclerView?.setAdapter(adapter)
    }

    override fun initData() {
        val intentUserId = userId
        // An empty id finishes the page before any request is sent.
        if (intentUserId.isEmpty()) {
            toast("用户ID为空")
            finish()
            return
        }
        loadGroupList()
    }

    private fun loadGroupList() {
        EasyHttp.get(this)
            .api(GetGroupsByOwnerApi().apply {
                this.setUserId(userId)
            })
            .request(object : HttpCallbackProxy<HttpData<List<GroupBean>>>(this) {

                override fun onHttpSuccess(result: HttpData<List<GroupBean>>) {
                    // When the request is not marked successful, groupList and the adapter keep
                    // their previous contents, but the refresh indicator below is still stopped.
                    if (result.isRequestSuccess) {
                        // Null data is treated as an empty list and clears the page.
                        groupList = result.data ?: emptyList()
                        // The adapter receives its own mutable copy, so its edits do not change
                        // groupList.
                        adapter?.setData(groupList.toMutableList())
                    }
                    refreshLayout?.finishRefresh()
                }

                override fun onHttpFail(throwable: Throwable) {
                    super.onHttpFail(throwable)
                    // Stopping the refresh here as well keeps the spinner from hanging after a
                    // network failure.
                    refreshLayout?.finishRefresh()
                    toast("获取群组列表失败")
                }
            })
    }

    override fun onItemClick(recyclerView: RecyclerView, itemView: View, position: Int) {
        // 检查登录状态
        if (!UserCacheManager.getUserIsLogin()) {
            LoginActivity.start(this)
            return
        }
        
        // Positions outside groupList are ignored.
        val group = groupList.getOrNull(position) ?: return
        
        UserInfoChecker.checkUserInfoBeforeAction(this, {
            // A null is_joined counts as not joined and leads to the info page.
            if (group.is_joined == true) {
                // 已加入群聊，在群聊列表中点击进入会话
                GroupDetailActivity.start(this, group.id, group.conversation_id)
            } else {
                // 未加入群聊，进入群信息页加入群聊
                GroupInfoActivity.start(this, group.id)
            }
        })
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        loadGroupList()
    }

    override fun acquireStatusLayout(): StatusLayout? {
        // No status layout is supplied for this page.
        return null
    }

    companion object {
        fun start(context: Context, userId: String) {
            val intent = Intent(context, PersonalGroupListActivity::class.java)
            intent.putExtra("user_id", userId)
            context.startActivity(intent)
        }
    }
}
