/*
 * Shows the detail screen for one activity. It reads the activity id from the launching intent,
 * fetches the detail and member list from the server, and fills the header, tags, status banner,
 * organizer card, tabs and bottom action bar from that one detail object. Whether the current user
 * owns the activity, found by comparing user ids, decides between the organizer bar and the
 * sign-up bar. activity_status decides which tabs appear and whether posts are fetched. All three
 * tabs share one RecyclerView, and currentTab picks its adapter and data. Each reload, on resume
 * or after signing up, reruns the whole UI update.
 */
package com.cybeto.caihonglvxing.ui.activity.act

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.toColorInt
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.aop.SingleClick
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.activity.GetActivityDetailApi
import com.cybeto.caihonglvxing.http.api.activity.GetActivityMembersApi
import com.cybeto.caihonglvxing.http.api.activity.SignupActivityApi
import com.cybeto.caihonglvxing.http.api.dynamic.GetDynamicListApi
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.cybeto.caihonglvxing.http.model.ActivityDetailBean
import com.cybeto.caihonglvxing.http.model.ActivityMemberBean
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.manager.UserCacheManager
import com.cybeto.caihonglvxing.ui.activity.account.LoginActivity
import com.cybeto.caihonglvxing.ui.activity.chat.ChatActivity
import com.cybeto.caihonglvxing.ui.activity.chat.OtherProfileActivity
import com.cybeto.caihonglvxing.ui.activity.post.PostDetailActivity
import com.cybeto.caihonglvxing.ui.adapter.ActivityDetailContentAdapter
import com.cybeto.caihonglvxing.ui.adapter.DynamicAdapter
import com.cybeto.caihonglvxing.ui.dialog.common.ShareDialog
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy
import com.hjq.umeng.sdk.Platform
import com.hjq.umeng.sdk.UmengShare
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb

class ActivityDetailActivity : AppActivity() {

    companion object {
        private const val INTENT_KEY_IN_ACTIVITY_ID = "activityId"

        /**
         * Launches the screen with the id stored as an Int extra under INTENT_KEY_IN_ACTIVITY_ID.
         * initData closes the screen at once if it reads back 0.
         */
        fun start(context: Context, activityId: Int) {
            context.startActivity(Intent(context, ActivityDetailActivity::class.java).apply {
                putExtra(INTENT_KEY_IN_ACTIVITY_ID, activityId)
            })
        }
    }

    /**
     * Last detail the server returned. It stays null until the first successful load, so the
     * share, consult, poster and expense clicks do nothing before then.
     */
    private var activityBean: ActivityDetailBean? = null
    private var activityId = 0
    /**
     * True when the detail's user_id equals the cached user id. It is set on each successful load
     * before updateUI runs, because the tab and bottom-bar updates read it.
     */
    private var isMyActivity = false
    /**
     * Selected tab. updateContentList and the member and post callbacks read it to decide whether
     * the shared list should be repainted.
     */
    private var currentTab = TabType.DETAIL
    
