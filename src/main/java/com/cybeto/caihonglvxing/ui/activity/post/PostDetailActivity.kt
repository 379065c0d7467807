/*
 * Shows one post in full: the post id from the launching intent drives two GET requests that run
 * side by side, one filling a header view and the bottom action bar from the post detail, the
 * other filling the comment list. The header is one view added to the WrapRecyclerView, and the
 * list under it is switched between the comment adapter and the like/favorite adapter, with
 * isShowingLikeFavorite recording which is attached. Like, favorite, comment and delete actions
 * call the server and then patch the cached postDetailData in place before redrawing, and
 * broadcasts pass new counts or a deletion on to other screens. A comment with images first
 * uploads every file, then sends one comment request carrying all the returned URLs.
 */
package com.cybeto.caihonglvxing.ui.activity.post

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Outline
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.action.TitleBarAction
import com.cybeto.caihonglvxing.aop.SingleClick
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.dynamic.CommentPostApi
import com.cybeto.caihonglvxing.http.api.dynamic.DeleteCommentApi
import com.cybeto.caihonglvxing.http.api.dynamic.DeletePostApi
import com.cybeto.caihonglvxing.http.api.dynamic.FavoritePostApi
import com.cybeto.caihonglvxing.http.api.dynamic.GetLikesAndFavoritesApi
import com.cybeto.caihonglvxing.http.api.dynamic.GetPostCommentsApi
import com.cybeto.caihonglvxing.http.api.dynamic.GetPostDetailApi
import com.cybeto.caihonglvxing.http.api.dynamic.LikePostApi
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.manager.QiniuUploadManager
import com.cybeto.caihonglvxing.manager.UserCacheManager
import com.cybeto.caihonglvxing.manager.UserInfoChecker
import com.cybeto.caihonglvxing.ui.activity.account.LoginActivity
import com.cybeto.caihonglvxing.ui.activity.act.ActivityDetailActivity
import com.cybeto.caihonglvxing.ui.activity.chat.OtherProfileActivity
import com.cybeto.caihonglvxing.ui.activity.common.ReportActivity
import com.cybeto.caihonglvxing.ui.adapter.LikeFavoriteAdapter
import com.cybeto.caihonglvxing.ui.adapter.PostCommentAdapter
import com.cybeto.caihonglvxing.ui.dialog.common.MenuDialog
import com.cybeto.caihonglvxing.ui.dialog.common.MessageDialog
import com.cybeto.caihonglvxing.ui.dialog.common.ShareDialog
import com.cybeto.caihonglvxing.ui.popup.PostCommentPopup
import com.cybeto.caihonglvxing.util.ImageUtil
import com.cybeto.caihonglvxing.util.TimeUtil
import com.hjq.bar.OnTitleBarListener
import com.hjq.bar.TitleBar
import com.hjq.base.BaseDialog
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.custom.widget.layout.WrapRecyclerView
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallback
import com.hjq.umeng.sdk.UmengShare
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.util.SmartGlideImageLoader
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * 动态详情页面
 * 功能：
 * 1. 向服务器查询动态详细信息
 * 2. 显示动态信息（用户信息、图片/视频、内容、点赞/收藏/评论数量）
 * 3. 显示动态的详细评论信息
 * 4. 底部固定功能按钮（点赞、收藏、评论）
 */
class PostDetailActivity : AppActivity(), TitleBarAction, OnTitleBarListener {

    companion object {
        private const val INTENT_KEY_POST_ID = "post_id"
        private const val TAG = "PostDetailActivity"
        private const val HEADER_VIEW_TYPE = 1000  // Header view type
        private const val COMMENT_VIEW_TYPE = 1001  // Comment view type
        private const val LIKE_FAVORITE_VIEW_TYPE = 1002  // LikeFavorite view type
        private const val FOOTER_VIEW_TYPE = 2000  // Footer view type

        /**
         * The id is stored under INTENT_KEY_POST_ID, the same key initData reads back, and the
         * requests on this screen use that value as the post id.
         */
        fun start(context: Context, postId: Int) {
            val intent = Intent(context, PostDetailActivity::class.java)
            intent.putExtra(INTENT_KEY_POST_ID, postId)
            context.startActivity(intent)
        }
    }

    // 帖子ID
    internal var postId: Int = 0

    // 帖子详细信息
    internal var postDetailData: GetPostDetailApi.Bean? = null

    // 评论适配器
    internal var commentAdapter: PostCommentAdapter? = null

    // 评论刷新标志
    internal var commentRefreshFlag = false

    // 标识是否正在显示点赞收藏列表
    internal var isShowingLikeFavorite = false

    // 点赞收藏适配器
    internal var likeFavoriteAdapter: LikeFavoriteAdapter? = null

    // 是否为空评论状态
    private var isEmptyComments = false

    // UI组件
    internal val recyclerView: WrapRecyclerView? by lazyFindViewById(R.id.rv_comment_list)
    /**
     * Assigned once in initView from addHeaderView; bindHeaderView and updateHeaderActionButtons
     * find their child views through it and do nothing while it is null.
     */
    private var headerView: android.view.View? = null
    private val tvDeletedHint: TextView? by lazyFindViewById(R.id.tv_deleted_hint)
    private val llLike: LinearLayout? by lazyFindViewById(R.id.ll_post_detail_like)
    private val ivLike: ImageView? by lazyFindViewById(R.id.iv_post_detail_like)
    private val tvLikeCount: TextView? by lazyFindViewById(R.id.tv_post_detail_like_count)
    private val llFavorite: LinearLayout? by lazyFindViewById(R.id.ll_post_detail_favorite)
    private val ivFavorite: ImageView? by lazyFindViewById(R.id.iv_post_detail_favorite)
    private val tvFavoriteCount: TextView? by lazyFindViewById(R.id.tv_post_detail_favorite_count)
    private val llComment: LinearLayout? by lazyFindViewById(R.id.ll_post_detail_comment)
    private val ivComment: ImageView? by lazyFindViewById(R.id.iv_post_detail_comment)
    private val tvCommentCount: TextView? by lazyFindViewById(R.id.tv_post_detail_comment_count)

    // 评论列表数据（从API获取）
    internal var commentList: List<GetPostCommentsApi.Bean> = emptyList()
    /**
     * Hidden along with the list by showDeletedHint, so none of the bottom actions can be tapped
     * on a post that failed to load.
     */
    private val llBottomBar: LinearLayout? by lazyFindViewById(R.id.ll_bottom_bar)

    override fun getLayoutId(): Int {
        return R.layout.activity_post_detail
    }

