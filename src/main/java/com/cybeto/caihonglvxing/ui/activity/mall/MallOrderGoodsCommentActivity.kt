/*
 * Collects a star rating, optional photos and required text for one mall order line, then posts
 * them as a review. createIntent packs the order id and line fields into extras, and initView
 * reads them back, fills the product header, and wires the stars and a draggable image grid. On
 * submit, each picked image is decoded, rotated by its EXIF tag, scaled down, JPEG-encoded and
 * uploaded one at a time off the main thread, and the returned URLs go with the score and text to
 * OrderSubmitCommentApi. rating is shared between the star clicks and submission, and
 * imageAdapter's items are both the grid contents and the upload list.
 */
package com.cybeto.caihonglvxing.ui.activity.mall

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.order.GetOrderListApi
import com.cybeto.caihonglvxing.http.api.order.OrderSubmitCommentApi
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.manager.QiniuUploadManager
import com.cybeto.caihonglvxing.ui.activity.common.ImagePreviewActivity
import com.cybeto.caihonglvxing.ui.activity.common.ImageSelectActivity
import com.cybeto.caihonglvxing.ui.adapter.PostPublishImageAdapter
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.core.recycler.GridSpaceDecoration
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy
import com.hjq.smallest.width.dp2px
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * 按【订单 id + 订单项 id】提交商城订单商品评价。
 *
 * 评分：5 颗星（`star_gray` / `star_hight`），点哪颗亮到第几颗；
 * 图片：最多 9 张，通过 [ImageSelectActivity] 选择；
 * 内容：输入框，必填。
 *
 * 提交流程：先把本地图片上传七牛云，再提交评价。
 */
class MallOrderGoodsCommentActivity : AppActivity() {

    companion object {

        private const val EXTRA_ORDER_ID = "extra_mall_order_goods_comment_order_id"
        private const val EXTRA_ORDER_ITEM_ID = "extra_mall_order_goods_comment_order_item_id"
        private const val EXTRA_PRODUCT_ID = "extra_mall_order_goods_comment_product_id"
        private const val EXTRA_PRODUCT_NAME = "extra_mall_order_goods_comment_product_name"
        private const val EXTRA_SKU_NAME = "extra_mall_order_goods_comment_sku_name"
        private const val EXTRA_SKU_IMAGE = "extra_mall_order_goods_comment_sku_image"
        private const val EXTRA_PRICE = "extra_mall_order_goods_comment_price"

        private const val MAX_IMAGES = 9

        /**
         * A null line id or product_id is stored as 0, and a null price as 0.0. readExtras treats
         * an item id of 0 as invalid and closes the screen, while a product id of 0 is later sent
         * as null.
         */
        fun createIntent(
            context: Context,
            line: GetOrderListApi.OrderLineBean,
            orderId: String
        ): Intent = Intent(context, MallOrderGoodsCommentActivity::class.java).apply {
            putExtra(EXTRA_ORDER_ID, orderId)
            putExtra(EXTRA_ORDER_ITEM_ID, line.id ?: 0)
            putExtra(EXTRA_PRODUCT_ID, line.product_id ?: 0)
            putExtra(EXTRA_PRODUCT_NAME, line.product_name)
            putExtra(EXTRA_SKU_NAME, line.sku_name)
            putExtra(EXTRA_SKU_IMAGE, line.sku_image)
            putExtra(EXTRA_PRICE, line.price ?: 0.0)
        }
    }

    /**
     * These are set by readExtras before any click handler can read them.
     */
    private var orderIdStr: String = ""
    private var orderItemId: Int = 0
    private var productId: Int = 0

    /**
     * Counts the lit stars and starts at 5, so a review defaults to full marks until a star is
     * tapped.
     */
    private var rating: Int = 5

    private val ivSku: ImageView? by lazyFindViewById(R.id.iv_mall_order_comment_sku)
    private val tvProductName: TextView? by lazyFindViewById(R.id.tv_mall_order_comment_product_name)
    private val tvSkuName: TextView? by lazyFindViewById(R.id.tv_mall_order_comment_sku_name)
    private val tvPrice: TextView? by lazyFindViewById(R.id.tv_mall_order_comment_price)
    private val rvImages: RecyclerView? by lazyFindViewById(R.id.rv_mall_order_comment_images)
    private val etContent: EditText? by lazyFindViewById(R.id.et_mall_order_comment_content)
    private val btnSubmit: TextView? by lazyFindViewById(R.id.btn_mall_order_comment_submit)