    private val btnBack by lazy { findViewById<android.widget.ImageButton>(R.id.btn_back) }
    private val btnShare by lazy { findViewById<android.widget.ImageButton>(R.id.btn_share) }
    private val ivCover by lazy { findViewById<ImageView>(R.id.iv_cover) }
    // 费用标签
    private val tvExpenseTag by lazy { findViewById<TextView>(R.id.tv_expense_tag) }
    private val tvExpenseDesc by lazy { findViewById<TextView>(R.id.tv_expense_desc) }
    private val tvTitle by lazy { findViewById<TextView>(R.id.tv_title) }
    private val tvParticipantCount by lazy { findViewById<TextView>(R.id.tv_participant_count) }
    private val tvIntro by lazy { findViewById<TextView>(R.id.tv_intro) }
    private val llTags by lazy { findViewById<LinearLayout>(R.id.ll_tags) }
    private val llStatus by lazy { findViewById<LinearLayout>(R.id.ll_status) }
    private val tvStatus by lazy { findViewById<TextView>(R.id.tv_status) }
    private val tvStatusReason by lazy { findViewById<TextView>(R.id.tv_status_reason) }
    private val llPosterInfo by lazy { findViewById<LinearLayout>(R.id.ll_poster_info) }
    private val ivPosterAvatar by lazy { findViewById<ImageView>(R.id.iv_poster_avatar) }
    private val tvPosterName by lazy { findViewById<TextView>(R.id.tv_poster_name) }
    private val ivOrganizerIcon by lazy { findViewById<ImageView>(R.id.iv_organizer_icon) }
    private val tvPosterIntro by lazy { findViewById<TextView>(R.id.tv_poster_intro) }
    private val tvLeftCount by lazy { findViewById<TextView>(R.id.tv_left_count) }
    private val ivConsultBtn by lazy { findViewById<ImageView>(R.id.iv_consult_btn) }
    private val tabDetail by lazy { findViewById<TextView>(R.id.tab_detail) }
    private val tabPost by lazy { findViewById<TextView>(R.id.tab_post) }
    private val tabMember by lazy { findViewById<TextView>(R.id.tab_member) }
    private val rvContent by lazy { findViewById<RecyclerView>(R.id.rv_content) }
    private val scrollView by lazy { findViewById<androidx.core.widget.NestedScrollView>(R.id.scroll_view) }
    private val llBottomUser by lazy { findViewById<LinearLayout>(R.id.ll_bottom_user) }
    private val btnSignup by lazy { findViewById<Button>(R.id.btn_signup) }
    private val llBottomPoster by lazy { findViewById<LinearLayout>(R.id.ll_bottom_poster) }
    private val btnApplyList by lazy { findViewById<Button>(R.id.btn_apply_list) }
    private val tvPendingCount by lazy { findViewById<TextView>(R.id.tv_pending_count) }
    private val btnChangeStatus by lazy { findViewById<Button>(R.id.btn_change_status) }
    private val btnEdit by lazy { findViewById<Button>(R.id.btn_edit) }
    
    private val contentAdapter by lazy { ActivityDetailContentAdapter(this) }
    /**
     * Adapter for the post tab, created on first use. An item click opens the post only when its
     * String id parses as an Int: "42" opens post 42, while a non-numeric id does nothing. An
     * avatar click with an empty user id is ignored.
     */
    private val dynamicAdapter by lazy {
        DynamicAdapter(this).apply {
            setOnItemClickListener { _, _, position ->
                getItem(position)?.let { dynamic ->
                    try {
                        // 类型转换：Bean中的 id 是 String，跳转时转为 Int
                        dynamic.id.toIntOrNull()?.let { postId ->
                            PostDetailActivity.start(this@ActivityDetailActivity, postId)
                        }
                    } catch (e: Exception) {
                        // 跳转失败时忽略
                    }
                }
            }
            // 设置头像点击监听（跳转用户主页）
            setOnAvatarClickListener(object : DynamicAdapter.OnAvatarClickListener {
                override fun onAvatarClick(userId: String) {
                    if (userId.isEmpty()) return
                    OtherProfileActivity.start(this@ActivityDetailActivity, userId)
                }
            })
        }
    }
    
    /**
     * Cached member and post rows, kept between tab switches. Each successful response replaces
     * the whole list rather than appending to it.
     */
    private val memberList = mutableListOf<ActivityMemberBean>()
    private val postList = mutableListOf<GetDynamicListApi.Bean>()
    
    /**
     * DETAIL shows the activity content, POST the activity's posts and MEMBER its participants.
     * All three are drawn into rvContent.
     */
    private enum class TabType { DETAIL, POST, MEMBER }
    
    override fun getLayoutId() = R.layout.activity_activity_detail
    
    override fun initView() {
        // Read here, before initData runs, because initData rejects a value of 0 as invalid.
        activityId = getInt(INTENT_KEY_IN_ACTIVITY_ID)

        // 初始时隐藏分享按钮、底部栏和主内容
        scrollView?.visibility = View.GONE
        btnShare?.visibility = View.GONE
        llBottomUser?.visibility = View.GONE
        llBottomPoster?.visibility = View.GONE

        // One RecyclerView serves every tab. The detail adapter is attached first, and
        // updateContentList swaps adapters later.
        rvContent?.layoutManager = LinearLayoutManager(this)
        rvContent?.adapter = contentAdapter
        
        // Every view listed here is routed to onClick, which dispatches on view id. A view added
        // here without a matching branch there is silently ignored.
        setOnClickListener(
            btnBack,
            btnShare,
            llPosterInfo,
            ivPosterAvatar,
            tvPosterName,
            tabDetail,
            tabPost,
            tabMember,
            btnSignup,
            btnApplyList,
            btnChangeStatus,
            btnEdit,
            ivConsultBtn,
            tvExpenseDesc // 监听费用描述
        )
    }
    