    /**
     * Both adapters are built and wired before the list is set up, because later code swaps
     * recyclerView.adapter between them while the same headerView instance stays referenced.
     */
    override fun initView() {
        val bar = acquireTitleBar()
        bar?.setOnTitleBarListener(this)

        // 设置三个点图标到右侧
        setRightIcon(R.drawable.more_ic)

        // 初始化评论适配器
        commentAdapter = PostCommentAdapter(this)
        // A tapped comment becomes the reply target passed to showCommentDialog, and sendComment
        // later derives the reply and father ids from it; a guest is sent to login instead.
        commentAdapter?.setOnCommentClickListener { comment ->
            // 点击评论，弹出回复对话框
            if (!UserCacheManager.userIsLogin) {
                LoginActivity.start(this)
                return@setOnCommentClickListener
            }
            UserInfoChecker.checkUserInfoBeforeAction(this, {
                showCommentDialog(comment)
            })
        }

        commentAdapter?.setOnMoreClickListener { comment ->
            // 点击更多按钮，显示评论操作菜单
            showCommentMoreMenu(comment)
        }

        // 初始化点赞收藏适配器
        likeFavoriteAdapter = LikeFavoriteAdapter(this)
        // user_id is compared as a string because UserCacheManager.userId is compared to its
        // toString; tapping your own entry opens nothing.
        likeFavoriteAdapter?.onItemClick = { bean ->
            if (UserCacheManager.userId != bean.user_id.toString()) {
                OtherProfileActivity.start(this, bean.user_id.toString())
            }
        }

        // 设置RecyclerView
        // 注意：WrapRecyclerView 会自动包装 adapter，所以这里设置的 commentAdapter 会被包装
        recyclerView?.layoutManager = LinearLayoutManager(this)

        // 添加Header View
        headerView = recyclerView?.addHeaderView(R.layout.item_post_detail_header)

        // 设置Adapter
        recyclerView?.adapter = commentAdapter

        // 设置 RecyclerView 的内边距为 0
        recyclerView?.setPadding(0, 0, 0, 0)
        recyclerView?.clipToPadding = false

        // 调试：检查 RecyclerView 的宽度
        recyclerView?.post {
            // Runs after the first layout pass because it was posted, so the measured sizes are
            // real; it only logs width, padding and parent width and changes no state.
            Timber.d("RecyclerView - width: ${recyclerView?.width}px, measuredWidth: ${recyclerView?.measuredWidth}px")
            Timber.d("RecyclerView - padding: ${recyclerView?.paddingLeft}px, ${recyclerView?.paddingTop}px, ${recyclerView?.paddingRight}px, ${recyclerView?.paddingBottom}px")
            Timber.d("RecyclerView - clipToPadding: ${recyclerView?.clipToPadding}")
            Timber.d("RecyclerView - layoutParams width: ${recyclerView?.layoutParams?.width}")

            // 检查父容器
            val parent = recyclerView?.parent as? ViewGroup
            Timber.d("RecyclerView - parent width: ${parent?.width ?: 0}px")
        }

        // 设置底部按钮点击事件
        setOnClickListener(llLike, llFavorite, llComment)
    }

    @SingleClick
    override fun onClick(view: View) {
        // Each branch follows the same gate: a guest is sent to LoginActivity and the method
        // returns, and otherwise the action runs only in the callback UserInfoChecker invokes.
        when (view.id) {
            R.id.ll_post_detail_like -> {
                if (!UserCacheManager.userIsLogin) {
                    LoginActivity.start(this)
                    return
                }

                UserInfoChecker.checkUserInfoBeforeAction(this, {
                    // 点赞操作 - 数据存在时切换点赞状态
                    postDetailData?.let {
                        // The new state is the negation of the cached flag, e.g. is_liked true
                        // gives likePost(false); until the detail request succeeds postDetailData
                        // is null and the tap does nothing.
                        val newLikeStatus = !it.is_liked
                        likePost(newLikeStatus)
                    }
                })
            }
            R.id.ll_post_detail_favorite -> {
                if (!UserCacheManager.userIsLogin) {
                    LoginActivity.start(this)
                    return
                }

                UserInfoChecker.checkUserInfoBeforeAction(this, {
                    // 收藏操作 - 数据存在时切换收藏状态
                    postDetailData?.let {
                        // favoritePost applies this target directly to is_favorite and moves
                        // collection_count by one once the request succeeds.
                        val newFavoriteStatus = !it.is_favorite
                        favoritePost(newFavoriteStatus)
                    }
                })
            }
            R.id.ll_post_detail_comment -> {
                if (!UserCacheManager.userIsLogin) {
                    LoginActivity.start(this)
                    return
                }

                // A null target means a comment on the post itself, so sendComment sends 0 as both
                // reply_to_comment_id and father_comment_id.
                UserInfoChecker.checkUserInfoBeforeAction(this, {
                    // 打开评论对话框
                    showCommentDialog(null)
                })
            }
        }
    }

    /**
     * Detail and comments load in parallel and can return in either order; the header comment
     * count needs both, which is why updateHeaderActionButtons is called from each path and does
     * nothing until postDetailData is set.
     */
    override fun initData() {
        postId = getInt(INTENT_KEY_POST_ID)
        loadPostDetail(postId)
        loadPostComments(postId)
    }

    /**
     * 加载帖子详细信息
     */
    internal fun loadPostDetail(postId: Int) {
        // On success with data the screen is revealed, cached and bound, and like and comment
        // counts are broadcast so other screens match the server; any failure is handled as a
        // missing post.
        EasyHttp.get(this)
            .api(GetPostDetailApi().apply { setPostId(postId) }.build())
            .request(object : HttpCallback<HttpData<GetPostDetailApi.Bean>>(this) {
                override fun onSucceed(data: HttpData<GetPostDetailApi.Bean>?) {
                    // A success carrying null data changes nothing, so the views keep whatever
                    // state they had.
                    data?.getData()?.let { bean ->
                        // 成功获取详情，隐藏已删除提示
                        hideDeletedHint()

                        // Must be set before bindHeaderView, because that method ends by calling
                        // updateHeaderActionButtons, which reads postDetailData.
                        postDetailData = bean
                        // 绑定动态信息到固定的Header View
                        bindHeaderView(bean)
                        // 更新底部按钮状态
                        updateBottomButtons(bean)

                        // 通知动态列表更新该条目
                        sendLikeNotification(
                            postId = bean.id,
                            isLiked = bean.is_liked,
                            likeCount = bean.like_count
                        )
                        sendCommentNotification(
                            postId = bean.id,
                            commentCount = bean.comment_count
                        )
                        updateMoreButtonVisibility(bean)
                    }
                }

                // No cause is checked here: the deleted hint is shown and a deletion broadcast
                // with this post id is sent.
                override fun onFail(e: Exception?) {
                    super.onFail(e)

                    // 显示不存在提示
                    showDeletedHint()

                    // 发送删除通知
                    sendDeleteNotification(postId)
                }
            })
    }

    /**
     * 显示已删除提示
     */
    internal fun showDeletedHint() {
        // Hides the list and bottom bar together so no comment, like or favorite action remains
        // reachable; hideDeletedHint restores all three.
        tvDeletedHint?.visibility = android.view.View.VISIBLE
        recyclerView?.visibility = android.view.View.GONE
        llBottomBar?.visibility = android.view.View.GONE
    }

    /**
     * 隐藏已删除提示
     */
    internal fun hideDeletedHint() {
        tvDeletedHint?.visibility = android.view.View.GONE
        recyclerView?.visibility = android.view.View.VISIBLE
        llBottomBar?.visibility = android.view.View.VISIBLE
    }

