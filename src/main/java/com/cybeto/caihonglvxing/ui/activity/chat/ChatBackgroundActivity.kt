/*
 * Lets the user set the chat background from a two-column grid of preset images or from one photo
 * chosen in the album, or reset it. Both preset and album choices are loaded into a Bitmap by
 * Glide on the IO dispatcher and written by ChatBackgroundManager.saveBackground. On success, a
 * broadcast with action "ChatBackgroundChangedNotification" is sent so listeners can reload, and a
 * reset deletes the stored image and sends the same broadcast. Each load shows the loading dialog
 * first and hides it whether saving succeeds, fails or throws, and it runs in lifecycleScope, tied
 * to this activity's lifecycle.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.manager.ChatBackgroundManager
import com.cybeto.caihonglvxing.other.AppUtils
import com.cybeto.caihonglvxing.ui.activity.common.ImageSelectActivity
import com.cybeto.caihonglvxing.ui.adapter.chat.ChatBackgroundAdapter
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.core.recycler.GridSpaceDecoration
import com.hjq.shape.layout.ShapeLinearLayout
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 聊天背景设置页面
 */
class ChatBackgroundActivity : AppActivity() {

    // 当前使用的Adapter
    private var adapter: ChatBackgroundAdapter? = null

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, ChatBackgroundActivity::class.java))
        }
    }

    /**
     * These views are nullable lazy lookups, so every use goes through ?. and is silently skipped
     * if the lookup yields null.
     */
    private val recyclerView: RecyclerView? by lazyFindViewById(R.id.rv_backgrounds)
    private val btnChoosePhoto: ShapeLinearLayout? by lazyFindViewById(R.id.layout_choose_photo)
    private val btnReset: ShapeLinearLayout? by lazyFindViewById(R.id.layout_reset)

    override fun getLayoutId(): Int = R.layout.activity_chat_background

    override fun initView() {
        setTitle("聊天背景")

        recyclerView?.layoutManager = GridLayoutManager(this, 2)
        // The 8dp gap is converted to pixels by the screen density, e.g. density 3.0 gives 24 px,
        // truncated by toInt().
        recyclerView?.addItemDecoration(GridSpaceDecoration((8 * resources.displayMetrics.density).toInt()))
        
        // The adapter shows the preset list, and tapping "use" on an item passes that item's URL
        // on to useBackground.
        adapter = ChatBackgroundAdapter(this, ChatBackgroundManager.presetBackgrounds)
        adapter?.onUseClickListener = { backgroundUrl ->
            useBackground(backgroundUrl)
        }
        recyclerView?.adapter = adapter

        // 选择照片
        btnChoosePhoto?.setOnClickListener {
            selectPhotoFromAlbum()
        }

        // 重置
        btnReset?.setOnClickListener {
            resetBackground()
        }
    }

    override fun initData() {
    }

    /**
     * 使用预设背景
     */
    private fun useBackground(backgroundUrl: String) {
        showLoadingDialog()
        lifecycleScope.launch {
            // The request is submitted before the try so that futureTarget is in scope in finally,
            // where it is cleared after success or failure.
            val futureTarget = Glide.with(this@ChatBackgroundActivity)
                .asBitmap()
                .load(backgroundUrl)
                .submit()
            try {
                // 使用Glide下载图片
                val bitmap = withContext(Dispatchers.IO) {
                    // get() blocks until the image is downloaded and decoded, which is why it runs
                    // on IO; a failed load throws here and lands in the catch.
                    futureTarget.get()
                }
                
                // The Boolean returned by saveBackground alone decides which toast appears and
                // whether listeners are notified.
                val success = withContext(Dispatchers.IO) {
                    ChatBackgroundManager.saveBackground(this@ChatBackgroundActivity, bitmap)
                }
                
                hideLoadingDialog()
                if (success) {
                    toast("更换成功")
                    sendBackgroundChangedNotification()
                } else {
                    toast("保存失败")
                }
            } catch (e: Exception) {
                hideLoadingDialog()
                Log.e("ChatBackgroundActivity", "下载背景失败", e)
                toast("下载失败，请稍后重试")
            } finally {
                Glide.with(applicationContext).clear(futureTarget)
            }
        }
    }

    /**
     * 从相册选择照片
     */
    private fun selectPhotoFromAlbum() {
        ImageSelectActivity.start(this, 1, object : ImageSelectActivity.OnImageSelectListener {
            override fun onSelected(selectedPaths: List<String>) {
                // Only the first returned path is used, and an empty list does nothing.
                if (selectedPaths.isNotEmpty()) {
                    var imagePath = selectedPaths[0]
                    
                    // 检查是否为 content:// URI 并转换为文件路径
                    if (imagePath.startsWith("content://")) {
                        // 转换为File后获取绝对路径
                        lifecycleScope.launch(Dispatchers.IO) {
                            val uri = Uri.parse(imagePath)
                            val file = AppUtils.uriToFile(this@ChatBackgroundActivity, uri)
                            
                            withContext(Dispatchers.Main) {
                                if (file != null && file.exists()) {
                                    imagePath = file.absolutePath
                                    saveLocalImage(imagePath)
                                } else {
                                    toast("无法加载选中的图片")
                                }
                            }
                        }
                    } else {
                        // 直接使用文件路径
                        saveLocalImage(imagePath)
                    }
                }
            }

            // Cancelling the picker leaves the current background unchanged.
            override fun onCancel() {
                super.onCancel()
            }
        })
    }

    /**
     * 保存本地图片
     */
    fun saveLocalImage(imagePath: String) {
        showLoadingDialog()
        lifecycleScope.launch {
            try {
                // 使用Glide加载本地图片（支持content:// URI）
                val bitmap = withContext(Dispatchers.IO) {
                    if (imagePath.startsWith("content://")) {
                        // 对于 content:// URI，直接按 Uri 加载
                        val uri = Uri.parse(imagePath)
                        Glide.with(this@ChatBackgroundActivity)
                            .asBitmap()
                            .load(uri)
                            .submit()
                            .get()
                    } else {
                        // 对于普通文件路径
                        val file = File(imagePath)
                        Glide.with(this@ChatBackgroundActivity)
                            .asBitmap()
                            .load(file)
                            .submit()
                            .get()
                    }
                }
                
                val success = withContext(Dispatchers.IO) {
                    ChatBackgroundManager.saveBackground(this@ChatBackgroundActivity, bitmap)
                }
                
                hideLoadingDialog()
                if (success) {
                    toast("已保存")
                    sendBackgroundChangedNotification()
                } else {
                    toast("保存失败")
                }
            } catch (e: Exception) {
                hideLoadingDialog()
                Log.e("ChatBackgroundActivity", "保存图片失败", e)
                toast("保存失败，请稍后重试")
            }
        }
    }

    /**
     * 重置背景
     */
    private fun resetBackground() {
        // Reset runs synchronously on the main thread with no loading dialog, and its Boolean
        // result picks the toast.
        val success = ChatBackgroundManager.deleteBackground(this)
        if (success) {
            toast("已重置")
            sendBackgroundChangedNotification()
        } else {
            toast("重置失败")
        }
    }
    
    /**
     * 发送背景变更通知
     */
    private fun sendBackgroundChangedNotification() {
        Log.d("ChatBackgroundActivity", "========== 发送背景变更通知 ==========")
        Log.d("ChatBackgroundActivity", "action: ChatBackgroundChangedNotification")
        
        // The broadcast carries only an action, with no package or extras, so receivers must
        // register for exactly this action string.
        val intent = Intent("ChatBackgroundChangedNotification")
        
        try {
            // A failure to send is only logged, so the user has already seen the success toast
            // even if no notification goes out.
            sendBroadcast(intent)
            Log.d("ChatBackgroundActivity", "广播发送成功")
        } catch (e: Exception) {
            Log.e("ChatBackgroundActivity", "发送广播失败: ${e.message}", e)
        }
    }
    
}