    override fun initData() {
        // A zero id means no usable activity, so the screen closes before any request is made.
        if (activityId == 0) {
            toast("活动ID无效")
            finish()
            return
        }
        
        // The detail and member requests are both started without waiting for each other. Their
        // callbacks can arrive in either order, which is why each one repaints only when its own
        // tab is showing.
        loadActivityDetail()
        loadMembers()
    }

    private fun loadActivityDetail() {
        // Fetches the detail. On success it stores the bean and recomputes ownership before
        // updateUI, then reveals the content and share button. If the response carries no data,
        // nothing is updated and the page stays hidden.
        EasyHttp.get(this)
            .api(GetActivityDetailApi().setActivityId(activityId))
            .request(object : HttpCallbackProxy<HttpData<ActivityDetailBean>>(this) {
                override fun onHttpSuccess(result: HttpData<ActivityDetailBean>) {
                    activityBean = result.getData()
                    activityBean?.let {
                        isMyActivity = (it.user_id == UserCacheManager.userId)
                        printActivityInfo(it) // 打印重要参数
                        updateUI(it)
                        // 数据加载完成，显示主内容和分享按钮
                        scrollView?.visibility = View.VISIBLE
                        btnShare?.visibility = View.VISIBLE
                    }
                }

                override fun onHttpFail(throwable: Throwable) {
                    // On failure the page is still revealed so it does not stay blank. The fields
                    // keep whatever an earlier load filled in, or their layout defaults on a first
                    // failure.
                    super.onHttpFail(throwable)
                    // 数据加载失败也显示页面（至少显示错误信息或空状态）
                    scrollView?.visibility = View.VISIBLE
                    btnShare?.visibility = View.VISIBLE
                }
            })
    }

    // 打印活动详情的关键参数
    private fun printActivityInfo(activity: ActivityDetailBean) {
        // Writes a labelled summary of both status codes, ownership and registration to standard
        // output and changes no state. A null status is mapped to -1 so it prints as the unknown
        // case.
        val activityTitle = activity.title ?: "未知"
        val statusEnum = activity.status ?: -1
        val activityStatusEnum = activity.activity_status ?: -1
        val isOrganizer = isMyActivity
        val hasRegistered = activity.my_registration != null
        
        // 解析报名结果
        val registrationStatus = activity.my_registration?.status
        // A null my_registration means the user has not registered. Otherwise its code is mapped
        // to text, for example 1 gives the approved text and any code outside 0–3 prints as
        // unknown with the number.
        val registrationResult = when (registrationStatus) {
            0 -> "等待组织者审核"
            1 -> "已同意"
            2 -> "已拒绝"
            3 -> "活动被管理员关闭"
            null -> "未报名"
            else -> "未知($registrationStatus)"
        }

        // 解析状态文本
        val statusText = when (statusEnum) {
            0 -> "等待审核"
            1 -> "已通过"
            2 -> "已拒绝"
            3 -> "活动被管理员关闭"
            else -> "未知($statusEnum)"
        }

        val activityStatusText = when (activityStatusEnum) {
            0 -> "未开始"
            1 -> "报名中"
            2 -> "筹备中"
            3 -> "进行中"
            4 -> "已结束"
            5 -> "已取消"
            else -> "未知($activityStatusEnum)"
        }

        println("========== 活动详情重要参数 ==========")
        println("活动标题: $activityTitle")
        println("活动状态一(status): $statusText")
        println("活动状态二(activity_status): $activityStatusText")
        println("我是否是发布者: $isOrganizer")
        println("我是否报名了: $hasRegistered")
        println("已经报名结果: $registrationResult")
        println("=====================================")
    }
    