    /**
     * 绑定动态信息到Header View
     */
    internal fun bindHeaderView(bean: GetPostDetailApi.Bean) {
        // Each part sets both its shown and hidden state and replaces its click listener, so
        // binding again after a reload leaves no stale content from the previous bind.
        headerView?.let { view ->
            // 1. 设置用户头像
            val userAvatar = view.findViewById<ImageView>(R.id.iv_post_detail_avatar)
            userAvatar?.let {
                // The avatar is center-cropped then given 8dp rounded corners, with the
                // placeholder used both while loading and on error.
                GlideApp.with(this)
                    .load(bean.avatar)
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .transform(
                        MultiTransformation(
                            CenterCrop(),
                            RoundedCorners(dp2px(8))
                        )
                    )
                    .into(it)

                // 头像点击跳转到用户资料页
                it.setOnClickListener {
                    OtherProfileActivity.start(this, bean.user_id.toString())
                }
            }

            // 2. 设置用户昵称
            val userNickname = view.findViewById<TextView>(R.id.tv_post_detail_nickname)
            userNickname?.text = bean.username ?: ""

            // 3. 设置认证标识
            val verifiedIcon = view.findViewById<ImageView>(R.id.iv_post_detail_verified)
            verifiedIcon?.visibility = if (bean.is_verified) {
                android.view.View.VISIBLE
            } else {
                android.view.View.GONE
            }

            // 4. 设置相对时间和IP属地
            val timeView = view.findViewById<TextView>(R.id.tv_post_detail_time)
            // Example: ip_location "中国 玉溪 云南" formats to "云南", giving "<relative time> · 云南"; a
            // null or empty location leaves only the relative time.
            val relativeTime = TimeUtil.getRelativeTime(bean.created_at)
            val formattedIpLocation = formatIpLocation(bean.ip_location)
            timeView?.text = if (formattedIpLocation.isNotEmpty()) {
                "$relativeTime · $formattedIpLocation"
            } else {
                relativeTime
            }

            // 5. 设置内容文本
            val contentText = view.findViewById<TextView>(R.id.tv_post_detail_content)
            contentText?.text = bean.content ?: ""
            contentText?.visibility = if (bean.content.isNullOrEmpty()) {
                android.view.View.GONE
            } else {
                android.view.View.VISIBLE
            }

            // 6. 设置关联活动
            val activityTitleContainer = view.findViewById<LinearLayout>(R.id.ll_post_detail_activity_title)
            val activityTitleText = view.findViewById<TextView>(R.id.tv_post_detail_activity_title)
            // Both the activity id and title must be non-empty; the id is parsed with toIntOrNull,
            // so a non-numeric id makes the tap do nothing.
            if (!bean.activity_id.isNullOrEmpty() && !bean.activity_title.isNullOrEmpty()) {
                activityTitleText?.text = bean.activity_title
                activityTitleContainer?.visibility = android.view.View.VISIBLE

                // 活动标题点击事件
                activityTitleContainer?.setOnClickListener {
                    try {
                        // A null result from toIntOrNull skips navigation silently; the catch only
                        // logs anything thrown by starting the screen.
                        val activityId = bean.activity_id?.toIntOrNull()
                        if (activityId != null) {
                            ActivityDetailActivity.start(this, activityId)
                        }
                    } catch (e: Exception) {
                        Timber.e("跳转活动详情失败%s", e.toString())
                    }
                }
            } else {
                activityTitleContainer?.visibility = android.view.View.GONE
                // Clearing the listener stops a listener from an earlier bind with an activity
                // firing on a hidden container.
                activityTitleContainer?.setOnClickListener(null)
            }

            // 7. 设置位置标识（根据隐私设置）
            val locationText = view.findViewById<TextView>(R.id.tv_post_detail_location)
            // A null location_visibility is read as 1 (city only). Example: visibility 2 with city
            // "A" and empty address yields "A"; both empty yields "" and the view is hidden.
            val displayText = when (bean.location_visibility ?: 1) {
                0 -> ""  // 不显示位置 - 完全不显示
                1 -> {
                    // 显示城市
                    bean.city ?: ""
                }
                else -> {
                    // 显示城市+地址
                    val city = bean.city ?: ""
                    val address = bean.address ?: ""
                    when {
                        city.isNotEmpty() && address.isNotEmpty() -> "$city $address"
                        city.isNotEmpty() -> city
                        address.isNotEmpty() -> address
                        else -> ""
                    }
                }
            }

            // 根据位置是否为空来控制显示
            if (displayText.isNotEmpty()) {
                locationText?.text = displayText
                locationText?.visibility = android.view.View.VISIBLE
            } else {
                // The old text is not cleared when hidden, but it is overwritten whenever a
                // non-empty value comes back.
                locationText?.visibility = android.view.View.GONE
            }

            // 8. 设置图片/视频
            val imageContainer = view.findViewById<FrameLayout>(R.id.fl_post_detail_images)

            // 优先检查视频（视频的image_url_arr也可能有值，但应该显示为视频）
            if (!bean.video_url.isNullOrEmpty()) {
                // 视频类型
                imageContainer?.visibility = android.view.View.VISIBLE
                // Both render methods add new child views, so the container is emptied first;
                // otherwise a second bind would stack images.
                imageContainer?.removeAllViews()
                renderVideoCover(imageContainer, bean.cover_url, bean.image_width, bean.image_height, bean.video_url)
            } else if (!bean.image_url_arr.isNullOrEmpty()) {
                // 图片类型
                imageContainer?.visibility = android.view.View.VISIBLE
                imageContainer?.removeAllViews()
                renderImages(imageContainer, bean.image_url_arr, bean.image_width, bean.image_height)
            } else {
                // 如果既没有图片也没有视频，隐藏容器
                imageContainer?.visibility = android.view.View.GONE
            }

            // 更新三个按钮状态
            updateHeaderActionButtons()
        }
    }

    /**
     * 更新Header中的三个按钮状态
     */
    internal fun updateHeaderActionButtons() {
        // Needs both the header and the post detail; it is called again after comments load, after
        // tab switches and after deletions to restyle and recount.
        headerView?.let { view ->
            postDetailData?.let { bean->
                // 1. 评论按钮（显示评论数，可点击切换到评论列表）
                val commentFilterButton = view.findViewById<TextView>(R.id.tv_post_detail_header_comment)
                // Counts from the loaded list, not bean.comment_count. Example: three top-level
                // comments with 2, 0 and 1 sub comments give "评论 (6)".
                val totalCommentCount = commentList.size + commentList.sumOf { it.sub_comments?.size ?: 0 }
                commentFilterButton?.text = "评论 (${totalCommentCount})"

                // 评论按钮默认为粗体（如果不是显示点赞收藏列表）
                if (!isShowingLikeFavorite) {
                    // Bold marks the active tab; the like/favorite tab is styled the opposite way
                    // further down.
                    commentFilterButton?.setTypeface(null, android.graphics.Typeface.BOLD)
                } else {
                    commentFilterButton?.setTypeface(null, android.graphics.Typeface.NORMAL)
                }

                // 评论按钮点击事件（切换到评论列表）
                commentFilterButton?.setOnClickListener {
                    Timber.d("点击评论按钮，切换到评论列表")
                    // The flag is cleared before the adapter swap and the recursive call, so the
                    // recursive call draws the comment tab as active; listeners set on each call
                    // replace the earlier ones.
                    isShowingLikeFavorite = false

                    // 切换回评论适配器，WrapRecyclerView 会自动包装
                    recyclerView?.adapter = commentAdapter
                    updateHeaderActionButtons()
                }

                // 2. 添加点赞收藏按钮（仅自己发布的动态才显示）
                val userLoginFlag = UserCacheManager.userIsLogin
                val userId = UserCacheManager.userId
                // Guests are never owners; the owner check compares the cached user id with the
                // post's user_id as a string, so only the author sees the like/favorite tab.
                val isMyPost = userLoginFlag && userId == bean.user_id.toString()

                val likeFavoriteFilterButton = view.findViewById<TextView>(R.id.tv_post_detail_header_like_favorite)
                if (isMyPost) {
                    // 显示点赞收藏按钮
                    val totalCount = bean.like_count + bean.collection_count
                    // The label adds the cached like and favorite counts, while the list
                    // deduplicates users. Example: 3 likes and 2 favorites with one user in both
                    // show 5 here and 4 rows in the list.
                    likeFavoriteFilterButton?.text = "赞和收藏 (${totalCount})"
                    likeFavoriteFilterButton?.visibility = android.view.View.VISIBLE

                    // 正在显示点赞收藏列表时加粗
                    if (isShowingLikeFavorite) {
                        likeFavoriteFilterButton?.setTypeface(null, android.graphics.Typeface.BOLD)
                    } else {
                        likeFavoriteFilterButton?.setTypeface(null, android.graphics.Typeface.NORMAL)
                    }

                    likeFavoriteFilterButton?.setOnClickListener {
                        // 切换到点赞收藏列表
                        Timber.d("点击赞和收藏按钮，准备加载数据")
                        // The adapter and flag change only after this request succeeds; on failure
                        // the comment list stays attached.
                        loadLikesAndFavorites(postId)
                    }
                } else {
                    likeFavoriteFilterButton?.visibility = android.view.View.GONE
                }
            }
        }
    }

