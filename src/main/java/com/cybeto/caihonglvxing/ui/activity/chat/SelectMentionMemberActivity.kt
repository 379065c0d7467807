/*
 * Lets a group-chat user pick members to mention and hands the choice back to the calling screen
 * as an activity result. initView reads the intent extras and wires up the adapter, search box and
 * done button. initData then starts an optional group-role request and the member request, which
 * run in parallel. Search text filters the cached allMembers list, and row taps toggle a selection
 * held in selectedIds and selectedMembers. The done button returns the chosen members, while the
 * left title, shown only when canSelectAll is true, returns an "all members" flag instead.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

import android.content.Context
import android.content.Intent

import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.chat.GetGroupDetailApi
import com.cybeto.caihonglvxing.http.api.chat.GetGroupMembersApi
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.cybeto.caihonglvxing.http.model.GroupBean
import com.cybeto.caihonglvxing.http.model.GroupMemberBean
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ui.adapter.chat.SelectMentionMemberAdapter
import com.hjq.bar.TitleBar
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.custom.widget.layout.WrapRecyclerView
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy

/**
 * Select members to mention in group chat.
 */
class SelectMentionMemberActivity : AppActivity() {

    companion object {
        private const val INTENT_KEY_GROUP_ID = "group_id"
        private const val INTENT_KEY_CAN_SELECT_ALL = "can_select_all"
        private const val INTENT_KEY_NEED_CHECK_ROLE = "need_check_role"
        const val EXTRA_IS_ALL = "is_all"
        const val EXTRA_MEMBERS = "members"

        /**
         * Only builds the Intent and does not launch it; the caller starts it for a result and
         * reads EXTRA_IS_ALL and EXTRA_MEMBERS from the returned data.
         */
        fun start(context: Context, groupId: String?, canSelectAll: Boolean, needCheckRole: Boolean): Intent {
            return Intent(context, SelectMentionMemberActivity::class.java).apply {
                putExtra(INTENT_KEY_GROUP_ID, groupId)
                putExtra(INTENT_KEY_CAN_SELECT_ALL, canSelectAll)
                putExtra(INTENT_KEY_NEED_CHECK_ROLE, needCheckRole)
            }
        }
    }

    private var groupId: String? = null
    private var canSelectAll = false
    private var needCheckRole = false

    private val recyclerView: WrapRecyclerView? by lazyFindViewById(com.cybeto.caihonglvxing.R.id.rv_mention_members)
    private val etSearch: android.widget.EditText? by lazyFindViewById(com.cybeto.caihonglvxing.R.id.et_mention_search)
    private val selectedBar: android.view.View? by lazyFindViewById(com.cybeto.caihonglvxing.R.id.ll_mention_selected_bar)
    private val selectedContainer: android.widget.LinearLayout? by lazyFindViewById(com.cybeto.caihonglvxing.R.id.ll_mention_selected_container)
    private val tvDone: android.widget.TextView? by lazyFindViewById(com.cybeto.caihonglvxing.R.id.tv_mention_done)

    private var adapter: SelectMentionMemberAdapter? = null
    private var allMembers: List<GroupMemberBean> = emptyList()
    /**
     * The two selection collections must change together: the ids drive row highlighting in the
     * adapter, and the member objects supply the avatars and the returned result; the linked set
     * keeps selection order.
     */
    private val selectedIds = linkedSetOf<String>()
    private val selectedMembers = mutableListOf<GroupMemberBean>()

    override fun getLayoutId(): Int = com.cybeto.caihonglvxing.R.layout.activity_select_mention_member