    private fun loadMembers() {
        // 登录拦截：如果未登录，直接返回，不请求接口
        if (!UserCacheManager.userIsLogin) return

        // Only reached when logged in. A logged-out user keeps an empty memberList, so the member
        // tab shows no rows.
        EasyHttp.get(this)
            .api(GetActivityMembersApi().setActivityId(activityId))
            .request(object : HttpCallbackProxy<HttpData<List<ActivityMemberBean>>>(this) {
                override fun onHttpSuccess(result: HttpData<List<ActivityMemberBean>>) {
                    memberList.clear()
                    result.getData()?.let { memberList.addAll(it) }
                    // When another tab is showing, the members just wait in memberList until
                    // switchTab repaints.
                    if (currentTab == TabType.MEMBER) updateContentList()
                }
            })
    }

    private fun loadPostList() {
        // Requests only page 1 with up to 50 posts for this activity. Further pages are never
        // requested here.
        EasyHttp.get(this)
            .api(GetDynamicListApi().apply {
                setActivityId(activityId.toString())
                setPage(1)
                setPageSize(50)
            })
            .request(object : HttpCallbackProxy<HttpData<List<GetDynamicListApi.Bean>>>(this) {
                override fun onHttpSuccess(result: HttpData<List<GetDynamicListApi.Bean>>) {
                    postList.clear()
                    result.getData()?.let { postList.addAll(it) }
                    if (currentTab == TabType.POST) {
                        updateContentList()
                    }
                }

                override fun onHttpFail(throwable: Throwable) {
                    super.onHttpFail(throwable)
                    // Failure clears the cache so the post tab shows an empty list rather than
                    // rows from an earlier load.
                    postList.clear()
                    if (currentTab == TabType.POST) {
                        updateContentList()
                    }
                }
            })
    }
    
    /**
     * Fills the header, then runs the section updates in order. updateBottomBar must follow
     * updateStatusView and updateTabVisibility only in that each reads the same bean. The final
     * step matters: for activity_status 2, 3 or 4 it fetches posts and jumps to the post tab,
     * overriding the user's tab on every reload.
     */
    private fun updateUI(activity: ActivityDetailBean) {
        // 封面
        activity.cover_url?.let { GlideApp.with(this).load(it).into(ivCover!!) }
        
        // --- 费用显示 ---
        if (activity.has_expense == true && !activity.expense.isNullOrEmpty()) {
            // 格式：费用: 100元/人
            tvExpenseTag?.text = "费用: ${activity.expense}元/人"
        } else {
            // Free is shown when has_expense is not true and also when the amount is empty. For
            // example, has_expense true with expense "" still reads free.
            tvExpenseTag?.text = "费用: 免费"
        }
        
        tvTitle?.text = activity.title
        // For example, participant_count 20 and min_participant_count 5 render as twenty joined
        // and five needed to form the group.
        tvParticipantCount?.text = "参团人数:${activity.participant_count}人 | ${activity.min_participant_count}人成团"
        tvIntro?.text = activity.intro
        
        updateTags(activity)
        updateStatusView(activity)
        updatePosterInfo(activity)
        updateTabVisibility(activity)
        updateBottomBar(activity)
        updateContentList()

        // A null activity_status is treated as 0, so no posts are fetched and the current tab
        // stays.
        val currentStatus = activity.activity_status ?: 0
        if (currentStatus in listOf(2, 3, 4)) {
            loadPostList()
            switchTab(TabType.POST)
        }
    }

    /**
     * Rebuilds the tag row from scratch so repeated loads do not duplicate tags. The
     * departure-city tag comes first, then one tag per server tag that has a name; nameless tags
     * are skipped.
     */
    private fun updateTags(activity: ActivityDetailBean) {
        llTags?.removeAllViews()

        // 1. 出发地标签（去掉"市"）
        val gatheringPlaceCity = activity.gathering_place_city ?: ""
        // Every occurrence of the character 市 is removed, so "上海市" becomes "上海". A value made only
        // of that character leaves an empty name and produces no tag.
        val cityName = gatheringPlaceCity.replace("市", "")
        if (cityName.isNotEmpty()) {
            addTagView("${cityName}出发", isLocation = true)
        }

        // 2. 动态活动标签
        activity.tags?.forEach { tag ->
            tag.name?.let { addTagView(it) }
        }
    }

