/*
 * Shows the user's own album as a two-column grid and lets them reorder, add, preview, hide or
 * show, and delete images. Each change goes to the server through EasyHttp, and the grid is then
 * rebuilt by reloading the list, except after a drag that the server accepts. The activity keeps
 * one shared list, albumList, in display order. Drags rearrange it in place, and its index order
 * is what gets posted as the new sort. Adding an image runs in order: pick a file, resolve a
 * content Uri to a file off the main thread, upload it to Qiniu, register the returned URL, then
 * reload.
 */
package com.cybeto.caihonglvxing.ui.activity.account

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.aop.SingleClick
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.album.AddAlbumImageApi
import com.cybeto.caihonglvxing.http.api.album.GetMyAlbumApi
import com.cybeto.caihonglvxing.http.api.album.HideAlbumImageApi
import com.cybeto.caihonglvxing.http.api.album.RemoveAlbumImageApi
import com.cybeto.caihonglvxing.http.api.album.SortAlbumApi
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.manager.QiniuUploadManager
import com.cybeto.caihonglvxing.other.AppUtils
import com.cybeto.caihonglvxing.ui.activity.common.ImagePreviewActivity
import com.cybeto.caihonglvxing.ui.activity.common.ImageSelectActivity
import com.cybeto.caihonglvxing.ui.adapter.album.AlbumAdapter
import com.cybeto.caihonglvxing.ui.dialog.common.MenuDialog
import com.hjq.base.BaseDialog
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 *    desc   : 我的相册
 */
class MyAlbumActivity : AppActivity() {

    companion object {
        /**
         * Opens the album screen from any activity; no extras are passed, because the screen loads
         * everything itself.
         */
        fun start(activity: Activity) {
            val intent = Intent(activity, MyAlbumActivity::class.java)
            activity.startActivity(intent)
        }
    }

    private val recyclerView: RecyclerView? by lazyFindViewById(R.id.rv_album_list)
    private val btnAddImage: Button? by lazyFindViewById(R.id.btn_add_image)

    /**
     * The adapter is built with this activity as its context. It is filled from albumList in
     * loadAlbumList.
     */
    private val albumAdapter = AlbumAdapter(this)
    /**
     * The album in on-screen order. Drag moves, menu lookups by position and the sort upload all
     * index into this list, so it must match the grid's order.
     */
    private val albumList = mutableListOf<GetMyAlbumApi.AlbumItem>()

    override fun getLayoutId(): Int = R.layout.activity_my_album

    override fun initView() {
        // Two columns, so a drag can move an item sideways as well as up and down. That is why all
        // four drag directions are enabled below.
        recyclerView?.layoutManager = GridLayoutManager(this, 2)
        albumAdapter.setOnItemClickListener { _, _, position ->
            showImageMenu(position)
        }
        recyclerView?.adapter = albumAdapter
        setOnClickListener(btnAddImage)
        // Drag support is attached after the adapter is set, so the helper works on the populated
        // grid.
        setupDragAndDrop()
    }

    override fun initData() {
        loadAlbumList()
    }

    /**
     * Replaces albumList with the server's copy on every call. Other actions reuse it to refresh
     * after a change or to roll back a failed reorder.
     */
    private fun loadAlbumList() {
        EasyHttp.get(this)
            .api(GetMyAlbumApi())
            .request(object : HttpCallbackProxy<HttpData<List<GetMyAlbumApi.AlbumItem>>>(this) {
                override fun onHttpSuccess(result: HttpData<List<GetMyAlbumApi.AlbumItem>>) {
                    if (result.isRequestSuccess()) {
                        val list = result.getData() ?: emptyList()
                        albumList.clear()
                        // Sorts by sort_order and treats null as 0. sortedBy is stable, so items
                        // with equal values keep the server's order. For example, orders [2, null,
                        // 1] become [null, 1, 2].
                        albumList.addAll(list.sortedBy { it.sort_order ?: 0 })
                        albumAdapter.setData(albumList)
                    } else {
                        toast(result.getMessage() ?: "加载失败")
                    }
                }
            })
    }