    private val imageAdapter by lazy { PostPublishImageAdapter(this, MAX_IMAGES) }

    /**
     * List order defines the score: tapping the view at index 2 sets rating to 3. requireNotNull
     * makes the first access throw if the layout lacks any of the five ids.
     */
    private val starViews: List<ImageView> by lazy {
        listOf(
            R.id.iv_mall_order_star_1,
            R.id.iv_mall_order_star_2,
            R.id.iv_mall_order_star_3,
            R.id.iv_mall_order_star_4,
            R.id.iv_mall_order_star_5
        ).map { requireNotNull(findViewById<ImageView>(it)) }
    }

    /**
     * readExtras may call finish when the ids are unusable, but finish does not return, so the
     * remaining setup still runs.
     */
    override fun initView() {
        readExtras()
        setTitle(R.string.mall_order_goods_comment_title)
        setupStars()
        setupImageGrid()
        btnSubmit?.setOnClickListener { onSubmitClick() }
    }

    override fun initData() {
    }

    override fun getLayoutId(): Int = R.layout.activity_mall_order_goods_comment

    /**
     * 图片网格：[PostPublishImageAdapter] + 添加/删除/点击预览 + 拖拽排序。
     */
    private fun setupImageGrid() {
        val rv = rvImages ?: return
        val app = this
        rv.layoutManager = GridLayoutManager(app, 3)
        rv.addItemDecoration(GridSpaceDecoration(app.dp2px(12).toInt()))
        rv.adapter = imageAdapter
        imageAdapter.onAddClick = { selectImages() }
        imageAdapter.onImageClick = { position ->
            val list = imageAdapter.items
            // Skips the add cell, and the index check rejects a position with no item behind it.
            // The preview gets a copy of the items.
            if (!imageAdapter.isAddPosition(position) && position in list.indices) {
                ImagePreviewActivity.start(this, list.toMutableList(), position)
            }
        }
        imageAdapter.onDeleteClick = { position ->
            if (!imageAdapter.isAddPosition(position)) {
                imageAdapter.removeAt(position)
            }
        }
        // Dragging is allowed in all four directions, and swiping is off (swipe flags 0).
        ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT,
            0
        ) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                val fromPosition = viewHolder.bindingAdapterPosition
                val toPosition = target.bindingAdapterPosition
                // Refusing moves from or onto the add cell keeps that cell out of reordering.
                if (imageAdapter.isAddPosition(fromPosition) || imageAdapter.isAddPosition(toPosition)) {
                    return false
                }
                imageAdapter.moveItem(fromPosition, toPosition)
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
        }).attachToRecyclerView(rv)
    }

    /**
     * 打开图片选择，最多选到剩余可添加的张数（总数不超过 9 张）。
     */
    private fun selectImages() {
        // With 6 images already picked, the picker is limited to 3. coerceAtLeast keeps the count
        // from going negative if the items ever exceed the cap.
        val remaining = (MAX_IMAGES - imageAdapter.items.size).coerceAtLeast(0)
        if (remaining <= 0) {
            toast(R.string.mall_order_comment_max_images)
            return
        }
        ImageSelectActivity.start(this, remaining, object : ImageSelectActivity.OnImageSelectListener {
            override fun onSelected(data: List<String>) {
                // An empty selection leaves the grid unchanged.
                if (data.isNotEmpty()) {
                    imageAdapter.addItems(data)
                }
            }

            override fun onCancel() {
                // 用户取消无需提示
            }
        })
    }

    private fun readExtras() {
        val intent = intent
        orderIdStr = intent.getStringExtra(EXTRA_ORDER_ID).orEmpty()
        orderItemId = intent.getIntExtra(EXTRA_ORDER_ITEM_ID, 0)
        productId = intent.getIntExtra(EXTRA_PRODUCT_ID, 0)
        val name = intent.getStringExtra(EXTRA_PRODUCT_NAME).orEmpty()
        val skuName = intent.getStringExtra(EXTRA_SKU_NAME).orEmpty()
        val skuImage = intent.getStringExtra(EXTRA_SKU_IMAGE).orEmpty()
        val price = intent.getDoubleExtra(EXTRA_PRICE, 0.0)

        tvProductName?.text = name
        tvSkuName?.text = skuName
        // Price is shown as the currency prefix string plus formatMoney's two-decimal text.
        tvPrice?.text = getString(R.string.mall_product_price_yen) + formatMoney(price)
        ivSku?.let {
            GlideApp.with(this)
                .load(skuImage)
                .placeholder(R.drawable.placeholder)
                .centerCrop()
                .into(it)
        }

        // The check runs after the header is filled. A blank order id or an item id of 0 or less
        // shows a toast and closes the screen.
        if (orderIdStr.isBlank() || orderItemId <= 0) {
            toast(R.string.mall_order_detail_invalid_id)
            finish()
        }
    }

    private fun setupStars() {
        // Draws the default five lit stars before any listener exists.
        refreshStarImages()
        starViews.forEachIndexed { index, imageView ->
            imageView.setOnClickListener {
                rating = index + 1
                refreshStarImages()
            }
        }
    }

    private fun refreshStarImages() {
        val activeRes = R.drawable.star_hight
        val normalRes = R.drawable.star_gray
        // Lights every index below rating; with rating 3, indices 0 to 2 use star_hight and 3 to 4
        // use star_gray.
        starViews.forEachIndexed { index, iv ->
            iv.setImageResource(if (index < rating) activeRes else normalRes)
        }
    }

    private fun formatMoney(v: Double): String {
        // Negative amounts are clamped to 0, and 12.5 becomes "12.50". The decimal separator
        // follows the device locale.
        return String.format(Locale.getDefault(), "%.2f", max(0.0, v))
    }

    /**
     * 提交评价逻辑：
     * 1. 星级限定在 1~5，校验内容（必填）。
     * 2. 若有图片：先批量上传七牛云拿到 url，再提交评价。
     * 3. 成功后 `setResult(RESULT_OK)` 并 finish。
     */
    private fun onSubmitClick() {
        // Star clicks only produce 1 to 5; coerceIn keeps the score in that range regardless.
        val score = rating.coerceIn(1, 5)
        val comment = etContent?.text?.toString()?.trim().orEmpty()
        if (comment.isEmpty()) {
            toast(R.string.mall_order_comment_content_required)
            return
        }
        val localFiles = imageAdapter.items
        // With no images, the request goes out directly, with no upload dialog and no coroutine.
        if (localFiles.isEmpty()) {
            submitComment(emptyList(), score, comment)
            return
        }

        // The upload dialog is hidden before submitComment shows its own loading dialog, so the
        // two never stack.
        showLoadingDialog(getString(R.string.mall_order_comment_uploading))
        // Decoding and uploading run on the IO dispatcher, and lifecycleScope cancels the work if
        // the activity is destroyed. Any exception, including a failed decode, aborts the whole
        // submission, so no partial image list is ever sent.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val urls = uploadLocalImages(localFiles)
                withContext(Dispatchers.Main) {
                    hideLoadingDialog()
                    submitComment(urls, score, comment)
                }
            } catch (e: Exception) {
                Timber.e(e, "评价图片上传失败")
                withContext(Dispatchers.Main) {
                    hideLoadingDialog()
                    toast(R.string.mall_order_comment_upload_fail)
                }
            }
        }
    }

    /**
     * 通过 [QiniuUploadManager.uploadImageData] 串行上传，保持原次序。
     */
    private suspend fun uploadLocalImages(paths: List<String>): List<String> {
        // Uploads run strictly one after another, so out matches the grid order, including any
        // drag reordering.
        val out = ArrayList<String>()
        paths.forEachIndexed { index, path ->
            val bitmap = decodeBitmapForUpload(path)
                ?: error("decode fail $path")
            val fixed = correctImageOrientation(bitmap, path)
            // A bitmap is recycled only when a new one replaced it: correctImageOrientation
            // returns the same instance when no rotation is needed, and compressBitmap does when
            // no scaling is needed.
            if (fixed != bitmap) bitmap.recycle()
            val compressed = compressBitmap(fixed, 1200, 1200)
            if (compressed != fixed) fixed.recycle()
            val data = bitmapToJpegBytes(compressed)
            compressed.recycle()
            // The timestamp plus index keeps names distinct within one batch, even when two files
            // are named in the same millisecond.
            val name = "order_comment_${System.currentTimeMillis()}_$index.jpg"
            val url = uploadImageDataSuspend(data, name)
            out.add(url)
        }
        return out
    }

    private fun decodeBitmapForUpload(path: String): Bitmap? = try {
        if (path.startsWith("content://")) {
            val uri = Uri.parse(path)
            contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        } else {
            BitmapFactory.decodeFile(File(path).absolutePath)
        }
    } catch (e: Exception) {
        Timber.e(e, "decodeBitmapForUpload")
        null
    }

    /**
     * The orientation is read from the source again, because a decoded Bitmap carries no EXIF
     * data. A missing tag, or a failure to read it, counts as normal orientation.
     */
    private fun correctImageOrientation(bitmap: Bitmap, imagePath: String): Bitmap {
        // 读取 EXIF 失败时按正常方向处理
        val orientation = try {
            if (imagePath.startsWith("content://")) {
                contentResolver.openInputStream(Uri.parse(imagePath))?.use {
                    ExifInterface(it).getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL
                    )
                } ?: ExifInterface.ORIENTATION_NORMAL
            } else {
                ExifInterface(imagePath).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
                )
            }
        } catch (_: Exception) {
            ExifInterface.ORIENTATION_NORMAL
        }
        // Only the three plain rotations are handled; every other value, mirrored ones included,
        // returns the bitmap untouched.
        val rotation = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> return bitmap
        }
        val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
        // A 90 or 270 degree turn swaps width and height in the new bitmap.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    private fun compressBitmap(bitmap: Bitmap, maxWidth: Int, maxHeight: Int): Bitmap {
        // Uses the tighter of the two limits to keep the aspect ratio. A 4000×3000 image gives
        // min(0.3, 0.4) = 0.3 and becomes 1200×900, and images already within 1200×1200 return
        // as-is.
        val ratio = min(maxWidth.toFloat() / bitmap.width, maxHeight.toFloat() / bitmap.height)
        if (ratio >= 1f) return bitmap
        val w = (bitmap.width * ratio).toInt()
        val h = (bitmap.height * ratio).toInt()
        return Bitmap.createScaledBitmap(bitmap, w, h, true)
    }

    private fun bitmapToJpegBytes(bitmap: Bitmap): ByteArray {
        val stream = ByteArrayOutputStream()
        // JPEG at quality 85, encoded fully in memory.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream)
        return stream.toByteArray()
    }

    /**
     * Turns the callback upload into a suspend call: success resumes with the URL, and failure
     * rethrows into the caller's try block. If neither callback fires, the coroutine stays
     * suspended.
     */
    private suspend fun uploadImageDataSuspend(data: ByteArray, fileName: String): String =
        suspendCoroutine { cont ->
            QiniuUploadManager.uploadImageData(
                this,
                data,
                fileName,
                "post",
                successListener = { url -> cont.resume(url) },
                failureListener = { e -> cont.resumeWithException(e) }
            )
        }

    /**
     * 提交评价请求。
     */
    fun submitComment(imageUrls: List<String>, score: Int, comment: String) {
        // Reads the order fields set by readExtras, so it needs initView to have run first.
        showLoadingDialog()
        EasyHttp.post(this)
            .api(
                OrderSubmitCommentApi()
                    .setOrderId(orderIdStr)
                    .setProductId(productId.takeIf { it > 0 })
                    .setOrderItemId(orderItemId)
                    .setScore(score)
                    .setIsAnonymous(0)
                    .setImageUrlArr(imageUrls)
                    .setComment(comment)
                    .build()
            )
            .request(object : HttpCallbackProxy<HttpData<Any>>(this) {
                override fun onHttpSuccess(result: HttpData<Any>) {
                    hideLoadingDialog()
                    // The HTTP call worked but the server reported failure: the server message is
                    // shown, or a generic one if it is empty, and the screen stays open for a
                    // retry.
                    if (!result.isRequestSuccess) {
                        toast(result.message.ifEmpty { getString(R.string.common_unknown_error) })
                        return
                    }
                    // RESULT_OK lets the opener tell a submitted review from a plain back press.
                    setResult(RESULT_OK)
                    finish()
                }

                // Hides the dialog, then hands the error to the proxy's default handling.
                override fun onHttpFail(throwable: Throwable) {
                    hideLoadingDialog()
                    super.onHttpFail(throwable)
                }
            })
    }

}
