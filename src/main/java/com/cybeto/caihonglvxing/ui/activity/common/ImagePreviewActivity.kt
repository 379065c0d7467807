/*
 * Shows a full-screen gallery of images, given as network addresses or local paths, that pages
 * sideways one image at a time. start puts the list and a clamped start index into the intent, and
 * initData reads them back, sets the adapter, jumps to that index and sets the indicator.
 * PagerSnapHelper makes each swipe settle on one page. When scrolling stops, the fully visible
 * position refreshes the "n/total" indicator. Each page is a plain ImageView that Glide fills, and
 * tapping it closes the activity.
 */
package com.cybeto.caihonglvxing.ui.activity.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.hjq.base.ktx.lazyFindViewById

/**
 * 大图预览：左右滑动翻页，点击图片关闭；图片为网络地址或本地路径
 */
class ImagePreviewActivity : AppActivity() {

    companion object {
        private const val INTENT_KEY_URLS = "urls"
        private const val INTENT_KEY_INDEX = "index"

        /**
         * A single image is shown as a one-item list starting at index 0.
         */
        fun start(context: Context, url: String) {
            start(context, listOf(url), 0)
        }

        fun start(context: Context, urls: List<String>, index: Int) {
            // An empty list starts nothing.
            if (urls.isEmpty()) return
            val intent = Intent(context, ImagePreviewActivity::class.java)
            intent.putStringArrayListExtra(INTENT_KEY_URLS, ArrayList(urls))
            // The index is clamped into range: with 3 urls, 7 becomes 2 and -1 becomes 0.
            intent.putExtra(INTENT_KEY_INDEX, index.coerceIn(0, urls.size - 1))
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    private val recyclerView: RecyclerView? by lazyFindViewById(R.id.rv_image_preview)
    private val tvIndicator: TextView? by lazyFindViewById(R.id.tv_image_preview_indicator)

    /**
     * Filled in initData and read by both the adapter and the indicator.
     */
    private var urls: List<String> = emptyList()

    override fun getLayoutId(): Int = R.layout.activity_image_preview

    override fun initView() {
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        recyclerView?.layoutManager = layoutManager
        // Pages fill the full width, so the snap helper stops each swipe on exactly one image.
        recyclerView?.let { PagerSnapHelper().attachToRecyclerView(it) }
        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // This returns -1 when no page is fully visible, and updateIndicator skips
                    // that case.
                    updateIndicator(layoutManager.findFirstCompletelyVisibleItemPosition())
                }
            }
        })
    }

    override fun initData() {
        // A missing extra gives an empty list, so the adapter shows no pages.
        urls = intent.getStringArrayListExtra(INTENT_KEY_URLS) ?: arrayListOf()
        val index = getInt(INTENT_KEY_INDEX)
        recyclerView?.adapter = PreviewAdapter()
        recyclerView?.scrollToPosition(index)
        updateIndicator(index)
    }

    private fun updateIndicator(position: Int) {
        // A negative position leaves the indicator as it was.
        if (position < 0) return
        // A single image needs no "1/1".
        tvIndicator?.visibility = if (urls.size > 1) View.VISIBLE else View.GONE
        // For example, position 1 in a list of 3 urls shows "2/3".
        tvIndicator?.text = "${position + 1}/${urls.size}"
    }

    private inner class PreviewAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // The view is built in code and sized to match its parent, so one image fills a page.
            val imageView = ImageView(parent.context)
            imageView.layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            imageView.scaleType = ImageView.ScaleType.FIT_CENTER
            return object : RecyclerView.ViewHolder(imageView) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The cast holds because onCreateViewHolder only creates ImageView items.
            val imageView = holder.itemView as ImageView
            GlideApp.with(this@ImagePreviewActivity)
                .load(urls[position])
                .placeholder(R.drawable.image_loading_ic)
                .error(R.drawable.image_error_ic)
                .into(imageView)
            // A tap on any image closes the preview.
            imageView.setOnClickListener { finish() }
        }

        override fun getItemCount(): Int = urls.size
    }
}