    private fun setupDragAndDrop() {
        // Drag flags cover every direction and the swipe flags are 0, so items can only be moved,
        // never swiped away.
        val touchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT,
            0
        ) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                // bindingAdapterPosition can be negative (NO_POSITION) while a layout update is
                // pending, so both positions are checked before albumList is touched.
                val fromPosition = viewHolder.bindingAdapterPosition
                val toPosition = target.bindingAdapterPosition
                if (fromPosition >= 0 && toPosition >= 0 && fromPosition < albumList.size && toPosition < albumList.size) {
                    // Removing the item and then inserting it gives the same order that
                    // notifyItemMoved reports. For example, [A,B,C,D] with a move from 0 to 2
                    // becomes [B,C,D] and then [B,C,A,D].
                    albumList.removeAt(fromPosition).let {
                        albumList.add(toPosition, it)
                    }
                    albumAdapter.notifyItemMoved(fromPosition, toPosition)
                    return true
                }
                return false
            }

            override fun clearView(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder
            ) {
                // clearView runs once when the user lets go of the dragged item, so the order is
                // posted once per drag rather than once per step of onMove.
                super.clearView(recyclerView, viewHolder)
                // 拖拽完成后更新排序
                updateSortOrder()
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // 不处理滑动删除
            }
        })
        touchHelper.attachToRecyclerView(recyclerView)
    }

    private fun updateSortOrder() {
        // Each item's new sort value is its current index in albumList. For example, dragging the
        // item at index 3 to the front sends it 0 and shifts the three before it to 1, 2 and 3. An
        // item with a null id is sent as id 0.
        val updates = albumList.mapIndexed { index, item ->
            SortAlbumApi.UpdateItem(item.id ?: 0, index)
        }
        EasyHttp.post(this)
            .api(SortAlbumApi().setUpdates(updates))
            .request(object : HttpCallbackProxy<HttpData<Any>>(this) {
                override fun onHttpSuccess(result: HttpData<Any>) {
                    if (result.isRequestSuccess()) {
                        toast("排序已更新")
                    } else {
                        toast(result.getMessage() ?: "排序更新失败")
                        // When the server rejects the new order, the local drag is undone by
                        // reloading the server's order.
                        loadAlbumList() // 重新加载列表
                    }
                }

                override fun onHttpFail(throwable: Throwable) {
                    super.onHttpFail(throwable)
                    toast("排序更新失败")
                    loadAlbumList()
                }
            })
    }

    @SingleClick
    override fun onClick(view: View) {
        when (view.id) {
            R.id.btn_add_image -> {
                // 使用图片选择Activity
                ImageSelectActivity.start(this, object : ImageSelectActivity.OnImageSelectListener {
                    // Only the first selected path is used, and an empty selection does nothing.
                    override fun onSelected(data: List<String>) {
                        if (data.isNotEmpty()) {
                            val imagePath = data[0]
                            // 如果是Uri格式，需要先转换为文件
                            if (imagePath.startsWith("content://")) {
                                // 在后台线程转换
                                lifecycleScope.launch(Dispatchers.IO) {
                                    val uri = Uri.parse(imagePath)
                                    val file = AppUtils.uriToFile(this@MyAlbumActivity, uri)
                                    
                                    withContext(Dispatchers.Main) {
                                        if (file != null && file.exists()) {
                                            uploadAndAddImage(file.absolutePath)
                                        } else {
                                            toast("无法加载选中的图片，请重试")
                                        }
                                    }
                                }
                            } else {
                                // 直接是文件路径
                                uploadAndAddImage(imagePath)
                            }
                        }
                    }

                    override fun onCancel() {
                    }
                })
            }
        }
    }

    /**
     * Shows the loading dialog before doing anything. Every failure path below hides it, and on
     * success it stays up until addImageToAlbum gets the server's answer.
     */
    private fun uploadAndAddImage(imagePath: String) {
        showLoadingDialog("正在上传图片...")
        // 如果已经在后台线程转换过，直接使用文件路径
        if (imagePath.startsWith("content://")) {
            // 如果仍然是Uri（兜底逻辑），在后台线程处理
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    val uri = Uri.parse(imagePath)
                    val file = AppUtils.uriToFile(this@MyAlbumActivity, uri)
                    if (file != null && file.exists()) {
                        withContext(Dispatchers.Main) {
                            uploadImageToQiniu(file)
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            hideLoadingDialog()
                            toast("无法加载选中的图片，请重试")
                        }
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        hideLoadingDialog()
                        toast("处理图片失败：${e.message}")
                    }
                }
            }
        } else {
            // 直接是文件路径
            val imageFile = java.io.File(imagePath)
            if (imageFile.exists()) {
                uploadImageToQiniu(imageFile)
            } else {
                hideLoadingDialog()
                toast("图片文件不存在")
            }
        }
    }

    private fun uploadImageToQiniu(imageFile: java.io.File) {
        // Uploads into the "album" folder and ignores progress. Only a successful upload goes on
        // to the album API, and on failure the loading dialog is closed here.
        QiniuUploadManager.uploadImage(
            context = this,
            file = imageFile,
            folderName = "album",
            progressListener = { _ ->
            },
            successListener = { imageUrl ->
                // 七牛云上传成功后，调用接口添加到相册
                addImageToAlbum(imageUrl)
            },
            failureListener = { e ->
                hideLoadingDialog()
                toast("上传失败：${e.message}")
            }
        )
    }

    private fun addImageToAlbum(imageUrl: String) {
        EasyHttp.post(this)
            .api(AddAlbumImageApi().setImageUrl(imageUrl))
            .request(object : HttpCallbackProxy<HttpData<Any>>(this) {
                override fun onHttpSuccess(result: HttpData<Any>) {
                    // The dialog opened in uploadAndAddImage is closed here whatever the result,
                    // since this is the last step of the add flow.
                    hideLoadingDialog()
                    if (result.isRequestSuccess()) {
                        toast("添加成功")
                        loadAlbumList() // 刷新列表
                    } else {
                        toast(result.getMessage() ?: "添加失败")
                    }
                }

                override fun onHttpFail(throwable: Throwable) {
                    super.onHttpFail(throwable)
                    hideLoadingDialog()
                    toast("添加失败，请稍后重试")
                }
            })
    }

    /**
     * Ignores positions outside albumList, which can happen if the list was reloaded between the
     * tap and this call.
     */
    private fun showImageMenu(position: Int) {
        if (position < 0 || position >= albumList.size) return
        
        val item = albumList[position]
        // Only an explicit true counts as hidden, so a null flag shows the "hide" option.
        val isHidden = item.is_hidden == true
        
        val menuItems = mutableListOf("查看大图")
        menuItems.add(if (isHidden) "公开图片" else "隐藏图片")
        menuItems.add("删除")
        
        // Menu entries are always in the order preview, visibility toggle, delete, so the handler
        // below dispatches on index rather than on the label text.
        MenuDialog.Builder(this)
            .setList(menuItems)
            .setListener(object : MenuDialog.OnListener<String> {
                override fun onSelected(dialog: BaseDialog, menuPosition: Int, data: String) {
                    when (menuPosition) {
                        0 -> {
                            // 查看大图 - 显示图片预览
                            val imageUrls = albumList.mapNotNull { it.image_url }.toMutableList()
                            val currentImageUrl = item.image_url
                            
                            if (imageUrls.isEmpty() || currentImageUrl == null) return
                            
                            // 找到当前图片的实际索引（用于预览）
                            val actualIndex = imageUrls.indexOf(currentImageUrl)
                            // The URL can be missing if albumList was reloaded after the menu
                            // opened. In that case the grid position is used if it is in range,
                            // and otherwise the first image.
                            if (actualIndex < 0) {
                                // 如果找不到，尝试使用原始position
                                val previewPosition = if (position < imageUrls.size) position else 0
                                ImagePreviewActivity.start(this@MyAlbumActivity, imageUrls, previewPosition)
                            } else {
                                ImagePreviewActivity.start(this@MyAlbumActivity, imageUrls, actualIndex)
                            }
                        }
                        1 -> {
                            // 隐藏/公开切换
                            toggleImageVisibility(item)
                        }
                        2 -> {
                            // 删除
                            deleteImage(item)
                        }
                    }
                }
            })
            .show()
    }

    /**
     * Sends only the id, with no target state. The new visibility is read back by reloading the
     * list. Items without an id are skipped silently.
     */
    private fun toggleImageVisibility(item: GetMyAlbumApi.AlbumItem) {
        val id = item.id ?: return
        
        EasyHttp.post(this)
            .api(HideAlbumImageApi().setId(id))
            .request(object : HttpCallbackProxy<HttpData<Any>>(this) {
                override fun onHttpSuccess(result: HttpData<Any>) {
                    if (result.isRequestSuccess()) {
                        toast("操作成功")
                        loadAlbumList()
                    } else {
                        toast(result.getMessage() ?: "操作失败")
                    }
                }

                override fun onHttpFail(throwable: Throwable) {
                    super.onHttpFail(throwable)
                    toast("操作失败，请稍后重试")
                }
            })
    }

    /**
     * Deletes by id without a confirmation step and reloads on success. Items without an id are
     * skipped silently.
     */
    private fun deleteImage(item: GetMyAlbumApi.AlbumItem) {
        val id = item.id ?: return
        
        EasyHttp.post(this)
            .api(RemoveAlbumImageApi().setId(id))
            .request(object : HttpCallbackProxy<HttpData<Any>>(this) {
                override fun onHttpSuccess(result: HttpData<Any>) {
                    if (result.isRequestSuccess()) {
                        toast("删除成功")
                        loadAlbumList()
                    } else {
                        toast(result.getMessage() ?: "删除失败")
                    }
                }

                override fun onHttpFail(throwable: Throwable) {
                    super.onHttpFail(throwable)
                    toast("删除失败，请稍后重试")
                }
            })
    }
}