    override fun initView() {
        groupId = getString(INTENT_KEY_GROUP_ID)
        canSelectAll = getBoolean(INTENT_KEY_CAN_SELECT_ALL, false)
        needCheckRole = getBoolean(INTENT_KEY_NEED_CHECK_ROLE, false)
        setTitle("选择@的人")
        setRightTitle("关闭")
        // Applied here so the left title matches the launch extra at once; the group-detail
        // response may turn it on later.
        updateAtAllButton()

        adapter = SelectMentionMemberAdapter(this).apply {
            onMemberClickListener = { toggleSelection(it) }
        }
        recyclerView?.adapter = adapter

        tvDone?.setOnClickListener { finishWithMembers() }

        etSearch?.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                filterMembers(s?.toString().orEmpty())
            }
        })

        updateSelectedBar()
    }

    /**
     * Neither request waits for the other, so either response can arrive first.
     */
    override fun initData() {
        fetchGroupRoleIfNeeded()
        fetchMembers()
    }

    override fun onLeftClick(titleBar: TitleBar) {
        // Returns is_all=true with no member list; without select-all permission the left title
        // has no text and a tap just closes the screen.
        if (canSelectAll) {
            val intent = Intent().apply { putExtra(EXTRA_IS_ALL, true) }
            setResult(RESULT_OK, intent)
            finish()
        } else {
            finish()
        }
    }

    override fun onRightClick(titleBar: TitleBar) {
        finish()
    }

    private fun fetchMembers() {
        val gid = groupId
        // Without a group id nothing can be loaded, so the screen closes before any request is
        // made.
        if (gid.isNullOrEmpty()) {
            finish()
            return
        }
        val api = GetGroupMembersApi().apply {
            setGroupId(gid)
            setPage(1)
            // Only the first page of up to 200 members is requested, and no later pages are
            // fetched here.
            setPageSize(200)
        }
        EasyHttp.get(this)
            .api(api)
            .request(object : HttpCallbackProxy<HttpData<List<GroupMemberBean>>>(this@SelectMentionMemberActivity) {
                override fun onHttpSuccess(result: HttpData<List<GroupMemberBean>>) {
                    if (result.isRequestSuccess()) {
                        allMembers = result.getData() ?: emptyList()
                        // Re-applies whatever the user typed while the request was pending, so
                        // results already filtered by that text stay filtered.
                        val keyword = etSearch?.text?.toString().orEmpty()
                        filterMembers(keyword)
                    } else {
                        allMembers = emptyList()
                        // Clears the list but keeps any existing selection.
                        adapter?.setData(null)
                    }
                }

                override fun onHttpFail(throwable: Throwable) {
                    super.onHttpFail(throwable)
                    allMembers = emptyList()
                    adapter?.setData(null)
                }
            })
    }

    private fun fetchGroupRoleIfNeeded() {
        // Queries the role only when select-all is not already granted and a check was requested;
        // for example, with canSelectAll=false and needCheckRole=true, an admin or owner response
        // turns the "@all" button on.
        if (canSelectAll || !needCheckRole) {
            return
        }
        val gid = groupId ?: return
        val api = GetGroupDetailApi().apply {
            setGroupId(gid)
        }
        EasyHttp.get(this)
            .api(api)
            .request(object : HttpCallbackProxy<HttpData<GroupBean>>(this@SelectMentionMemberActivity) {
                override fun onHttpSuccess(result: HttpData<GroupBean>) {
                    if (result.isRequestSuccess()) {
                        val group = result.getData()
                        canSelectAll = group?.isAdminOrOwner() == true
                        needCheckRole = false
                        updateAtAllButton()
                    }
                }

                override fun onHttpFail(throwable: Throwable) {
                    super.onHttpFail(throwable)
                    // On failure canSelectAll keeps its current value, so the "@all" button stays
                    // hidden.
                    needCheckRole = false
                    updateAtAllButton()
                }
            })
    }

    private fun updateAtAllButton() {
        if (canSelectAll) {
            setLeftTitle("@所有人")
        } else {
            setLeftTitle(null)
        }
    }

    private fun filterMembers(keyword: String) {
        // A blank or whitespace-only keyword shows everyone; otherwise the trimmed keyword is
        // matched case-insensitively against displayName or username, with a null username treated
        // as empty, so " li " matches "Alice".
        val filtered = if (keyword.trim().isEmpty()) {
            allMembers
        } else {
            allMembers.filter {
                it.displayName.contains(keyword.trim(), ignoreCase = true) ||
                    it.username.orEmpty().contains(keyword.trim(), ignoreCase = true)
            }
        }
        // Ids are pushed before the data so the new rows bind with the current checked state.
        adapter?.setSelectedIds(selectedIds)
        adapter?.setData(filtered.toMutableList())
    }

    private fun toggleSelection(member: GroupMemberBean) {
        // Members without a user_id cannot be selected.
        val uid = member.user_id ?: return
        if (selectedIds.contains(uid)) {
            selectedIds.remove(uid)
            // Removes by id rather than by object, so a member instance from a later reload still
            // clears the matching entry.
            selectedMembers.removeAll { it.user_id == uid }
        } else {
            selectedIds.add(uid)
            selectedMembers.add(member)
        }
        adapter?.setSelectedIds(selectedIds)
        updateSelectedBar()
    }

    private fun updateSelectedBar() {
        val count = selectedMembers.size
        selectedBar?.visibility = if (count > 0) android.view.View.VISIBLE else android.view.View.GONE
        tvDone?.text = if (count > 0) "完成($count)" else "完成"
        // The bar is rebuilt from scratch on every change, with one 32dp avatar per selected
        // member in selection order.
        selectedContainer?.removeAllViews()
        selectedMembers.forEach { member ->
            val iv = android.widget.ImageView(this).apply {
                layoutParams = android.widget.LinearLayout.LayoutParams(dpToPx(32f), dpToPx(32f)).apply {
                    marginEnd = dpToPx(6f)
                }
                scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
            }
            GlideApp.with(this)
                .load(member.avatar)
                .placeholder(R.drawable.default_avatar_ic)
                .error(R.drawable.default_avatar_ic)
                .into(iv)
            selectedContainer?.addView(iv)
        }
    }

    private fun finishWithMembers() {
        // With nothing selected the screen closes without calling setResult, so the caller
        // receives the default cancelled result.
        if (selectedMembers.isEmpty()) {
            finish()
            return
        }
        val intent = Intent().apply {
            putExtra(EXTRA_IS_ALL, false)
            // The members are placed in a new ArrayList, taken from selectedMembers as it stands
            // at this moment.
            putExtra(EXTRA_MEMBERS, ArrayList(selectedMembers))
        }
        setResult(RESULT_OK, intent)
        finish()
    }

    private fun dpToPx(dp: Float): Int {
        // Adding 0.5 before truncation rounds to the nearest pixel; at density 2.75, 32dp gives
        // 88.5, which becomes 88px, and 6dp gives 17px.
        return (dp * resources.displayMetrics.density + 0.5f).toInt()
    }
}
