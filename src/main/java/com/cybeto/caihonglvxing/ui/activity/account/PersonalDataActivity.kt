/*
 * The activity shows the signed-in user's profile as a column of setting rows. Each row opens its
 * own editor screen, and the avatar can be replaced by picking, cropping and uploading an image.
 * On start and on every resume it requests the base user info and the album list; their callbacks
 * fill the rows' end texts, copy fields into UserCacheManager, and update province, city and
 * currentAvatarUrl. Editors get their starting values by parsing the rows' shown text back, so
 * display formats and option lists must match the parsing in onClick. The avatar path is onClick →
 * resolveImagePath → cropImageFile → uCropResultLauncher → onAvatarCropped → uploadImageFile →
 * saveAvatar, with pendingCropOutputFile holding the temporary crop file between steps.
 */
package com.cybeto.caihonglvxing.ui.activity.account

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.aop.SingleClick
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.album.GetMyAlbumApi
import com.cybeto.caihonglvxing.http.api.user.GetBaseUserInfoApi
import com.cybeto.caihonglvxing.http.api.user.UpdateProfileApi
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.manager.QiniuUploadManager
import com.cybeto.caihonglvxing.manager.UserCacheManager
import com.cybeto.caihonglvxing.other.AppUtils
import com.cybeto.caihonglvxing.ui.activity.common.ImageSelectActivity
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.custom.widget.layout.SettingBar
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy
import com.yalantis.ucrop.UCrop
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class PersonalDataActivity : AppActivity() {

    private var avatarUrl: Uri? = null

    /**
     * Every view field is nullable and every use goes through ?., so a row missing from the layout
     * is skipped instead of failing.
     */
    private val avatarLayout: ViewGroup? by lazyFindViewById(R.id.fl_person_data_avatar)
    private val avatarView: ImageView? by lazyFindViewById(R.id.iv_person_data_avatar)
    private val usernameView: SettingBar? by lazyFindViewById(R.id.sb_person_data_username)
    private val birthdayView: SettingBar? by lazyFindViewById(R.id.sb_person_data_birthday)
    private val heightWeightView: SettingBar? by lazyFindViewById(R.id.sb_person_data_height_weight)
    private val addressView: SettingBar? by lazyFindViewById(R.id.sb_person_data_address)
    private val albumView: SettingBar? by lazyFindViewById(R.id.sb_person_data_album)
    private val introView: SettingBar? by lazyFindViewById(R.id.sb_person_data_intro)
    private val roleView: SettingBar? by lazyFindViewById(R.id.sb_person_data_role)
    private val relationStatusView: SettingBar? by lazyFindViewById(R.id.sb_person_data_relation_status)
    private val intentionView: SettingBar? by lazyFindViewById(R.id.sb_person_data_intention)

    // 省市数据
    private var province: String = "广东省"
    /**
     * province and city are only replaced together in loadUserInfo when the server sends both
     * habitat fields; until then EditAddressActivity receives these defaults.
     */
    private var city: String = "广州市"
    private var area: String = "天河区"

    // 当前头像URL
    private var currentAvatarUrl: String? = null

    // 角色、感情状态、意向的选项（下标即接口中的取值）
    private val roleOptions = listOf("暂不填写", "0", "偏0", "0.5", "偏1", "1", "Side")
    /**
     * For each list, index 0 is also what gets shown for an out-of-range server value, so reading
     * a shown "暂不填写" back gives 0.
     */
    private val relationStatusOptions = listOf("暂不填写", "单身", "恋爱中", "开放关系")
    /**
     * Intention is multi-valued: the server sends a list of indices into this list, shown joined
     * by a full-width comma.
     */
    private val intentionOptions = listOf("暂不填写", "找对象", "短期交往", "找饭搭子", "找驴友", "找健身搭子")

    override fun getLayoutId(): Int {
        return R.layout.personal_data_activity
    }

    /**
     * One drawable instance, chosen by layout direction, is shared by all nine rows as their end
     * icon.
     */
    override fun initView() {
        // 适配 RTL 箭头
        val arrowRes = if (resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            R.drawable.arrows_left_ic
        } else {
            R.drawable.arrows_right_ic
        }
        val arrow = getDrawable(arrowRes)
        usernameView?.setEndDrawable(arrow)
        birthdayView?.setEndDrawable(arrow)
        heightWeightView?.setEndDrawable(arrow)
        addressView?.setEndDrawable(arrow)
        albumView?.setEndDrawable(arrow)
        introView?.setEndDrawable(arrow)
        roleView?.setEndDrawable(arrow)
        relationStatusView?.setEndDrawable(arrow)
        intentionView?.setEndDrawable(arrow)

        // avatarView is registered as well as avatarLayout; onClick forwards its click so both
        // start the same avatar flow.
        setOnClickListener(
            avatarLayout,
            avatarView,
            usernameView,
            birthdayView,
            heightWeightView,
            addressView,
            albumView,
            introView,
            roleView,
            relationStatusView,
            intentionView
        )
    }

    /**
     * Rows are first reset to blank text and the bundled default avatar, then the two requests
     * fill them when their responses arrive.
     */
    override fun initData() {
        // 默认显示空值
        avatarView?.let {
            GlideApp.with(this)
                .load(R.drawable.default_avatar)
                .placeholder(R.drawable.default_avatar)
                .error(R.drawable.default_avatar)
                .transform(MultiTransformation(CenterCrop(), CircleCrop()))
                .into(it)
        }
        usernameView?.setEndText("")
        birthdayView?.setEndText("")
        heightWeightView?.setEndText("")
        addressView?.setEndText("")
        // The album row starts at "0张" rather than blank, the same text loadAlbumCount shows on
        // failure.
        albumView?.setEndText("0张")
        introView?.setEndText("")
        roleView?.setEndText("")
        relationStatusView?.setEndText("")
        intentionView?.setEndText("")

        // 加载用户数据
        loadUserInfo()
        loadAlbumCount()
    }

    /**
     * The same two requests run on every resume, so values changed while another screen was in
     * front, such as an editor, are shown on return.
     */
    override fun onResume() {
        super.onResume()
        // 刷新用户信息
        loadUserInfo()
        loadAlbumCount()
    }

    private fun loadUserInfo() {
        // 通过接口请求用户信息
        EasyHttp.get(this).api(GetBaseUserInfoApi())
            .request(object : HttpCallbackProxy<HttpData<GetBaseUserInfoApi.UserBean?>>(this) {
                override fun onHttpSuccess(result: HttpData<GetBaseUserInfoApi.UserBean?>) {
                    // Nothing is changed when the request is not successful or data is null, so
                    // the rows keep whatever they showed before.
                    if (result.isRequestSuccess) {
                        result.getData()?.let { user ->
                            // 显示并更新用户名
                            user.username?.let { username ->
                                usernameView?.setEndText(username)
                            }
                            // 显示并更新头像
                            user.avatar?.let { avatar ->
                                // 保存到 UserCacheManager
                                UserCacheManager.setUserAvatar(avatar)
                                // currentAvatarUrl is only logged in cropImageFile and set again
                                // in saveAvatar; the image itself is loaded straight from the
                                // server URL.
                                currentAvatarUrl = avatar
                                avatarView?.let { iv ->
                                    GlideApp.with(this@PersonalDataActivity)
                                        .load(avatar)
                                        .transform(MultiTransformation(CenterCrop(), CircleCrop()))
                                        .into(iv)
                                }
                            }
                            // 保存泡泡号到 UserCacheManager
                            UserCacheManager.setUserBubbleId(user.bubble_id.toString())
                            // Phone, weight and height are cached unconditionally, while birthday
                            // and the habitat fields are only written when non-null, so a null
                            // there never overwrites a cached value.
                            UserCacheManager.setUserPhone(user.phone)
                            if (user.birthday != null) {
                                UserCacheManager.setUserBirthday(user.birthday)
                            }
                            UserCacheManager.setUserWeight(user.weight)
                            UserCacheManager.setUserHeight(user.height)
                            if (user.habitat_province != null) {
                                UserCacheManager.setUserHabitatProvince(user.habitat_province.toString())
                            }
                            if (user.habitat_city != null) {
                                UserCacheManager.setUserHabitatCity(user.habitat_city.toString())
                            }
                            // 显示出生日期
                            user.birthday?.let { birthday ->
                                birthdayView?.setEndText(birthday)
                            }
                            // 显示身高体重
                            if (user.height > 0 && user.weight > 0) {
                                // The "170cm / 60kg" format written here is what the height/weight
                                // branch of onClick splits on " / " and strips "cm"/"kg" from;
                                // changing one requires changing the other.
                                heightWeightView?.setEndText("${user.height}cm / ${user.weight}kg")
                            }
                            // 显示现居地
                            if (user.habitat_province != null && user.habitat_city != null) {
                                // Both fields must be non-null, so a half-filled address leaves
                                // the row and the stored province/city unchanged.
                                province = user.habitat_province
                                city = user.habitat_city
                                addressView?.setEndText("${province} ${city}")
                            }
                            // 显示个人简介
                            user.intro?.let { intro ->
                                introView?.setEndText(intro)
                            }
                            // 显示角色
                            val roleText = getRoleTextFromIndex(user.role)
                            // An unknown role value, e.g. 9, shows roleOptions[0] instead of
                            // failing.
                            roleView?.setEndText(roleText)
                            // 显示感情状态
                            val relationStatusText = getRelationStatusTextFromIndex(user.relation_status)
                            relationStatusView?.setEndText(relationStatusText)
                            // 显示意向
                            if (user.intention.isNotEmpty()) {
                                // An empty intention list leaves the row at its previous text
                                // instead of blanking it.
                                val intentionText = getIntentionTextFromList(user.intention)
                                intentionView?.setEndText(intentionText)
                            }
                        }
                    }
                }
            })
    }

    @SingleClick
    override fun onClick(view: View) {
        // Only this branch starts the image flow; the avatarView branch calls back into it.
        if (view === avatarLayout) {
            // 选择头像 - 从图片库选择
            ImageSelectActivity.start(this, object : ImageSelectActivity.OnImageSelectListener {
                override fun onSelected(data: List<String>) {
                    // Only the first selected path is used; an empty selection does nothing.
                    if (data.isNotEmpty()) {
                        val imagePath = data[0]
                        resolveImagePath(imagePath) { resolvedPath ->
                            cropImageFile(resolvedPath)
                        }
                    }
                }
                
                override fun onCancel() {
                    super.onCancel()
                }
            })
        } else if (view === avatarView) {
            // Re-enters onClick with avatarLayout so the avatar-picking logic lives in one branch.
            avatarLayout?.let { onClick(it) }
        } else if (view === usernameView) {
            // 编辑昵称（使用 endText 作为当前用户名；未加载时为空）
            val currentUsername: CharSequence = usernameView?.endText ?: ""
            EditUsernameActivity.start(this, currentUsername as String)
        } else if (view === birthdayView) {
            // 编辑出生日期（使用 endText 作为当前日期；未加载时为空）
            val currentBirthday: CharSequence = birthdayView?.endText ?: ""
            EditBirthdayActivity.start(this, currentBirthday as String)
        } else if (view === heightWeightView) {
            // 编辑身高体重
            val heightWeightText = heightWeightView?.endText?.toString() ?: ""
            var currentHeight: Int? = null
            var currentWeight: Int? = null
            // Worked example: "170cm / 60kg" splits into "170cm" and "60kg", giving 170 and 60.
            // Any text that doesn't split into exactly two parts, or a part that isn't a number,
            // leaves that value null for the editor.
            if (heightWeightText.isNotEmpty()) {
                try {
                    val parts = heightWeightText.split(" / ")
                    if (parts.size == 2) {
                        val heightStr = parts[0].replace("cm", "").trim()
                        val weightStr = parts[1].replace("kg", "").trim()
                        currentHeight = heightStr.toIntOrNull()
                        currentWeight = weightStr.toIntOrNull()
                    }
                } catch (_: Exception) {
                }
            }
            EditHeightWeightActivity.start(this, currentHeight, currentWeight)
        } else if (view === addressView) {
            // 编辑现居住地
            EditAddressActivity.start(this, province, city)
        } else if (view === albumView) {
            // 进入图片库管理页面
            MyAlbumActivity.start(this)
        } else if (view === introView) {
            // 编辑个人简介
            val currentIntro: CharSequence = introView?.endText ?: ""
            EditIntroActivity.start(this, currentIntro as String)
        } else if (view === roleView) {
            // 编辑角色
            val roleText = roleView?.endText?.toString() ?: ""
            // Text not found in roleOptions gives null, which falls back to 0 for the editor.
            val currentRole = getRoleIndexFromText(roleText)
            EditRoleActivity.start(this, currentRole ?: 0)
        } else if (view === relationStatusView) {
            // 编辑感情状态
            val relationStatusText = relationStatusView?.endText?.toString() ?: ""
            val currentRelationStatus = getRelationStatusIndexFromText(relationStatusText)
            EditRelationStatusActivity.start(this, currentRelationStatus ?: 0)
        } else if (view === intentionView) {
            // 编辑意向
            val intentionText = intentionView?.endText?.toString() ?: ""
            // Passes null when the row is empty or no label matches, otherwise the indices parsed
            // from the shown labels.
            val currentIntentionList = getIntentionListFromText(intentionText)
            EditIntentionActivity.start(this, currentIntentionList)
        }
    }

    /**
     * Example: 3 gives "0.5"; -1 or 7 give "暂不填写".
     */
    private fun getRoleTextFromIndex(roleIndex: Int): String {
        return if (roleIndex >= 0 && roleIndex < roleOptions.size) {
            roleOptions[roleIndex]
        } else {
            roleOptions[0]
        }
    }

    /**
     * Reverse of getRoleTextFromIndex: "Side" gives 6, unknown text gives null.
     */
    private fun getRoleIndexFromText(roleText: String): Int? {
        val index = roleOptions.indexOf(roleText)
        return if (index >= 0) index else null
    }

    /**
     * Same bounds rule as roles: 2 gives "恋爱中", anything outside 0..3 gives "暂不填写".
     */
    private fun getRelationStatusTextFromIndex(relationStatusIndex: Int): String {
        return if (relationStatusIndex >= 0 && relationStatusIndex < relationStatusOptions.size) {
            relationStatusOptions[relationStatusIndex]
        } else {
            relationStatusOptions[0]
        }
    }

    /**
     * Exact match only; "单身" gives 1, any other text gives null.
     */
    private fun getRelationStatusIndexFromText(relationStatusText: String): Int? {
        val index = relationStatusOptions.indexOf(relationStatusText)
        return if (index >= 0) index else null
    }

    /**
     * Out-of-range indices are dropped rather than shown. Example: [1, 3, 99] gives "找对象，找饭搭子".
     */
    private fun getIntentionTextFromList(intentionList: List<Int>): String {
        if (intentionList.isEmpty()) return ""
        val texts = intentionList.mapNotNull { index ->
            if (index >= 0 && index < intentionOptions.size) {
                intentionOptions[index]
            } else {
                null
            }
        }.filter { it.isNotEmpty() }
        return texts.joinToString("，")
    }

    /**
     * Splits on both the full-width and ASCII comma and trims each piece, then drops labels not in
     * intentionOptions. Example: "找对象，找驴友" gives [1, 4]; "" or only unknown labels give null.
     */
    private fun getIntentionListFromText(intentionText: String): List<Int>? {
        if (intentionText.isEmpty()) return null
        val texts = intentionText.split("，", ",").map { it.trim() }
        val indices = texts.mapNotNull { text ->
            val index = intentionOptions.indexOf(text)
            if (index >= 0) index else null
        }
        return if (indices.isNotEmpty()) indices else null
    }

    /**
     * 将 content:// URI 转换为文件路径后回调，普通路径直接回调
     */
    private fun resolveImagePath(imagePath: String, onResolved: (String) -> Unit) {
        if (imagePath.startsWith("content://")) {
            // 在IO线程中处理文件转换
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    val uri = Uri.parse(imagePath)
                    val file = AppUtils.uriToFile(this@PersonalDataActivity, uri)
                    if (file != null && file.exists()) {
                        withContext(Dispatchers.Main) {
                            onResolved(file.absolutePath)
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            toast("无法加载选中的图片，请重试")
                        }
                    }
                } catch (e: Exception) {
                    Timber.e("PersonalDataActivity 转换 URI 时出错%s", e.toString())
                    withContext(Dispatchers.Main) {
                        toast("处理图片失败：${e.message}")
                    }
                }
            }
            return
        }
        onResolved(imagePath)
    }

    /**
     * Holds the crop destination from cropImageFile until the crop result arrives; each failure,
     * cancel and start-error branch deletes it and sets it to null, and onAvatarCropped clears it
     * before handing the file to the upload.
     */
    private var pendingCropOutputFile: File? = null

    /**
     * Registered in the property initializer so the launcher exists before the activity starts,
     * which registerForActivityResult requires. RESULT_OK with an output Uri continues to
     * onAvatarCropped; other outcomes remove the pending file.
     */
    private val uCropResultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == RESULT_OK) {
                // Reads the output Uri that uCrop put into the result intent.
                val output = UCrop.getOutput(result.data!!)
                if (output == null) {
                    pendingCropOutputFile?.delete()
                    pendingCropOutputFile = null
                    toast("裁剪失败，请重试")
                } else {
                    onAvatarCropped(output)
                }
            } else if (result.resultCode == UCrop.RESULT_ERROR) {
                // The error from the result intent may be null, so the toast falls back to "未知错误".
                val cropError = UCrop.getError(result.data!!)
                Timber.e(cropError, "uCrop 裁剪失败")
                pendingCropOutputFile?.delete()
                pendingCropOutputFile = null
                val hint = cropError?.message ?: "未知错误"
                toast("裁剪失败：$hint")
            } else {
                pendingCropOutputFile?.delete()
                pendingCropOutputFile = null
            }
        }

    /**
     * 裁剪图片文件，然后上传
     */
    private fun cropImageFile(imagePath: String) {
        // Reached only with a file-system path, after resolveImagePath; the logs record the file's
        // state before any checks.
        Timber.d("PersonalDataActivity === 开始处理图片 ===")
        Timber.d("PersonalDataActivity 原始路径: ${imagePath}")
        Timber.d("PersonalDataActivity 当前头像URL: $currentAvatarUrl")

        val imageFile = File(imagePath)
        Timber.d("PersonalDataActivity 文件路径: ${imageFile.absolutePath}")
        Timber.d("PersonalDataActivity 文件是否存在: ${imageFile.exists()}")
        Timber.d("PersonalDataActivity 是否为文件: ${imageFile.isFile}")
        Timber.d("PersonalDataActivity 文件大小: ${imageFile.length()} bytes")
        Timber.d("PersonalDataActivity 文件可读: ${imageFile.canRead()}")

        // Missing files and directories are rejected here so uCrop is never started on an invalid
        // source.
        if (!imageFile.exists()) {
            Timber.e("PersonalDataActivity 图片文件不存在: ${imageFile.absolutePath}")
            toast("图片文件不存在: ${imageFile.absolutePath}")
            return
        }
        if (!imageFile.isFile) {
            Timber.e("PersonalDataActivity 路径不是文件: ${imageFile.absolutePath}")
            toast("选择的路径不是文件")
            return
        }

        // A leftover file from an earlier crop that never returned is deleted first, so only one
        // temporary crop file is tracked at a time.
        pendingCropOutputFile?.delete()
        pendingCropOutputFile = null

        // The millisecond timestamp gives each crop its own name in cacheDir, e.g.
        // avatar_crop_1700000000000.jpg.
        val cropOut = File(cacheDir, "avatar_crop_${System.currentTimeMillis()}.jpg")
        pendingCropOutputFile = cropOut

        val sourceUri = Uri.fromFile(imageFile)
        val destinationUri = Uri.fromFile(cropOut)

        // JPEG output at quality 92 matches the .jpg name of the destination file.
        val options = UCrop.Options().apply {
            setCircleDimmedLayer(false)
            setShowCropGrid(true)
            setCompressionFormat(Bitmap.CompressFormat.JPEG)
            setCompressionQuality(92)
        }

        try {
            // Forces a square crop scaled to at most 800×800; the result comes back through
            // uCropResultLauncher, not onActivityResult.
            UCrop.of(sourceUri, destinationUri)
                .withAspectRatio(1f, 1f)
                .withMaxResultSize(800, 800)
                .withOptions(options)
                .start(this, uCropResultLauncher)
        } catch (e: Exception) {
            Timber.e(e, "启动 uCrop 失败")
            pendingCropOutputFile?.delete()
            pendingCropOutputFile = null
            toast("启动裁剪失败：${e.message ?: "未知错误"}")
        }
    }

    /**
     * Prefers the tracked pending file and only falls back to the path of the result Uri when that
     * file is missing. Clearing the field hands the file over to the upload, which deletes it.
     */
    private fun onAvatarCropped(resultUri: Uri) {
        val croppedFile = pendingCropOutputFile?.takeIf { it.exists() && it.isFile }
            ?: resultUri.path?.takeIf { !it.isNullOrBlank() }?.let { File(it) }
        pendingCropOutputFile = null

        if (croppedFile == null || !croppedFile.exists() || !croppedFile.isFile) {
            toast("裁剪结果无效，请重试")
            return
        }
        // deleteAfterUpload = true makes the upload remove the crop output on both success and
        // failure.
        uploadImageFile(croppedFile, deleteAfterUpload = true)
    }

    /**
     * @param deleteAfterUpload 为 true 时上传完成后删除临时文件（裁剪输出）
     */
    private fun uploadImageFile(imageFile: File, deleteAfterUpload: Boolean = false) {
        // The third argument "common" is passed through to QiniuUploadManager unchanged.
        Timber.d("PersonalDataActivity === 开始上传图片 ===")
        Timber.d("PersonalDataActivity 文件路径: ${imageFile.absolutePath}")
        // Example: a 204800-byte file logs as 204800 bytes (200 KB), using integer division.
        Timber.d("PersonalDataActivity 文件大小: ${imageFile.length()} bytes (${imageFile.length() / 1024} KB)")
        toast("正在上传头像...")

        // Progress is reported as a fraction, so 0.456 is logged as 45%.
        QiniuUploadManager.uploadImage(
            this,
            imageFile,
            "common",
            { progress: Double ->
                Timber.d("PersonalDataActivity 上传进度: ${(progress * 100).toInt()}%")
            },
            { url: String ->
                Timber.d("PersonalDataActivity === 上传成功 ===")
                Timber.d("PersonalDataActivity 头像URL: $url")
                // Deletion errors are caught and only logged, so a failed delete never stops
                // saveAvatar.
                if (deleteAfterUpload) {
                    runCatching { imageFile.delete() }.onFailure {
                        Timber.w(it, "删除裁剪缓存文件失败")
                    }
                }
                saveAvatar(url)
            },
            { ex: Throwable ->
                Timber.e("PersonalDataActivity=== 上传失败 ===%s", ex.toString())
                Timber.e("PersonalDataActivity 错误信息: ${ex.message}")
                Timber.e("PersonalDataActivity 错误类型: ${ex.javaClass.simpleName}")
                // The temporary file is removed on failure too, so a retry must crop again from
                // the source image.
                if (deleteAfterUpload) {
                    runCatching { imageFile.delete() }.onFailure {
                        Timber.w(it, "删除裁剪缓存文件失败")
                    }
                }
                toast("上传失败：${ex.message}")
            }
        )
    }

    /**
     * 保存头像到服务器
     */
    private fun saveAvatar(avatarUrl: String) {
        // Only after the server accepts the new URL is the avatar redrawn, currentAvatarUrl
        // updated and the user info reloaded; a refused or failed save leaves the old avatar
        // showing.
        EasyHttp.post(this)
            .api(UpdateProfileApi().setAvatar(avatarUrl).build())
            .request(object : HttpCallbackProxy<HttpData<Any>>(this) {
                override fun onHttpSuccess(result: HttpData<Any>) {
                    if (result.isRequestSuccess()) {
                        toast("头像保存成功")
                        // 更新当前显示的头像
                        currentAvatarUrl = avatarUrl
                        avatarView?.let { iv ->
                            GlideApp.with(this@PersonalDataActivity)
                                .load(avatarUrl)
                                .transform(MultiTransformation(CenterCrop(), CircleCrop()))
                                .into(iv)
                        }
                        // 刷新用户信息
                        loadUserInfo()
                    } else {
                        // Falls back to "保存失败" when the server sends no message.
                        toast(result.message ?: "保存失败")
                    }
                }

                override fun onHttpFail(throwable: Throwable) {
                    super.onHttpFail(throwable)
                    toast("保存失败，请稍后重试")
                }
            })
    }

    /**
     * The row shows the number of items returned by GetMyAlbumApi; an unsuccessful response or a
     * failed request both show "0张".
     */
    private fun loadAlbumCount() {
        EasyHttp.get(this).api(GetMyAlbumApi())
            .request(object : HttpCallbackProxy<HttpData<List<GetMyAlbumApi.AlbumItem>>>(this) {
                override fun onHttpSuccess(result: HttpData<List<GetMyAlbumApi.AlbumItem>>) {
                    if (result.isRequestSuccess()) {
                        // Null data is counted as an empty album, so it shows "0张".
                        val albumList = result.getData() ?: emptyList()
                        val count = albumList.size
                        albumView?.setEndText("${count}张")
                    } else {
                        albumView?.setEndText("0张")
                    }
                }

                override fun onHttpFail(throwable: Throwable) {
                    // 加载失败时显示默认值
                    albumView?.setEndText("0张")
                }
            })
    }
}