    /**
     * Builds a padded, centred TextView in code using dimension resources. It appends the view to
     * llTags with an end margin so adjacent tags do not touch.
     */
    private fun addTagView(text: String, isLocation: Boolean = false) {
        val tagView = TextView(this).apply {
            // 如果是定位标签，可以加个前缀符号
            this.text = if (isLocation) " $text" else " $text"

            textSize = 13f // 稍微调小一点

            setTextColor(ContextCompat.getColor(context, R.color.common_text_color))
            setBackgroundResource(R.drawable.bg_tag_light)

            // 调整内边距
            setPadding(
                resources.getDimensionPixelSize(R.dimen.dp_12),
                resources.getDimensionPixelSize(R.dimen.dp_6),
                resources.getDimensionPixelSize(R.dimen.dp_12),
                resources.getDimensionPixelSize(R.dimen.dp_6)
            )
            gravity = Gravity.CENTER
        }

        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.marginEnd = resources.getDimensionPixelSize(R.dimen.dp_8)
        llTags?.addView(tagView, params)
    }
    
    /**
     * Chooses banner text, colour and an optional reason. status is checked first, and
     * activity_status is consulted only when status is 1; nulls count as 0. For example, status 1
     * with activity_status 5 gives the cancelled text with cancellation_reason below. A status
     * outside 0–3 keeps the gray unknown default.
     */
    private fun updateStatusView(activity: ActivityDetailBean) {
        val status = activity.status ?: 0
        val activityStatus = activity.activity_status ?: 0
        var statusText = "未知状态"
        var bgColor = Color.GRAY
        var showReason: String? = null
        when (status) {
            0 -> { statusText = "活动已提交，正在等待管理员审核。"; bgColor = "#F88A36".toColorInt() }
            1 -> {
                if (activityStatus == 0) { statusText = "审核已通过，等待组织者发布活动。"; bgColor = "#F88A36".toColorInt() }
                else {
                    statusText = when(activityStatus) {
                        1 -> { bgColor = ContextCompat.getColor(this, R.color.common_accent_color); "活动正在报名中..." }
                        2 -> { bgColor = ContextCompat.getColor(this, R.color.common_accent_color); "报名已结束，组织者正在筹备活动。" }
                        3 -> { bgColor = ContextCompat.getColor(this, R.color.common_accent_color); "活动正在进行中..." }
                        4 -> { bgColor = "#F88A36".toColorInt(); "活动已结束。" }
                        5 -> { bgColor = "#FC471E".toColorInt(); showReason = activity.cancellation_reason; "该活动已取消。" }
                        else -> "未知状态"
                    }
                }
            }
            2 -> { statusText = "活动审核未通过。"; bgColor = "#FC471E".toColorInt(); showReason = activity.rejection_reason }
            3 -> { statusText = "活动已被管理员关闭。"; bgColor = "#FC471E".toColorInt() }
        }

        tvStatus?.text = statusText

        // 动态修改背景颜色
        val drawable = llStatus?.background as? GradientDrawable
        // Reusing the existing GradientDrawable keeps whatever shape the layout defined and only
        // recolours it. Otherwise a new drawable with dp_10 corners replaces the background.
        if (drawable != null) {
            drawable.setColor(bgColor)
        } else {
            val newDrawable = GradientDrawable().apply {
                cornerRadius = resources.getDimension(R.dimen.dp_10)
                setColor(bgColor)
            }
            llStatus?.background = newDrawable
        }

        // The reason line appears only when non-empty. For status 2 that is rejection_reason; for
        // a cancelled activity it is cancellation_reason.
        if (!showReason.isNullOrEmpty()) { tvStatusReason?.text = showReason; tvStatusReason?.visibility = View.VISIBLE }
        else tvStatusReason?.visibility = View.GONE
    }
    