    /**
     * 获取点赞和收藏用户列表
     */
    private fun loadLikesAndFavorites(postId: Int) {
        // Fetches likers and favoriters for this post, merges them into one list with each user
        // once, attaches likeFavoriteAdapter and marks the like/favorite tab as active.
        Timber.d("========== 开始加载点赞收藏列表 ==========")
        Timber.d("postId: $postId")
        Timber.d("isShowingLikeFavorite: $isShowingLikeFavorite")

        EasyHttp.get(this)
            .api(GetLikesAndFavoritesApi().apply { setPostId(postId) }.build())
            .request(object : HttpCallback<HttpData<GetLikesAndFavoritesApi.Bean>>(this) {
                override fun onSucceed(data: HttpData<GetLikesAndFavoritesApi.Bean>?) {
                    Timber.d("========== 点赞收藏API响应成功 ==========")
                    Timber.d("响应对象: $data")

                    // A success with null data falls into the run block below, which logs and
                    // toasts without touching the list.
                    data?.getData()?.let { result ->
                        Timber.d("数据解析成功:")
                        Timber.d("  like_count: ${result.like_count}")
                        Timber.d("  collection_count: ${result.collection_count}")
                        Timber.d("  user_list 数量: ${result.user_list?.size ?: 0}")

                        // 合并点赞和收藏用户列表
                        val allUsers = mutableListOf<GetLikesAndFavoritesApi.Bean>()

                        // 添加点赞用户，去重（优先级为1）
                        result.like_users?.forEach { user ->
                            if (allUsers.none { it.user_id == user.user_id }) {
                                // Likers are added first, so a user who both liked and favorited
                                // appears once tagged as a like. Example: likes [1, 2] and
                                // favorites [2, 3] give [1 like, 2 like, 3 favorite].
                                allUsers.add(
                                    LikeFavoriteAdapter.LikeFavoriteItem(
                                        user_id = user.user_id,
                                        username = user.username,
                                        avatar = user.avatar,
                                        is_verified = user.is_verified,
                                        action = LikeFavoriteAdapter.LikeFavoriteItem.ACTION_LIKE
                                    )
                                )
                            }
                        }

                        // 添加收藏用户，去重（优先级为2）
                        result.favorite_users?.forEach { user ->
                            if (allUsers.none { it.user_id == user.user_id }) {
                                // The none check scans everything added so far, including likers,
                                // so favorite users already present are skipped.
                                allUsers.add(
                                    LikeFavoriteAdapter.LikeFavoriteItem(
                                        user_id = user.user_id,
                                        username = user.username,
                                        avatar = user.avatar,
                                        is_verified = user.is_verified,
                                        action = LikeFavoriteAdapter.LikeFavoriteItem.ACTION_FAVORITE
                                    )
                                )
                            }
                        }

                        Timber.d("合并后用户列表数量: ${allUsers.size}")

                        // 设置到适配器，WrapRecyclerView 会自动包装
                        likeFavoriteAdapter?.setData(allUsers)
                        // Data is set before the adapter is attached, so the list shows the merged
                        // users as soon as it is switched.
                        recyclerView?.adapter = likeFavoriteAdapter
                        Timber.d("已切换到点赞收藏列表，共 ${allUsers.size} 个用户")

                        // 切换到点赞收藏列表后，更新按钮状态（加粗赞和收藏，取消加粗评论）
                        isShowingLikeFavorite = true
                        // Runs after the flag is set so the recursive redraw bolds the
                        // like/favorite tab and un-bolds the comment tab.
                        updateHeaderActionButtons()
                    } ?: run {
                        // Reached only when the response had no data; the current list and tab
                        // state stay as they were.
                        Timber.e("数据解析失败，data 为 null")
                        toast("数据解析失败")
                    }
                }

                // After the base handler runs, a toast is shown and the comment list remains
                // attached.
                override fun onFail(e: Exception?) {
                    Timber.e("========== 点赞收藏API响应失败 ==========")
                    Timber.e("错误信息: $e")
                    super.onFail(e)
                    toast("获取点赞收藏列表失败")
                }
            })
    }

    /**
     * dp转px
     */
    private fun dp2px(dp: Int): Int {
        // Adding 0.5 rounds to the nearest pixel instead of truncating. Example: density 2.75 and
        // 10dp give 27.5 + 0.5 = 28px.
        return (dp * resources.displayMetrics.density + 0.5f).toInt()
    }

    /**
     * 格式化IP属地，去掉"中国 "前缀，分为两段时只保留第二段
     * 例如："中国 玉溪 云南" -> "云南"
     */
    private fun formatIpLocation(ipLocation: String?): String {
        // Example: "中国 玉溪 云南" loses the prefix to become "玉溪 云南", splits into 2 parts and returns
        // "云南"; "中国 云南" returns "云南"; three parts such as "A B C" come back whole.
        if (ipLocation.isNullOrEmpty()) return ""

        // 去掉"中国 "前缀
        var result = ipLocation
        if (result.contains("中国 ")) {
            // replace removes every occurrence, not only a leading one; splitting on a single
            // space means a doubled space yields an empty part and raises the part count.
            result = result.replace("中国 ", "")
        }

        // 分割成城市和省份
        val parts = result.split(" ")

        // 根据分割结果返回
        return when (parts.size) {
            // 有2个部分（城市 省份），返回省份（第二个）
            2 -> parts[1]
            // 只有1个部分，直接返回（可能是省份）
            1 -> parts[0]
            // 其他情况，返回原始字符串
            else -> result
        }
    }

    /**
     * 渲染图片列表
     *
     * @param container 图片容器
     * @param imageUrls 图片URL列表
     * @param imageWidth 原始图片宽度（可空）
     * @param imageHeight 原始图片高度（可空）
     */
    private fun renderImages(container: FrameLayout?, imageUrls: List<String>?, imageWidth: Int?, imageHeight: Int?) {
        // Children are placed with absolute margins in a FrameLayout, so each branch must set the
        // container height itself; an empty list or null container leaves the height untouched.
        if (container == null || imageUrls.isNullOrEmpty()) return

        val imageCount = imageUrls.size
        val dpToPx = { dp: Int -> dp2px(dp) }
        val spacing = dpToPx(10)  // 图片间距10dp

        // 根据图片数量使用不同布局
        when (imageCount) {
            1 -> {
                // 单张图片：根据原始宽高比自适应
                val defaultWidth = dpToPx(200)
                // Only a landscape original gets the 280dp width; missing sizes fall back to 200dp
                // and a square view.
                val imageWidthDp = if (imageWidth != null && imageHeight != null && imageWidth > imageHeight) {
                    // 横向图片：使用280dp宽度
                    dpToPx(280)
                } else {
                    // 竖向图片或无法确定：使用默认宽度
                    defaultWidth
                }

                // Height keeps the original ratio and imageWidth > 0 guards the division. Example
                // at density 1: 1200x800 gives width 280 and height 280 / 1200 * 800 = 186.
                val imageHeightDp = if (imageWidth != null && imageHeight != null && imageWidth > 0) {
                    // 根据原始比例计算高度
                    ((imageWidthDp.toFloat() / imageWidth) * imageHeight).toInt()
                } else {
                    // 默认：宽高相等
                    imageWidthDp
                }

                // 限制最大高度为320dp
                val maxHeight = dpToPx(320)
                // The cap applies only to portrait originals. Example at density 1: 600x1200 gives
                // width 200 and height 400, capped to 320; a landscape height stays below its 280
                // width anyway.
                val finalHeight = if (imageWidth != null && imageHeight != null && imageWidth < imageHeight && imageHeightDp > maxHeight) {
                    // 竖向图片：如果超过最大高度，使用最大高度
                    maxHeight
                } else {
                    imageHeightDp
                }

                // isSingleLarge is true here, so createImageView loads the full URL rather than a
                // thumbnail.
                val imageItem = createImageView(0, 0, imageWidthDp, finalHeight, imageUrls[0], 0, true, imageCount, imageUrls)
                container.addView(imageItem)
                container.layoutParams?.height = finalHeight
            }

            2 -> {
                // 两张图片：并列显示，宽高相等
                val imageSize = dpToPx(120)
                for (i in 0..1) {
                    // The second image starts one image width plus the gap to the right, i.e. 120
                    // + 10 = 130dp.
                    val imageItem = createImageView(i * (imageSize + spacing), 0, imageSize, imageSize, imageUrls[i], i, false, imageCount, imageUrls)
                    container.addView(imageItem)
                }
                container.layoutParams?.height = imageSize
            }

            4 -> {
                // 四张图片：2x2网格，宽高相等
                val imageSize = dpToPx(100)
                imageUrls.forEachIndexed { index, url ->
                    val row = index / 2
                    val col = index % 2
                    // Row and column come from the index. Example: index 3 is row 1, column 1 at
                    // (110dp, 110dp), and the container is 100 * 2 + 10 = 210dp tall.
                    val imageItem = createImageView(col * (imageSize + spacing), row * (imageSize + spacing), imageSize, imageSize, url, index, false, imageCount, imageUrls)
                    container.addView(imageItem)
                }
                container.layoutParams?.height = imageSize * 2 + spacing
            }

            else -> {
                // 三张、五张或更多：3列网格，宽高相等
                val imageSize = dpToPx(90)

                imageUrls.forEachIndexed { index, url ->
                    val row = index / 3
                    val col = index % 3
                    // This branch takes three images and anything above four, laying them in rows
                    // of three with no upper limit on the count.
                    val imageItem = createImageView(col * (imageSize + spacing), row * (imageSize + spacing), imageSize, imageSize, url, index, false, imageCount, imageUrls)
                    container.addView(imageItem)
                }

                // 设置容器高度
                val rows = (imageCount + 2) / 3
                // The row count is the count divided by three rounded up. Example: 5 images give
                // (5 + 2) / 3 = 2 rows, so 90 * 2 + 10 = 190dp; 9 images give 3 rows and 290dp.
                container.layoutParams?.height = imageSize * rows + spacing * (rows - 1)
            }
        }
    }

