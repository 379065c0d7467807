/*
 * Shows one merchant's detail screen. The merchant id arrives as an intent extra written by start,
 * and initView reads it and sets the album list to a two-column grid. initData then either closes
 * the screen when the id is empty or requests the detail over HTTP. A successful response is
 * stored in merchantDetail, and updateUI then fills the banner, name, address, announcement and
 * album grid from it.
 */
package com.cybeto.caihonglvxing.ui.activity.merchant

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.action.StatusAction
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.merchant.GetMerchantDetailApi
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.http.model.MerchantDetailBean
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.ui.adapter.MerchantAlbumAdapter
import com.cybeto.caihonglvxing.widget.StatusLayout
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy

/**
 * 商户详情页面
 * 展示商户基本信息
 */
class MerchantDetailActivity : AppActivity(), StatusAction {

    companion object {
        /**
         * Extra key written by start and read back in initView, so both sides must use this
         * constant.
         */
        private const val INTENT_KEY_MERCHANT_ID = "merchant_id"

        fun start(context: Context, merchantId: String) {
            val intent = Intent(context, MerchantDetailActivity::class.java)
            intent.putExtra(INTENT_KEY_MERCHANT_ID, merchantId)
            context.startActivity(intent)
        }
    }

    /**
     * Stays empty when the extra is missing, and an empty value makes initData finish the activity
     * before any request is sent.
     */
    private var merchantId: String = ""
    /**
     * Null until a successful response arrives, and updateUI returns early while it is null.
     */
    private var merchantDetail: MerchantDetailBean? = null

    // UI组件
    private val ivBanner: ImageView? by lazyFindViewById(R.id.iv_merchant_banner)
    private val tvName: TextView? by lazyFindViewById(R.id.tv_merchant_name)
    private val tvLocation: TextView? by lazyFindViewById(R.id.tv_merchant_location)
    private val tvAnnouncement: TextView? by lazyFindViewById(R.id.tv_merchant_announcement)
    private val rvAlbum: RecyclerView? by lazyFindViewById(R.id.rv_merchant_album)

    // 相册适配器
    private val albumAdapter: MerchantAlbumAdapter by lazy {
        MerchantAlbumAdapter(this)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_merchant_detail
    }

    override fun initView() {
        // A missing extra becomes "", which initData treats as invalid.
        merchantId = getString(INTENT_KEY_MERCHANT_ID) ?: ""
        setTitle("商户详情")

        // 初始化RecyclerView - 2列双排布局
        rvAlbum?.layoutManager = GridLayoutManager(this, 2)
        rvAlbum?.adapter = albumAdapter
    }

    override fun initData() {
        // An empty id shows a toast and closes the screen without requesting anything.
        if (merchantId.isEmpty()) {
            toast("商户ID为空")
            finish()
            return
        }

        loadMerchantDetail()
    }

    /**
     * 加载商户详情
     */
    private fun loadMerchantDetail() {
        EasyHttp.get(this)
            .api(GetMerchantDetailApi().apply { setMerchantId(merchantId) })
            .request(object : HttpCallbackProxy<HttpData<MerchantDetailBean>>(this) {
                override fun onHttpSuccess(result: HttpData<MerchantDetailBean>) {
                    // Only a response reporting request success stores data and refreshes the
                    // screen; any other response changes nothing and shows no message.
                    if (result.isRequestSuccess()) {
                        merchantDetail = result.getData()
                        updateUI()
                    }
                }

                // Runs the proxy's own failure handling first, then adds this screen's toast.
                override fun onHttpFail(throwable: Throwable) {
                    super.onHttpFail(throwable)
                    toast("获取商户详情失败")
                }
            })
    }

    /**
     * 更新UI
     */
    private fun updateUI() {
        // Returns without touching the views when no detail has been loaded yet.
        val detail = merchantDetail ?: return

        // 加载Banner图片
        GlideApp.with(this)
            .load(detail.picture)
            .placeholder(R.drawable.placeholder)
            .error(R.drawable.placeholder)
            .into(ivBanner!!)

        // 商户名称
        tvName?.text = detail.name ?: ""

        // 地址
        val fullAddress = detail.getFullAddress()
        // For an empty address the placeholder text is set, and the next line then hides the view.
        tvLocation?.text = fullAddress.ifEmpty { "暂无地址信息" }
        tvLocation?.visibility = if (fullAddress.isNotEmpty()) View.VISIBLE else View.GONE

        // 公告
        tvAnnouncement?.text = detail.announcement ?: "暂无公告"
        // A null announcement gets the placeholder text, but a null or empty announcement hides
        // the view, so it shows only when real text exists.
        tvAnnouncement?.visibility = if (detail.announcement.isNullOrEmpty()) View.GONE else View.VISIBLE

        // 相册
        val albumList = detail.album ?: emptyList()
        // A null album becomes an empty list, which is copied into a mutable list before being
        // handed to the adapter.
        albumAdapter.setData(albumList.toMutableList())
    }

    /**
     * Returns null, so this screen supplies no status layout to StatusAction.
     */
    override fun acquireStatusLayout(): StatusLayout? {
        return null
    }
}