    /**
     * Fills the organizer card. It also decides the remaining-places label and whether the consult
     * button shows.
     */
    private fun updatePosterInfo(activity: ActivityDetailBean) {
        tvPosterName?.text = activity.username
        activity.avatar?.let { GlideApp.with(this).load(it).placeholder(R.drawable.default_avatar).circleCrop().into(ivPosterAvatar!!) }
        if (!activity.user_intro.isNullOrEmpty()) { tvPosterIntro?.text = activity.user_intro; tvPosterIntro?.visibility = View.VISIBLE }
        else tvPosterIntro?.visibility = View.GONE

        if (activity.activity_status == 1) {
            // Places left are computed only while activity_status is 1. For example,
            // participant_count 10 and approved_count 7 give 3 places; 10 and 10, or more approved
            // than the limit, hide the label.
            val maxP = activity.participant_count ?: 0; val cur = activity.approved_count ?: 0; val left = maxP - cur
            if (left > 0) {
                tvLeftCount?.text = "剩${left}个名额"; tvLeftCount?.visibility = View.VISIBLE
            } else tvLeftCount?.visibility = View.GONE
        } else tvLeftCount?.visibility = View.GONE

        val isOwner = activity.user_id == UserCacheManager.userId
        // The button is hidden only for a logged-in owner. Logged-out users see it, and onClick
        // sends them to login.
        ivConsultBtn?.visibility = if (UserCacheManager.userIsLogin && isOwner) View.GONE else View.VISIBLE
    }
    
    /**
     * The post tab shows only for activity_status 2, 3 or 4. The member tab additionally needs
     * ownership or a registration whose status is 1. The detail tab is never hidden here.
     */
    private fun updateTabVisibility(activity: ActivityDetailBean) {
        val activityStatus = activity.activity_status ?: 0
        if (activityStatus in listOf(2, 3, 4)) {
            tabPost?.visibility = View.VISIBLE
            val reg = activity.my_registration
            val regStatus = reg?.status
            val allowed = reg != null && regStatus == 1
            if (isMyActivity || allowed) tabMember?.visibility = View.VISIBLE else tabMember?.visibility = View.GONE
        } else { tabPost?.visibility = View.GONE; tabMember?.visibility = View.GONE }
    }
    
    /**
     * Owners get the organizer bar when status is 0 or 1. Other users get the sign-up bar only
     * while activity_status is 1 and they have no registration record at all, whatever that
     * record's result.
     */
    private fun updateBottomBar(activity: ActivityDetailBean) {
        val status = activity.status ?: 0
        val activityStatus = activity.activity_status ?: 0
        if (isMyActivity) {
            llBottomUser?.visibility = View.GONE
            // 根据status判断是否显示底部栏：status=0（等待审核）或status=1（已通过）时显示发布者视角
            val showPosterBar = status == 0 || status == 1
            llBottomPoster?.visibility = if (showPosterBar) View.VISIBLE else View.GONE
            // 调整 ScrollView 的 bottomMargin 并强制重新布局
            val bottomMargin = if (showPosterBar) (66 * resources.displayMetrics.density).toInt() else 0
            (scrollView?.layoutParams as? CoordinatorLayout.LayoutParams)?.let { params ->
                params.bottomMargin = bottomMargin
                // Reassigning layoutParams makes the view lay out again with the new margin.
                // Changing the field alone would not trigger that.
                scrollView?.layoutParams = params
            }
            println("底部操作栏-发布者视角: ${if (showPosterBar) "显示" else "隐藏"} (status=$status)")
            if (showPosterBar) {
                val pending = activity.pending_count ?: 0
                if (pending > 0) { tvPendingCount?.text = "$pending"; tvPendingCount?.visibility = View.VISIBLE }
                else tvPendingCount?.visibility = View.GONE
                // Editing is offered only while activity_status is still 0.
                btnEdit?.visibility = if (activityStatus == 0) View.VISIBLE else View.GONE
                
                // 独立显示活动状态
                val statusText = when(activityStatus) {
                    0 -> "活动状态:未开始"
                    1 -> "活动状态:报名中"
                    2 -> "活动状态:筹备中"
                    3 -> "活动状态:进行中"
                    4 -> "活动状态:已结束"
                    5 -> "活动状态:已取消"
                    else -> "活动状态:未知"
                }
                // The button shows the current activity_status as text. Its click opens
                // EditActivityStatusActivity for this id.
                btnChangeStatus?.text = statusText
            }
        } else {
            llBottomPoster?.visibility = View.GONE
            // 检查是否已报名
            val hasRegistered = activity.my_registration != null
            // Any registration record, pending or rejected included, hides the sign-up bar.
            val showUserBar = activityStatus == 1 && !hasRegistered
            llBottomUser?.visibility = if (showUserBar) View.VISIBLE else View.GONE
            // 调整 ScrollView 的 bottomMargin 并强制重新布局
            val bottomMargin = if (showUserBar) (66 * resources.displayMetrics.density).toInt() else 0
            (scrollView?.layoutParams as? CoordinatorLayout.LayoutParams)?.let { params ->
                params.bottomMargin = bottomMargin
                scrollView?.layoutParams = params
            }
            println("底部操作栏-用户视角: ${if (showUserBar) "显示" else "隐藏"} (activity_status=$activityStatus, 已报名=$hasRegistered)")
            if (showUserBar) {
                btnSignup?.isEnabled = true
            }
        }
    }
    