    /**
     * 渲染视频封面（自适应大小）
     *
     * @param container 图片容器
     * @param coverUrl 视频封面URL
     * @param imageWidth 封面图偏好宽度（可空）
     * @param imageHeight 封面图偏好高度（可空）
     * @param videoUrl 视频URL（点击播放按钮时跳转）
     */
    private fun renderVideoCover(container: FrameLayout?, coverUrl: String?, imageWidth: Int?, imageHeight: Int?, videoUrl: String?) {
        // Without a cover URL nothing is added to the container, so no play button appears even if
        // videoUrl is set.
        if (container == null || coverUrl.isNullOrEmpty()) return

        val dpToPx = { dp: Int -> dp2px(dp) }

        // 根据封面图偏好宽高计算视频封面尺寸
        val defaultWidth = dpToPx(200)  // 默认宽度
        // Sizing repeats the single-image rules: 280dp wide for a landscape original, 200dp
        // otherwise, height by ratio, and portrait capped at 320dp.
        val imageWidthDp = if (imageWidth != null && imageHeight != null && imageWidth > imageHeight) {
            // 横向图片：使用280dp宽度
            dpToPx(280)
        } else {
            // 竖向图片或无法确定：使用默认宽度
            defaultWidth
        }

        val imageHeightDp = if (imageWidth != null && imageHeight != null && imageWidth > 0) {
            // 根据原始比例计算高度
            ((imageWidthDp.toFloat() / imageWidth) * imageHeight).toInt()
        } else {
            // 默认：宽高相等
            imageWidthDp
        }

        // 限制最大高度为320dp
        val maxHeight = dpToPx(320)
        val finalHeight = if (imageWidth != null && imageHeight != null && imageWidth < imageHeight && imageHeightDp > maxHeight) {
            // 竖向图片：如果超过最大高度，使用最大高度
            maxHeight
        } else {
            imageHeightDp
        }

        // 添加封面图
        val imageView = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            clipToOutline = true
            // The outline clips the view itself to an 8dp rounded rectangle of its current size,
            // in addition to the rounded corners Glide applies to the bitmap.
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setRoundRect(0, 0, view.width, view.height, dp2px(8).toFloat())
                }
            }
            // No margins are set, so the cover sits at the container's top-left corner, which the
            // icon margins below rely on.
            layoutParams = FrameLayout.LayoutParams(
                imageWidthDp,
                finalHeight
            )
        }

        // 加载封面图
        GlideApp.with(this)
            .load(coverUrl)
            .placeholder(R.drawable.placeholder)
            .error(R.drawable.placeholder)
            .transform(
                MultiTransformation(
                    CenterCrop(),
                    RoundedCorners(dp2px(8))
                )
            )
            .into(imageView)

        // The cover is added before the play icon because a FrameLayout draws later children on
        // top.
        container.addView(imageView)

        // 添加播放图标（可点击）
        val playIcon = ImageView(this).apply {
            setImageResource(R.drawable.video_play)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            // Only the icon is clickable, not the cover, and nothing starts when videoUrl is null
            // or empty.
            setOnClickListener {
                // 点击播放按钮跳转到播放页面
                if (!videoUrl.isNullOrEmpty()) {
                    com.cybeto.caihonglvxing.ui.activity.post.VideoPlayerActivity.start(
                        this@PostDetailActivity,
                        videoUrl,
                        false,
                        "视频详情"
                    )
                }
            }
            isClickable = true
            isFocusable = true
        }

        // 计算图标尺寸，居中于封面
        val iconSizeDp = 60
        val iconSize = dpToPx(iconSizeDp)
        val iconParams = FrameLayout.LayoutParams(
            iconSize,
            iconSize
        ).apply {
            // Centers the icon on the cover. Example at density 1: a 280x186 cover gives margins
            // (280 - 60) / 2 = 110 and (186 - 60) / 2 = 63.
            leftMargin = (imageWidthDp - iconSize) / 2
            topMargin = (finalHeight - iconSize) / 2
        }
        playIcon.layoutParams = iconParams

        container.addView(playIcon)

        // 设置容器高度
        container.layoutParams?.height = finalHeight
    }

    /**
     * 创建图片ImageView
     */
    private fun createImageView(
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        imageUrl: String,
        index: Int,
        isSingleLarge: Boolean,
        imageCount: Int,
        allImageUrls: List<String>?  // 保存所有图片链接
    ): ImageView {
        val imageView = ImageView(this).apply {
            // 设置圆角裁剪
            clipToOutline = true
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setRoundRect(0, 0, view.width, view.height, dp2px(8).toFloat())
                }
            }
            scaleType = ImageView.ScaleType.CENTER_CROP
            // x and y from the layout code become left and top margins, which is how the grid
            // positions are applied inside the FrameLayout.
            layoutParams = FrameLayout.LayoutParams(width, height).apply {
                leftMargin = x
                topMargin = y
            }

            // 应用缩略图处理（单张大图除外）
            val finalUrl = if (isSingleLarge) {
                // Only the single large image loads the full URL; in the two-image layout index 0
                // asks for a 360-wide thumbnail, while index 1 and all grid cells use the default
                // thumbnail.
                imageUrl  // 单张大图不处理
            } else {
                // 两张图片布局的第一张使用宽度360的缩略图，其他使用默认缩略图
                if (imageCount == 2 && index == 0) {
                    ImageUtil.thumbnailImageUrlWithWidth(imageUrl, 360)
                } else {
                    ImageUtil.thumbnailImageUrl(imageUrl)
                }
            }

            // 加载图片
            GlideApp.with(this@PostDetailActivity)
                .load(finalUrl)
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.placeholder)
                .transform(
                    MultiTransformation(
                        CenterCrop(),
                        RoundedCorners(dp2px(8))
                    )
                )
                .into(this)

            // 点击预览图片
            if (allImageUrls != null && allImageUrls.isNotEmpty()) {
                // The viewer receives the full URL list plus this index, so it opens on the tapped
                // image and can move to the others.
                setOnClickListener {
                    showImagePreview(this, allImageUrls, index)
                }
            }
        }

        return imageView
    }

    /**
     * 显示图片预览
     *
     * @param srcView 触发预览的ImageView
     * @param imageUrls 所有图片链接列表
     * @param position 当前点击的图片位置
     */
    @Suppress("UNCHECKED_CAST")
    private fun showImagePreview(srcView: ImageView, imageUrls: List<String>, position: Int) {
        // toMutableList makes a new list, which is cast to MutableList<Any> as the element type
        // passed to asImageViewer; the (_, _) callback is empty and SmartGlideImageLoader loads
        // the images.
        XPopup.Builder(this)
            .asImageViewer(
                srcView,
                position,
                imageUrls.toMutableList() as MutableList<Any>,
                { _, _ -> },
                SmartGlideImageLoader()
            )
            .show()
    }

    /**
     * 更新底部按钮状态
     */
    internal fun updateBottomButtons(bean: GetPostDetailApi.Bean) {
        // Called after every local change to likes, favorites or comment count; it redraws all
        // three buttons from the bean alone.
        val iconTint = getIconTintColor()

        // 更新点赞按钮
        tvLikeCount?.text = if (bean.like_count > 0) bean.like_count.toString() else "点赞"

        // 根据点赞状态设置图标（点赞后使用红色图标）
        if (bean.is_liked) {
            // 已点赞：使用红色图标
            ivLike?.setImageResource(R.drawable.like_red)
            // An ImageView color filter outlasts setImageResource, so it is cleared here;
            // otherwise the tint set while unliked would recolor the red icon.
            ivLike?.clearColorFilter()
        } else {
            // 未点赞：使用原始图标 + 系统图标颜色
            ivLike?.setImageResource(R.drawable.like)
            ivLike?.setColorFilter(iconTint)
        }

        // 更新收藏按钮
        tvFavoriteCount?.text = if (bean.collection_count > 0) bean.collection_count.toString() else "收藏"

        // 根据收藏状态设置图标
        if (bean.is_favorite) {
            // 已收藏：使用收藏h图标
            ivFavorite?.setImageResource(R.drawable.collection_h)
            ivFavorite?.clearColorFilter()
        } else {
            // 未收藏：使用普通图标 + 系统图标颜色
            ivFavorite?.setImageResource(R.drawable.collection)
            ivFavorite?.setColorFilter(iconTint)
        }

        // 更新评论按钮（不变色）
        tvCommentCount?.text = bean.comment_count.toString()

        // 评论按钮图标始终使用comment + 系统图标颜色
        ivComment?.setImageResource(R.drawable.comment)
        // The comment count is shown as a number even when it is 0, unlike likes and favorites,
        // which show a word at 0.
        ivComment?.setColorFilter(iconTint)
    }

    /**
     * 获取当前主题的图标颜色
     */
    private fun getIconTintColor(): Int {
        // Reads the color resource through ContextCompat, so the value follows the current theme's
        // resources.
        return ContextCompat.getColor(this, R.color.icon_tint_primary)
    }

    /**
     * 加载帖子评论列表
     */
    internal fun loadPostComments(postId: Int) {
        // Also used to reload after a comment is added or deleted; each success replaces
        // commentList and the adapter data wholesale.
        EasyHttp.get(this)
            .api(GetPostCommentsApi().apply { setPostId(postId) }.build())
            .request(object : HttpCallback<HttpData<GetPostCommentsApi.List>>(this) {
                override fun onSucceed(data: HttpData<GetPostCommentsApi.List>?) {
                    // A missing list leaves the previous comments, counts and empty state as they
                    // were.
                    data?.getData()?.list?.let { list ->
                        commentList = list
                        commentAdapter?.setData(list)

                        // 更新顶部评论按钮的数量
                        updateHeaderActionButtons()

                        // 处理空评论状态
                        updateEmptyCommentView(list.isEmpty())
                    }
                }

                override fun onFail(e: Exception?) {
                    super.onFail(e)
                }
            })
    }

    /**
     * 更新空评论状态
     */
    internal fun updateEmptyCommentView(isEmpty: Boolean) {
        // The adapter is refreshed only while comments are shown; the like/favorite list is not
        // redrawn for this.
        isEmptyComments = isEmpty
        // 重新绑定数据以更新样式（仅当显示评论列表时）
        if (!isShowingLikeFavorite) {
            commentAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * 点赞/取消点赞
     *
     * @param isLike true=点赞，false=取消点赞
     */
    private fun likePost(isLike: Boolean) {
        // The request carries only the post id; the response's is_liked and like_count win, and
        // isLike is the fallback. Example: a response with no data sets is_liked to the requested
        // value and leaves like_count unchanged.
        EasyHttp.post(this)
            .api(LikePostApi().setPostId(postId).build())
            .request(object : HttpCallback<HttpData<LikePostApi.Bean>>(this) {
                override fun onSucceed(data: HttpData<LikePostApi.Bean>?) {

                    // 更新本地数据
                    postDetailData?.let { bean ->
                        // 使用后端返回的 is_liked 状态和 like_count
                        val isLiked = data?.data?.is_liked ?: isLike
                        // The broadcast below sends these same values, so other screens see what
                        // this screen shows.
                        val likeCount = data?.data?.like_count ?: bean.like_count

                        bean.is_liked = isLiked
                        bean.like_count = likeCount

                        updateBottomButtons(bean)

                        // 发送广播更新动态列表
                        sendLikeNotification(postId, isLiked, likeCount)
                    }
                }

                override fun onFail(e: Exception?) {
                    super.onFail(e)
                }
            })
    }

    /**
     * 收藏/取消收藏
     *
     * @param isFavorite true=收藏，false=取消收藏
     */
    private fun favoritePost(isFavorite: Boolean) {
        // Unlike likePost, the response body is not read: the requested state is applied locally
        // and no broadcast is sent.
        EasyHttp.post(this)
            .api(FavoritePostApi().setPostId(postId).build())
            .request(object : HttpCallback<HttpData<FavoritePostApi.Bean>>(this) {
                override fun onSucceed(data: HttpData<FavoritePostApi.Bean>?) {

                    // 更新本地数据
                    postDetailData?.let { bean ->
                        bean.is_favorite = isFavorite
                        // Example: collection_count 4 becomes 5 after favoriting and 3 after
                        // unfavoriting.
                        bean.collection_count += if (isFavorite) 1 else -1
                        updateBottomButtons(bean)
                    }
                }

                override fun onFail(e: Exception?) {
                    super.onFail(e)
                }
            })
    }

    /**
     * 显示评论对话框
     */
    private fun showCommentDialog(comment: GetPostCommentsApi.Bean?) {
        // The reply target is captured by the popup callback, so sending from the popup keeps the
        // comment it was opened for.
        val hint = if (comment != null) {
            "回复 ${comment.username}:"
        } else {
            "说点什么..."
        }

        // 使用带图片上传功能的评论输入对话框
        val commentPopup = PostCommentPopup(this, hint) { content, imagePaths ->
            handleSendComment(content, comment, imagePaths)
        }

        // isDestroyOnDismiss builds a fresh popup for each open, so text and picked images from a
        // dismissed popup do not carry over.
        XPopup.Builder(this)
            .autoFocusEditText(true)
            .autoOpenSoftInput(true)
            .moveUpToKeyboard(true)
            .dismissOnTouchOutside(true)
            .isDestroyOnDismiss(true)
            .asCustom(commentPopup)
            .show()
    }

    /**
     * 发送评论
     * 参数说明：
     * - content: 评论内容
     * - reply_to_comment_id: 被回复评论ID（0=发表评论，非0=回复评论）
     * - father_comment_id: 父评论ID（0=顶级评论，非0=子评论）
     * - reply_to_nickname: 被回复人的昵称（可选）
     * - type: 动态类型（从帖子详情中获取）
     */
    private fun sendComment(content: String, replyComment: GetPostCommentsApi.Bean?, imageUrls: List<String> = emptyList()) {
        // 需要获取帖子的类型信息
        val bean = postDetailData ?: return

        // 计算参数：
        // 说明：点击顶级评论回复 reply_to_comment_id 和 father_comment_id 都是顶级评论ID
        //      点击对某个子评论回复，reply_to_comment_id 是子评论ID
        val replyToCommentId = replyComment?.id ?: 0
        // Returns early if the detail has not loaded, since bean.type is needed. Example: replying
        // to top-level comment 10 sends reply 10 and father 10; replying to sub comment 15 under
        // 10 sends reply 15 and father 10; the post itself sends 0 and 0. An empty image list is
        // sent as null.
        val fatherCommentId = if (replyComment == null) {
            0  // 回复帖子本身
        } else {
            // 如果回复的是子评论，father_comment_id是其父评论ID（即顶级评论ID）
            // 如果回复的是顶级评论，father_comment_id是其自身ID（即顶级评论ID）
            if (replyComment.father_comment_id != 0) replyComment.father_comment_id
            else replyComment.id
        }

        // 获取被回复人的昵称
        val replyToNickname = replyComment?.username ?: ""

        // 打印参数调试信息
        Timber.d("=== 评论参数 ===")
        Timber.d("post_id: $postId")
        Timber.d("content: $content")
        Timber.d("reply_to_comment_id: $replyToCommentId")
        Timber.d("father_comment_id: $fatherCommentId")
        Timber.d("reply_to_nickname: $replyToNickname")
        Timber.d("type: ${bean.type}")
        Timber.d("image_url_arr: $imageUrls")
        Timber.d("================")

        // 调用评论接口
        EasyHttp.post(this)
            .api(CommentPostApi()
                .setPostId(postId)
                .setContent(content)
                .setReplyToCommentId(replyToCommentId)
                .setFatherCommentId(fatherCommentId)
                .setReplyToNickname(replyToNickname)
                .setType(bean.type)
                .setImageUrlArr(if (imageUrls.isEmpty()) null else imageUrls)
                .build())
            .request(object : HttpCallback<HttpData<CommentPostApi.Bean>>(this) {
                // The comment list is reloaded from the server, but the local comment_count is
                // only incremented by one rather than read back.
                override fun onSucceed(data: HttpData<CommentPostApi.Bean>?) {
                    // 刷新评论列表
                    loadPostComments(postId)

                    // 更新评论数
                    postDetailData?.let {
                        // The new count is redrawn on the bottom bar and broadcast so other
                        // screens can update their comment count.
                        it.comment_count += 1
                        updateBottomButtons(it)

                        // 发送广播，通知动态列表页面更新评论数
                        sendCommentNotification(postId, it.comment_count)
                    }

                    // 设置评论刷新标志
                    commentRefreshFlag = true
                }

                override fun onFail(e: Exception?) {
                    super.onFail(e)
                }
            })
    }

    /**
     * 处理发送评论（包括图片上传和发送）
     *
     * @param content 评论内容
     * @param replyComment 被回复的评论（null=回复帖子本身）
     * @param imagePaths 图片路径列表
     */
    private fun handleSendComment(content: String, replyComment: GetPostCommentsApi.Bean?, imagePaths: List<String>) {
        // Text is trimmed before both the check and sending. Example: "  " with no images shows a
        // toast; "  " with one image sends an empty text with that image.
        val trimmedContent = content.trim()

        // 检查内容：图片为空且文字为空时不能发送
        if (trimmedContent.isEmpty() && imagePaths.isEmpty()) {
            toast("请输入评论内容或选择图片")
            return
        }

        // 如果没有图片，直接发送纯文字评论
        if (imagePaths.isEmpty()) {
            // Text-only comments skip the loading dialog and the upload step entirely.
            sendComment(trimmedContent, replyComment, emptyList())
            return
        }

        // 有图片需要上传
        uploadCommentImages(trimmedContent, replyComment, imagePaths)
    }

    /**
     * 上传评论图片并发送
     *
     * @param content 评论内容
     * @param replyComment 被回复的评论（null=回复帖子本身）
     * @param imagePaths 图片路径列表
     */
    private fun uploadCommentImages(content: String, replyComment: GetPostCommentsApi.Bean?, imagePaths: List<String>) {
        // 显示加载对话框
        showLoadingDialog("上传中...")
        // The loading dialog is shown first, then the coroutine returns to the main thread before
        // starting uploads; lifecycleScope cancels it if the activity is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            // 回到主线程逐个上传图片
            withContext(Dispatchers.Main) {
                uploadCommentImageFiles(content, replyComment, imagePaths)
            }
        }
    }

    /**
     * 上传评论图片文件列表并发送评论
     *
     * @param content 评论内容
     * @param replyComment 被回复的评论
     * @param imagePaths 图片本地路径列表
     */
    internal fun uploadCommentImageFiles(content: String, replyComment: GetPostCommentsApi.Bean?, imagePaths: List<String>) {
        // All uploads start at once; uploadedCount counts successes and failures alike, and
        // whichever callback brings it to the list size finishes the flow. The list is never empty
        // here because handleSendComment sends text-only comments directly.
        var uploadedCount = 0
        // Slots start as "" and are filled by index, so URL order follows the picked order
        // whatever order uploads finish in, and a blank URL is caught by the check below.
        val uploadedUrls = MutableList(imagePaths.size) { "" }
        var hasError = false

        // Each path is wrapped in a File and uploaded under the "post" argument, with the index
        // captured for its slot.
        imagePaths.forEachIndexed { index, filePath ->
            QiniuUploadManager.uploadImage(
                this@PostDetailActivity,
                File(filePath),
                "post",
                successListener = { url ->
                    uploadedUrls[index] = url
                    uploadedCount++

                    // 检查是否全部完成
                    if (uploadedCount == imagePaths.size) {
                        hideLoadingDialog()

                        // The comment is sent only when no upload failed and every slot holds a
                        // non-blank URL. Example: with 3 images and one failure, if a success
                        // finishes last the generic toast is shown here.
                        if (!hasError) {
                            // 检查是否所有图片都上传成功
                            if (uploadedUrls.all { it.isNotBlank() }) {
                                // 所有图片上传成功，发送评论
                                sendComment(content, replyComment, uploadedUrls)
                            } else {
                                toast("图片上传失败")
                            }
                        } else {
                            toast("图片上传失败")
                        }
                    }
                },
                failureListener = { e ->
                    hasError = true
                    uploadedCount++

                    // 如果是最后一个图片且出错，结束加载对话框
                    if (uploadedCount == imagePaths.size) {
                        // Reached when a failure is the last callback; its message is shown and no
                        // comment is sent.
                        hideLoadingDialog()
                        toast("图片失败：${e.message ?: "未知错误"}")
                    }
                }
            )
        }
    }

    /**
     * 发送帖子点赞变化通知（使用 postId）
     */
    internal fun sendLikeNotification(postId: Int, isLiked: Boolean, likeCount: Int) {
        // An implicit broadcast keyed by action string; receivers must read "post_id", "is_liked"
        // and "like_count" with these exact names.
        val intent = Intent("PostLikeNotification").apply {
            putExtra("post_id", postId)
            putExtra("is_liked", isLiked)
            putExtra("like_count", likeCount)
        }
        sendBroadcast(intent)
    }

    /**
     * 发送帖子评论数变化通知（使用 postId）
     */
    internal fun sendCommentNotification(postId: Int, commentCount: Int) {
        // Sent after loading, adding and deleting comments, with the count this screen currently
        // holds.
        val intent = Intent("PostCommentNotification").apply {
            putExtra("post_id", postId)
            putExtra("comment_count", commentCount)
        }
        sendBroadcast(intent)
    }

    /**
     * 更新右上角更多按钮的可见性
     */
    internal fun updateMoreButtonVisibility(bean: GetPostDetailApi.Bean) {
        setRightIcon(R.drawable.more_ic)
    }

    /**
     * The right title bar icon set in initView and updateMoreButtonVisibility opens the post menu.
     */
    override fun onRightClick(titleBar: TitleBar) {
        showMoreMenu()
    }

    /**
     * 显示更多菜单
     */
    private fun showMoreMenu() {

        val list = ArrayList<String>()
        list.add("分享")
        list.add("复制文字内容")

        // 根据是否是本人帖子显示不同选项
        val userLoginFlag = UserCacheManager.userIsLogin
        val userId = UserCacheManager.userId
        // While the detail is not loaded this is false, so the menu offers report rather than
        // delete.
        val isMyPost = postDetailData?.let { userLoginFlag && userId == it.user_id.toString() } ?: false
        if (isMyPost) {
            list.add("删除")
        } else {
            list.add("举报")
        }

        val menuDialog = MenuDialog.Builder(this)
            .setList(list)
            .setListener(object : MenuDialog.OnListener<String> {
                override fun onCancel(dialog: BaseDialog?) {
                    super.onCancel(dialog)
                }
                override fun onSelected(dialog: BaseDialog, position: Int, data: String) {
                    // Options are dispatched by their label text, so these strings must match the
                    // ones added to the list above.
                    when (data) {
                        "分享" -> sharePost()
                        "复制文字内容" -> copyPostContent()
                        "删除" -> deletePost()
                        "举报" -> {
                            // Reporting the post needs login and the user info check; sharing,
                            // copying and deleting are not gated here.
                            if (!UserCacheManager.userIsLogin) {
                                LoginActivity.start(this@PostDetailActivity)
                                return
                            }
                            UserInfoChecker.checkUserInfoBeforeAction(this@PostDetailActivity, {
                                reportPost()
                            })
                        }
                    }
                }
            })
        menuDialog.show()
    }

    /**
     * 分享动态
     */
    private fun sharePost() {
        // Needs the loaded detail for the id, title, description and thumbnail; before that the
        // menu item does nothing.
        val bean = postDetailData ?: return

        // 从动态详情构建分享链接
        val shareUrl = "https://app.example/chlx/h5/post/${bean.id}"

        // 设置分享标题
        val title = "${bean.username ?: "用户"}的精彩动态"

        // 设置分享描述
        val description = if (!bean.content.isNullOrEmpty()) {
            bean.content
        } else {
            "来自彩虹侣行的分享"
        }

        // 从动态详情获取缩略图
        val thumbUrl = if (!bean.image_url_arr.isNullOrEmpty()) {
            // 使用第一张图片的缩略图
            ImageUtil.thumbnailImageUrl(bean.image_url_arr!![0])
                ?: "https://app.example/attach_files/miniprogram_resource/logo.png"
        } else if (!bean.cover_url.isNullOrEmpty()) {
            // Thumbnail order: first image's thumbnail, falling back to the default image if the
            // helper gives null; otherwise the video cover; otherwise the default image.
            bean.cover_url
        } else {
            "https://app.example/attach_files/miniprogram_resource/logo.png"  // 默认图标
        }

        // The dialog gets both the web media for external sharing and the bean itself for in-app
        // sharing.
        val shareDialog = ShareDialog.Builder(this)
        val webMedia = UMWeb(shareUrl)
        webMedia.setTitle(title)
        webMedia.setDescription(description)
        webMedia.setThumb(UMImage(this, thumbUrl))

        shareDialog
            .setShareLink(webMedia)
            .setConversationSharePost(bean)
            .setListener(PostDetailShareListener())
            .show()
    }

    /**
     * 复制帖子文字内容
     */
    private fun copyPostContent() {
        // Does nothing before the detail loads; empty or null content only shows a toast.
        postDetailData?.let { bean->
            val content = bean.content ?: ""
            if (content.isNotEmpty()) {
                val clipboard = getSystemService(ClipboardManager::class.java)
                val clip = ClipData.newPlainText("动态内容", content)
                clipboard?.setPrimaryClip(clip)
                toast("已复制")
            } else {
                toast("内容为空")
            }
        }
    }

    /**
     * 删除动态
     */
    private fun deletePost() {
        // The request is made only after the confirm button; on failure the screen stays open with
        // the post.
        MessageDialog.Builder(this)
            .setMessage("确定要删除这条动态吗？")
            .setConfirm("删除")
            .setCancel("取消")
            .setListener(object : MessageDialog.OnListener {
                override fun onConfirm(dialog: BaseDialog?) {
                    // 调用帖子删除接口
                    EasyHttp.post(this@PostDetailActivity)
                        .api(DeletePostApi()
                            .setId(postId)
                            .build())
                        .request(object : HttpCallback<HttpData<Any>>(this@PostDetailActivity) {
                            // The deletion broadcast goes out before finish so other screens can
                            // drop the post.
                            override fun onSucceed(data: HttpData<Any>?) {

                                // 发送删除通知，通知列表页面移除该动态
                                sendDeleteNotification(postId)

                                // 关闭详情页
                                finish()
                            }

                            override fun onFail(e: Exception?) {
                                super.onFail(e)
                            }
                        })
                }

                override fun onCancel(dialog: BaseDialog?) {
                    super.onCancel(dialog)
                }
            })
            .show()
    }

    /**
     * 举报动态
     */
    private fun reportPost() {
        // Needs the loaded detail because ReportActivity receives the whole bean.
        val bean = postDetailData
        if (bean != null) {
            // 打开举报界面
            ReportActivity.start(this, bean)
        } else {
            toast("动态信息不存在")
        }
    }

    /**
     * 发送帖子删除通知
     */
    internal fun sendDeleteNotification(postId: Int) {
        // Also sent when the detail request fails, so a post that fails to load is reported to
        // other screens as deleted.
        val intent = Intent("PostDeleteNotification").apply {
            putExtra("post_id", postId)
        }
        sendBroadcast(intent)
    }

    /**
     * 显示评论更多操作菜单
     */
    private fun showCommentMoreMenu(comment: GetPostCommentsApi.Bean) {
        val list = ArrayList<String>()
        list.add("复制")

        // 根据是否是自己的评论显示不同选项
        val userLoginFlag = UserCacheManager.userIsLogin
        val userId = UserCacheManager.userId
        // Guests and other users get report; only the author of the comment gets delete.
        val isMyComment = userLoginFlag && userId == comment.user_id.toString()

        if (isMyComment) {
            list.add("删除")
        } else {
            list.add("举报")
        }

        MenuDialog.Builder(this)
            .setList(list)
            .setListener(object : MenuDialog.OnListener<String> {
                override fun onCancel(dialog: BaseDialog?) {
                    super.onCancel(dialog)
                }

                // Labels are matched as text, as in the post menu; the comment is captured from
                // the tapped row.
                override fun onSelected(dialog: BaseDialog, position: Int, data: String) {
                    when (data) {
                        "复制" -> copyCommentContent(comment)
                        "删除" -> deleteComment(comment)
                        "举报" -> reportComment(comment)
                    }
                }
            })
            .show()
    }

    /**
     * 复制评论内容
     */
    private fun copyCommentContent(comment: GetPostCommentsApi.Bean) {
        val content = comment.content ?: ""
        if (content.isNotEmpty()) {

            val clipboard = getSystemService(ClipboardManager::class.java)
            val clip = ClipData.newPlainText("评论内容", content)
            clipboard?.setPrimaryClip(clip)
            toast("已复制")
        } else {
            toast("内容为空")
        }
    }

    /**
     * 删除评论
     */
    private fun deleteComment(comment: GetPostCommentsApi.Bean) {
        // 调用评论删除接口
        EasyHttp.post(this)
            .api(DeleteCommentApi()
                .setId(comment.id)
                .build())
            .request(object : HttpCallback<HttpData<Any>>(this) {
                // The reload is asynchronous, so the header call below still counts the old list;
                // the reload's own callback recounts once it arrives.
                override fun onSucceed(data: HttpData<Any>?) {

                    // 刷新评论列表
                    loadPostComments(postId)

                    // 更新顶部评论按钮的数量
                    updateHeaderActionButtons()

                    // 更新评论数并发送广播通知（类似点赞的实现方式）
                    postDetailData?.let {
                        // The local comment count drops by one rather than being read back, then
                        // is redrawn and broadcast.
                        it.comment_count -= 1
                        updateBottomButtons(it)

                        // 发送广播，通知动态列表页面更新评论数
                        sendCommentNotification(postId, it.comment_count)
                    }

                }

                override fun onFail(e: Exception?) {
                    super.onFail(e)
                }
            })
    }

    /**
     * 举报评论
     */
    private fun reportComment(comment: GetPostCommentsApi.Bean) {
        // 打开举报界面（传入 comment）
        ReportActivity.start(this, comment)
    }
}
