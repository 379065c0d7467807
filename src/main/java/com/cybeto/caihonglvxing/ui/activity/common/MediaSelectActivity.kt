package com.cybeto.caihonglvxing.ui.activity.common

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.cybeto.caihonglvxing.ktx.toast
import com.hjq.bar.TitleBar
import com.hjq.base.ktx.lazyFindViewById
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 本机图片 / 视频选择（ImageSelectActivity、VideoSelectActivity 共用）：读取 MediaStore，
 * 按添加时间倒序四列显示。Single choice returns on tap; multiple choice returns on the title-bar
 * "确定". The chosen file paths come back as INTENT_KEY_OUT_PATHS with RESULT_OK.
 */
abstract class MediaSelectActivity : AppActivity() {

    companion object {
        const val INTENT_KEY_MAX_SELECT = "max_select"
        const val INTENT_KEY_OUT_PATHS = "paths"
        private const val REQUEST_CODE_PERMISSION = 3001
    }

    private val recyclerView: RecyclerView? by lazyFindViewById(R.id.rv_media_select)
    private val tvEmpty: TextView? by lazyFindViewById(R.id.tv_media_select_empty)

    private val mediaPaths = mutableListOf<String>()
    private val selectedPaths = mutableListOf<String>()
    private var maxSelect = 1

    /** true: videos, false: images */
    protected abstract fun isVideo(): Boolean

    override fun getLayoutId(): Int = R.layout.activity_media_select

    override fun initView() {
        maxSelect = getInt(INTENT_KEY_MAX_SELECT, 1).coerceAtLeast(1)
        setTitle(if (isVideo()) "选择视频" else "选择图片")
        updateConfirmTitle()
        recyclerView?.layoutManager = GridLayoutManager(this, 4)
        recyclerView?.adapter = MediaAdapter()
    }

    override fun initData() {
        val permission = requiredPermission()
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            loadMedia()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(permission), REQUEST_CODE_PERMISSION)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_CODE_PERMISSION) return
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadMedia()
        } else {
            toast("需要存储权限才能选择相册内容")
            finish()
        }
    }

    override fun onRightClick(titleBar: TitleBar) {
        if (maxSelect > 1 && selectedPaths.isNotEmpty()) {
            finishWithPaths(selectedPaths)
        }
    }

    private fun requiredPermission(): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (isVideo()) Manifest.permission.READ_MEDIA_VIDEO else Manifest.permission.READ_MEDIA_IMAGES
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
    }

    private fun loadMedia() {
        lifecycleScope.launch {
            val paths = withContext(Dispatchers.IO) { queryMedia() }
            mediaPaths.clear()
            mediaPaths.addAll(paths)
            recyclerView?.adapter?.notifyDataSetChanged()
            tvEmpty?.visibility = if (paths.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    @Suppress("DEPRECATION")
    private fun queryMedia(): List<String> {
        val uri = if (isVideo()) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val paths = mutableListOf<String>()
        contentResolver.query(
            uri,
            arrayOf(MediaStore.MediaColumns.DATA),
            null,
            null,
            MediaStore.MediaColumns.DATE_ADDED + " DESC"
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val path = cursor.getString(0) ?: continue
                if (File(path).exists()) paths.add(path)
            }
        }
        return paths
    }

    private fun updateConfirmTitle() {
        if (maxSelect > 1) {
            acquireTitleBar()?.setRightTitle("确定(${selectedPaths.size}/$maxSelect)")
        }
    }

    private fun finishWithPaths(paths: List<String>) {
        setResult(RESULT_OK, Intent().putStringArrayListExtra(INTENT_KEY_OUT_PATHS, ArrayList(paths)))
        finish()
    }

    private fun onMediaClick(path: String) {
        if (maxSelect == 1) {
            finishWithPaths(listOf(path))
            return
        }
        if (selectedPaths.contains(path)) {
            selectedPaths.remove(path)
        } else {
            if (selectedPaths.size >= maxSelect) {
                toast("最多选择${maxSelect}个")
                return
            }
            selectedPaths.add(path)
        }
        recyclerView?.adapter?.notifyDataSetChanged()
        updateConfirmTitle()
    }

    inner class MediaAdapter : RecyclerView.Adapter<MediaViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_media_select, parent, false)
            return MediaViewHolder(view)
        }

        override fun onBindViewHolder(holder: MediaViewHolder, position: Int) {
            holder.bind(mediaPaths[position])
        }

        override fun getItemCount(): Int = mediaPaths.size
    }

    inner class MediaViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivMedia: ImageView = itemView.findViewById(R.id.iv_media)
        private val ivCheck: ImageView = itemView.findViewById(R.id.iv_media_check)
        private val ivPlay: ImageView = itemView.findViewById(R.id.iv_media_play)

        fun bind(path: String) {
            // Glide decodes a video file's first frame as its thumbnail.
            GlideApp.with(this@MediaSelectActivity)
                .load(File(path))
                .centerCrop()
                .placeholder(R.drawable.image_loading_ic)
                .into(ivMedia)
            ivPlay.visibility = if (isVideo()) View.VISIBLE else View.GONE
            ivCheck.visibility = if (maxSelect > 1) View.VISIBLE else View.GONE
            ivCheck.setImageResource(if (selectedPaths.contains(path)) R.drawable.select else R.drawable.unselect)
            itemView.setOnClickListener { onMediaClick(path) }
        }
    }
}