    /**
     * Attaches the adapter for currentTab and feeds it cached data. The detail and member tabs
     * share contentAdapter with different data. The post tab gets a new copy of postList, so later
     * clears of the cache do not alter the adapter's list.
     */
    private fun updateContentList() {
        when (currentTab) {
            TabType.DETAIL -> {
                rvContent?.adapter = contentAdapter
                activityBean?.let { contentAdapter.setActivityDetail(it) }
            }
            TabType.POST -> {
                rvContent?.adapter = dynamicAdapter
                // 绑定真实的动态列表
                dynamicAdapter.setData(postList.toMutableList())
            }
            TabType.MEMBER -> {
                rvContent?.adapter = contentAdapter
                contentAdapter.setMembers(memberList)
            }
        }
    }
    
    /**
     * Marks the selected tab in the accent colour with fake bold and the others in the hint
     * colour, then repaints. Nothing is refetched here, so choosing posts before loadPostList has
     * run shows an empty list.
     */
    private fun switchTab(tab: TabType) {
        currentTab = tab
        val green = ContextCompat.getColor(this, R.color.common_accent_color)
        val grey = ContextCompat.getColor(this, R.color.common_text_hint_color)
        tabDetail?.setTextColor(if (tab == TabType.DETAIL) green else grey)
        tabDetail?.paint?.isFakeBoldText = (tab == TabType.DETAIL)
        tabPost?.setTextColor(if (tab == TabType.POST) green else grey)
        tabPost?.paint?.isFakeBoldText = (tab == TabType.POST)
        tabMember?.setTextColor(if (tab == TabType.MEMBER) green else grey)
        tabMember?.paint?.isFakeBoldText = (tab == TabType.MEMBER)
        updateContentList()
    }
    
    private fun doSignup() {
        // A logged-out user gets a toast and no request is sent.
        if (!UserCacheManager.userIsLogin) { toast("请先登录"); return }
        showLoadingDialog("报名中...")
        EasyHttp.post(this).api(SignupActivityApi().setActivityId(activityId).build())
            .request(object : HttpCallbackProxy<HttpData<Any>>(this) {
                // The loading dialog is hidden on both outcomes. On success, the detail reload
                // redraws the bottom bar and tabs from the server's new registration state.
                override fun onHttpSuccess(result: HttpData<Any>) { hideLoadingDialog(); toast("已提交报名申请"); loadActivityDetail() }
                override fun onHttpFail(throwable: Throwable) { hideLoadingDialog(); super.onHttpFail(throwable) }
            })
    }

