// Stand-in for the XPopup library (not served by any registry): a small popup system with only the members this app calls.
// The popup behind XPopup.Builder.asImageViewer: the images full screen on black, swiped
// sideways, a "n/total" indicator; a tap on an image closes it.
package com.lxj.xpopup.core

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.lxj.xpopup.interfaces.OnSrcViewUpdateListener
import com.lxj.xpopup.util.SmartGlideImageLoader

class ImageViewerPopupView internal constructor(
    context: Context,
    private val urls: List<Any?>,
    private val startPosition: Int,
    private val srcViewUpdateListener: OnSrcViewUpdateListener?,
    private val imageLoader: SmartGlideImageLoader
) : BasePopupView(context) {

    override fun initPopupContent() {
        super.initPopupContent()
        val pager = RecyclerView(context)
        pager.setBackgroundColor(Color.BLACK)
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        pager.layoutManager = layoutManager
        PagerSnapHelper().attachToRecyclerView(pager)
        pager.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount(): Int = urls.size

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                // Each page is a plain ImageView fitted to the screen, so there is no pinch zoom
                // here, unlike XPopup's viewer, which shows zoomable PhotoView pages.
                val imageView = ImageView(parent.context)
                imageView.layoutParams = RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                imageView.setOnClickListener { dismiss() }
                return object : RecyclerView.ViewHolder(imageView) {}
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                imageLoader.loadImage(urls[position], holder.itemView as ImageView)
            }
        }

        val indicator = TextView(context)
        indicator.setTextColor(Color.WHITE)
        indicator.textSize = 15f
        indicator.visibility = if (urls.size > 1) VISIBLE else GONE
        val start = startPosition.coerceIn(0, maxOf(0, urls.size - 1))
        indicator.text = "${start + 1}/${urls.size}"
        pager.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState != RecyclerView.SCROLL_STATE_IDLE) return
                val position = layoutManager.findFirstCompletelyVisibleItemPosition()
                if (position == RecyclerView.NO_POSITION) return
                indicator.text = "${position + 1}/${urls.size}"
                srcViewUpdateListener?.onSrcViewUpdate(this@ImageViewerPopupView, position)
            }
        })
        pager.scrollToPosition(start)

        addView(pager, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        addView(
            indicator,
            LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            ).apply { bottomMargin = (32 * resources.displayMetrics.density).toInt() }
        )
        popupContentView = pager
    }
}
