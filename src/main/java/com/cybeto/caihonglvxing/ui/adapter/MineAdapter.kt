/*
 * Builds the fixed rows of a profile screen list: a verification-status row, a services row, a
 * content row and a menu row. The status row exists only while user info is set. setUserInfo
 * stores the single shared UserBean and refreshes the whole list. getItemCount and getItemViewType
 * both read that same field, so the row count and the position-to-type mapping always switch
 * together. Each inner view holder finds its views and wires its clicks once at construction,
 * forwarding every click to the one OnMineListener it looks up at click time. onBindView then only
 * adjusts visibility and text from userInfo.
 */
package com.cybeto.caihonglvxing.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.AppCompatButton
import androidx.cardview.widget.CardView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.http.api.user.GetBaseUserInfoApi
import com.hjq.base.BaseAdapter
import com.hjq.core.action.ResourcesAction

class MineAdapter(context: Context) :
    BaseAdapter<MineAdapter.BaseMineViewHolder>(context), ResourcesAction {

    /**
     * These are the view-type ids returned by getItemViewType and switched on in
     * onCreateViewHolder; their values also follow the top-to-bottom display order.
     */
    companion object {
        const val TYPE_STATUS = 0
        const val TYPE_SERVICES = 1
        const val TYPE_CONTENT = 2
        const val TYPE_MENU = 3
    }

    /**
     * This is the only data source for every row. Null means no user is loaded, which drops the
     * status row and hides the service cards and the visitor badge.
     */
    private var userInfo: GetBaseUserInfoApi.UserBean? = null

    /**
     * The listener is read when a click happens, not when a holder is built, so setting it after
     * rows exist still takes effect; while it is null, clicks do nothing.
     */
    private var listener: OnMineListener? = null

    fun setUserInfo(userInfo: GetBaseUserInfoApi.UserBean?) {
        this.userInfo = userInfo
        // A full refresh is used because switching between null and non-null changes both the item
        // count (3 vs 4) and which type sits at each position.
        notifyDataSetChanged()
    }

    fun setListener(listener: OnMineListener?) {
        this.listener = listener
    }

    override fun getItemCount(): Int {
        return if (userInfo == null) 3 else 4
    }

    /**
     * Positions shift by one depending on userInfo. With a user, position 0 is the status row and
     * services is at 1; without one, services moves to 0 and the last valid position is 2. Any
     * other position throws, so this must stay in step with getItemCount.
     */
    override fun getItemViewType(position: Int): Int {
        return if (userInfo == null) {
            when (position) {
                0 -> TYPE_SERVICES
                1 -> TYPE_CONTENT
                2 -> TYPE_MENU
                else -> throw IllegalArgumentException("Invalid position: $position")
            }
        } else {
            when (position) {
                0 -> TYPE_STATUS
                1 -> TYPE_SERVICES
                2 -> TYPE_CONTENT
                3 -> TYPE_MENU
                else -> throw IllegalArgumentException("Invalid position: $position")
            }
        }
    }

    /**
     * Each type builds its holder from one fixed layout; an id outside the four constants throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseMineViewHolder {
        return when (viewType) {
            TYPE_STATUS -> StatusViewHolder(R.layout.item_mine_verified)
            TYPE_SERVICES -> ServicesViewHolder(R.layout.item_mine_user_interaction)
            TYPE_CONTENT -> ContentViewHolder(R.layout.item_mine_dynamic)
            TYPE_MENU -> MenuViewHolder(R.layout.item_mine_more)
            else -> throw IllegalArgumentException("Unknown view type")
        }
    }

    // 判断用户资料是否完善
    private fun isUserInfoComplete(userInfo: GetBaseUserInfoApi.UserBean): Boolean {
        // Info counts as complete only when birthday, province and city are non-empty and weight
        // and height are positive; for example, weight 0 with everything else filled counts as
        // incomplete. It is used only by ServicesViewHolder to decide whether the complete-info
        // card shows.
        return !userInfo.birthday.isNullOrEmpty() &&
                userInfo.weight > 0 &&
                userInfo.height > 0 &&
                !userInfo.habitat_province.isNullOrEmpty() &&
                !userInfo.habitat_city.isNullOrEmpty()
    }

    /**
     * Resolves getContext to the adapter's own context, so ResourcesAction helpers use the same
     * one.
     */
    override fun getContext(): Context {
        return super<BaseAdapter>.getContext()
    }

    /**
     * Gives all four row holders one common type so onCreateViewHolder can return any of them;
     * both constructors pass straight through to BaseViewHolder.
     */
    abstract inner class BaseMineViewHolder : BaseAdapter<BaseMineViewHolder>.BaseViewHolder {
        constructor(itemView: View) : super(itemView)
        constructor(@LayoutRes id: Int) : super(id)
    }

    inner class StatusViewHolder(@LayoutRes id: Int) : BaseMineViewHolder(id) {

        /**
         * Views are looked up on first access and may be null, so every use goes through a safe
         * call.
         */
        val tvTip: TextView? by lazy { findViewById<TextView>(R.id.tv_tip) }

        val btnDetail: AppCompatButton? by lazy { findViewById<AppCompatButton>(R.id.btn_detail) }

        val btnSuccess: LinearLayout? by lazy { findViewById<LinearLayout>(R.id.btn_success) }

        /**
         * Touching btnDetail here forces its lookup at construction, and the listener is attached
         * once per holder rather than once per bind.
         */
        init {
            btnDetail?.setOnClickListener {
                listener?.onAuthDetailClick()
            }
        }

        override fun onBindView(position: Int) {
            // The row is forced visible on every bind, and then its three children are toggled.
            itemView.visibility = View.VISIBLE
            val bean = userInfo
            // A null bean and an is_verified of false both take the unverified branch, which shows
            // the tip and the detail button; only true shows the success view.
            if (bean?.is_verified == true) {
                tvTip?.visibility = View.GONE
                btnDetail?.visibility = View.GONE
                btnSuccess?.visibility = View.VISIBLE
            } else {
                tvTip?.visibility = View.VISIBLE
                btnDetail?.visibility = View.VISIBLE
                btnSuccess?.visibility = View.GONE
            }
        }
    }

    inner class ServicesViewHolder(@LayoutRes id: Int) : BaseMineViewHolder(id) {

        val tvVisitorBadge: TextView? by lazy { findViewById<TextView>(R.id.tv_visitor_badge) }

        val cardCompleteInfo: CardView? by lazy { findViewById<CardView>(R.id.card_complete_info) }

        val cardBindPhone: CardView? by lazy { findViewById<CardView>(R.id.card_bind_phone) }

        /**
         * Clicks are wired once per holder; an id the layout lacks simply gets no listener.
         */
        init {
            findViewById<View>(R.id.ll_visitor)?.setOnClickListener {
                listener?.onVisitorClick()
            }
            findViewById<View>(R.id.ll_view_history)?.setOnClickListener {
                listener?.onViewHistoryClick()
            }
            findViewById<View>(R.id.ll_blacklist)?.setOnClickListener {
                listener?.onBlacklistClick()
            }
            cardCompleteInfo?.setOnClickListener {
                listener?.onCompleteInfoClick()
            }
            cardBindPhone?.setOnClickListener {
                listener?.onBindPhoneClick()
            }
        }

        override fun onBindView(position: Int) {
            val bean = userInfo
            if (bean != null) {
                // 访客角标
                if (bean.visitors_count > 0) {
                    tvVisitorBadge?.visibility = View.VISIBLE
                    // A count of 5 shows "+5"; zero or a negative count hides the badge instead.
                    tvVisitorBadge?.text = "+${bean.visitors_count}"
                } else {
                    tvVisitorBadge?.visibility = View.GONE
                }
                // 两块是否都已完成
                val infoComplete = isUserInfoComplete(bean)
                // Bound means a non-empty phone string. The four branches below reduce to this:
                // the complete-info card is visible exactly when info is incomplete, and the
                // bind-phone card is visible exactly when no phone is bound.
                val phoneBound = bean.phone.length > 0
                if (infoComplete && phoneBound) {
                    cardCompleteInfo?.visibility = View.GONE
                    cardBindPhone?.visibility = View.GONE
                } else if (infoComplete && !phoneBound) {
                    cardCompleteInfo?.visibility = View.GONE
                    cardBindPhone?.visibility = View.VISIBLE
                } else if (!infoComplete && phoneBound) {
                    cardCompleteInfo?.visibility = View.VISIBLE
                    cardBindPhone?.visibility = View.GONE
                } else {
                    cardCompleteInfo?.visibility = View.VISIBLE
                    cardBindPhone?.visibility = View.VISIBLE
                }
            } else {
                // Without a user none of this applies, so both cards and the badge are hidden.
                cardCompleteInfo?.visibility = View.GONE
                cardBindPhone?.visibility = View.GONE
                tvVisitorBadge?.visibility = View.GONE
            }
        }
    }

    inner class ContentViewHolder(@LayoutRes id: Int) : BaseMineViewHolder(id) {

        /**
         * Each of the four entries forwards to its own listener method; nothing here depends on
         * userInfo.
         */
        init {
            findViewById<View>(R.id.ll_my_post)?.setOnClickListener {
                listener?.onMyPostClick()
            }
            findViewById<View>(R.id.ll_liked)?.setOnClickListener {
                listener?.onMyLikeClick()
            }
            findViewById<View>(R.id.ll_collection)?.setOnClickListener {
                listener?.onMyCollectionClick()
            }
            findViewById<View>(R.id.ll_comment)?.setOnClickListener {
                listener?.onMyCommentClick()
            }
        }

        /**
         * This row has no data to bind; all of its behaviour is the clicks set up in init.
         */
        override fun onBindView(position: Int) {
        }
    }

    inner class MenuViewHolder(@LayoutRes id: Int) : BaseMineViewHolder(id) {

        init {
            findViewById<View>(R.id.ll_customer_service)?.setOnClickListener {
                listener?.onCustomerServiceClick()
            }
            findViewById<View>(R.id.ll_about)?.setOnClickListener {
                listener?.onAboutClick()
            }
            findViewById<View>(R.id.ll_share)?.setOnClickListener {
                listener?.onShareClick()
            }
            findViewById<View>(R.id.ll_report)?.setOnClickListener {
                listener?.onReportClick()
            }
            findViewById<View>(R.id.ll_setting)?.setOnClickListener {
                listener?.onSettingClick()
            }
        }

        /**
         * This row is static like the content row, so binding does nothing.
         */
        override fun onBindView(position: Int) {
        }
    }

    /**
     * Callbacks for every clickable element in the rows. Each method is invoked by exactly one
     * click handler, and only while a listener is set.
     */
    interface OnMineListener {
        fun onVisitorClick()
        fun onViewHistoryClick()
        fun onBlacklistClick()
        fun onCompleteInfoClick()
        fun onBindPhoneClick()
        fun onCustomerServiceClick()
        fun onShareClick()
        fun onReportClick()
        fun onSettingClick()
        fun onAboutClick()
        fun onAuthDetailClick()
        fun onMyPostClick()
        fun onMyLikeClick()
        fun onMyCollectionClick()
        fun onMyCommentClick()
    }
}