    @SingleClick
    override fun onClick(view: View) {
        when (view.id) {
            R.id.btn_back -> finish()
            R.id.btn_share -> shareActivity()
            // Opens the organizer's profile only once the detail is loaded and its user_id is
            // non-null.
            R.id.ll_poster_info, R.id.iv_poster_avatar, R.id.tv_poster_name -> activityBean?.user_id?.let { OtherProfileActivity.start(this, it) }
            R.id.tab_detail -> switchTab(TabType.DETAIL)
            R.id.tab_post -> switchTab(TabType.POST)
            R.id.tab_member -> switchTab(TabType.MEMBER)
            R.id.btn_signup -> doSignup()
            R.id.btn_apply_list -> ActivityRegistrationListActivity.start(this, activityId)
            R.id.btn_change_status -> EditActivityStatusActivity.start(this, activityId)
            R.id.btn_edit -> AddOrEditActSimpleActivity.startForEdit(this, activityId)
            R.id.iv_consult_btn -> {
                if (!UserCacheManager.userIsLogin) {
                    LoginActivity.start(this)
                } else {
                    activityBean?.let {
                        // Opens chat with an empty first argument and the organizer's id and name,
                        // using empty strings when they are null.
                        ChatActivity.start(this, "", it.user_id ?: "", it.username ?: "")
                    }
                }
            }
            R.id.tv_expense_desc -> {
                // 直接用数据拼接费用说明
                activityBean?.let {
                    // Builds a multi-section text and shows it as one toast. Each optional section
                    // appears only when its flag is true and its text is non-null. For example,
                    // has_expense true, expense "100" and a refund policy give the fee line
                    // followed by the refund section.
                    val sb = StringBuilder()

                    // 1. 基础费用
                    if (it.has_expense == true && !it.expense.isNullOrEmpty()) {
                        sb.append("费用: ${it.expense}元/人\n\n")
                    } else {
                        sb.append("费用: 免费\n\n")
                    }

                    // 2. 费用说明
                    it.expense_desc?.let { desc ->
                        sb.append("费用说明:\n$desc\n\n")
                    }

                    // 3. 额外费用 (has_extra_expense == true 时显示)
                    if (it.has_extra_expense == true) {
                        it.extra_expense_desc?.let { extra ->
                            sb.append("额外费用:\n$extra\n\n")
                        }
                    }

                    // 4. 退款政策 (has_refund_policy == true 时显示)
                    if (it.has_refund_policy == true) {
                        it.refund_policy?.let { policy ->
                            sb.append("退款政策:\n$policy")
                        }
                    }

                    val content = sb.toString()
                    if (content.isNotEmpty()) {
                        // trim removes the blank lines left after the last section.
                        toast(content.trim())
                    } else {
                        toast("暂无费用说明")
                    }
                }
            }
        }
    }
    
    /**
     * Does nothing until the detail has loaded. Otherwise it builds a web share from the activity
     * id, title (with fallback text), intro and cover thumbnail when present. It passes the bean
     * for in-app conversation sharing, toasts on success or failure, and stays silent on cancel.
     */
    private fun shareActivity() {
        activityBean?.let { bean ->
            // 构造 URL 逻辑
            val shareUrl = "https://share.example/chlx/h5/activity/${bean.id}"
            val title = bean.title ?: "活动分享"
            val desc = bean.intro ?: ""

            ShareDialog.Builder(this).apply {
                val umWeb = UMWeb(shareUrl)
                umWeb.title = title
                umWeb.description = desc

                bean.cover_url?.let { umWeb.setThumb(UMImage(this@ActivityDetailActivity, it)) }

                // 设置分享内容
                setShareLink(umWeb)
                // 传入当前活动对象，用于会话分享
                setConversationShareActivity(bean)

                setListener(object : UmengShare.OnShareListener {
                    override fun onShareStart(platform: Platform?) {
                        super.onShareStart(platform)
                    }

                    override fun onShareSuccess(platform: Platform) {
                        toast("分享成功")
                    }
                    override fun onShareFail(platform: Platform, throwable: Throwable) {
                        toast("分享失败")
                    }
                    override fun onShareCancel(platform: Platform) {
                        // 取消分享时不提示
                    }
                })
            }.show()
        }
    }

    // 在 onResume 中刷新数据
    override fun onResume() {
        super.onResume()
        // Reloads the detail each time the screen returns to the foreground, including right after
        // initData. The bars, tabs and status therefore reflect the latest server data after
        // visiting the edit, status or registration screens. An id of 0 is skipped because
        // initData is already closing the screen.
        if (activityId != 0) {
            loadActivityDetail()
        }
    }
}
