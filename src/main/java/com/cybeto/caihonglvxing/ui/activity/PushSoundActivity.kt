/*
 * Lists push notification sounds from the server, lets the user pick one with a short preview, and
 * keeps the choice in sync with UserCacheManager and the profile API. Each tap writes the new
 * sound id and name to the cache at once. Each onStop posts UpdateProfileApi when the selection
 * differs from originalSoundId, then releases the player. selectedSoundId and originalSoundId are
 * shared by the tap handler, the list callback and the save callback. originalSoundId moves only
 * when the default sound is adopted or a save succeeds.
 */
package com.cybeto.caihonglvxing.ui.activity

import android.media.MediaPlayer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.user.PushSoundListApi
import com.cybeto.caihonglvxing.http.api.user.UpdateProfileApi
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.manager.PushSoundPlayer
import com.cybeto.caihonglvxing.manager.UserCacheManager
import com.cybeto.caihonglvxing.ui.adapter.setting.PushSoundAdapter
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy

/**
 * 推送提示音页面。
 */
class PushSoundActivity : AppActivity() {

    private val recycler by lazyFindViewById<RecyclerView>(R.id.rv_push_sounds)
    private var adapter: PushSoundAdapter? = null
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Holds the current choice, where 0 means no valid selection.
     */
    private var selectedSoundId: Int = 0
    /**
     * Serves as the baseline that decides whether onStop needs to save.
     */
    private var originalSoundId: Int = 0
    /**
     * Names the fallback sound to use when nothing valid is selected. The match ignores case.
     */
    private val defaultSoundName = "alert.mp3"

    override fun getLayoutId(): Int = R.layout.push_sound_activity

    override fun initView() {
        setTitle("推送提示音")
        selectedSoundId = UserCacheManager.getUserPushSoundId()
        originalSoundId = selectedSoundId
        recycler?.layoutManager = LinearLayoutManager(this)
        recycler?.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        adapter = PushSoundAdapter().apply {
            setSelectedSoundId(selectedSoundId)
            // A tap updates the field, the adapter highlight and the cache, then previews the
            // sound.
            onItemClick = { item ->
                selectedSoundId = item.soundId
                setSelectedSoundId(selectedSoundId)
                // 立即写入本地缓存
                UserCacheManager.setUserPushSoundId(selectedSoundId)
                item.resourceName?.let { UserCacheManager.setUserPushSoundName(it) }
                playSound(item.resourceName)
            }
        }
        recycler?.adapter = adapter
    }

    override fun initData() {
        loadSounds()
    }

    /**
     * Runs on every stop, including going to the background, not only when leaving.
     */
    override fun onStop() {
        super.onStop()
        // 退出页面即保存选择
        saveSelectedSoundIfNeeded()
        releasePlayer()
    }

    private fun loadSounds() {
        EasyHttp.get(this)
            .api(PushSoundListApi())
            .request(object : HttpCallbackProxy<HttpData<List<PushSoundListApi.Bean>>>(this) {
                override fun onHttpSuccess(result: HttpData<List<PushSoundListApi.Bean>>) {
                    if (result.isRequestSuccess()) {
                        // Null entries are dropped. An empty list only shows a toast and leaves
                        // the adapter unchanged.
                        val list = result.getData().orEmpty().filterNotNull()
                        if (list.isEmpty()) {
                            toast("暂无提示音")
                        } else {
                            adapter?.setData(list)
                            // 兜底：当前选中不在列表里时，默认回到 alert.mp3（若存在）
                            if (selectedSoundId != 0 && list.none { it.soundId == selectedSoundId }) {
                                selectedSoundId = 0
                            }
                            // 同步本地缓存名称
                            val selected = list.firstOrNull { it.soundId == selectedSoundId }
                            // A found item with a name refreshes the cached name. Failing that, a
                            // 0 selection tries to adopt alert.mp3.
                            if (selected != null && !selected.resourceName.isNullOrEmpty()) {
                                UserCacheManager.setUserPushSoundName(selected.resourceName)
                            } else if (selectedSoundId == 0) {
                                list.firstOrNull { it.resourceName?.equals(defaultSoundName, true) == true }?.let { item ->
                                    selectedSoundId = item.soundId
                                    // The default is adopted as the baseline too, so picking it
                                    // this way does not trigger a save on stop. If alert.mp3 is
                                    // absent, the selection stays 0.
                                    originalSoundId = selectedSoundId
                                    UserCacheManager.setUserPushSoundId(selectedSoundId)
                                    item.resourceName?.let { UserCacheManager.setUserPushSoundName(it) }
                                }
                            }
                            // Applied after any fallback so the highlight matches the final
                            // selection.
                            adapter?.setSelectedSoundId(selectedSoundId)
                        }
                    } else {
                        toast(result.getMessage())
                    }
                }

                override fun onHttpFail(throwable: Throwable) {
                    super.onHttpFail(throwable)
                    toast("获取提示音失败")
                }
            })
    }

    private fun playSound(resourceName: String?) {
        if (resourceName.isNullOrEmpty()) return
        // A result of 0 means the name could not be resolved to a sound resource.
        val resId = PushSoundPlayer.resolveSoundResId(this, resourceName)
        if (resId == 0) {
            toast("找不到音频文件")
            return
        }
        // Releasing first stops any earlier preview, so only one plays at a time.
        releasePlayer()
        // If MediaPlayer.create returns null, mediaPlayer stays null. Otherwise the player
        // releases itself when playback completes.
        mediaPlayer = MediaPlayer.create(this, resId)?.apply {
            setOnCompletionListener { releasePlayer() }
            start()
        }
    }

    private fun saveSelectedSoundIfNeeded() {
        // No request is sent when the choice is back at the baseline, for example when the user
        // taps away and then returns to the original sound.
        if (selectedSoundId == originalSoundId) return

        EasyHttp.post(this)
            .api(
                UpdateProfileApi()
                    .setPushSoundId(selectedSoundId)
                    .build()
            )
            .request(object : HttpCallbackProxy<HttpData<Any>>(this) {
                override fun onHttpSuccess(result: HttpData<Any>) {
                    if (result.isRequestSuccess()) {
                        UserCacheManager.setUserPushSoundId(selectedSoundId)
                        // Moving the baseline stops the next onStop from posting the same id
                        // again.
                        originalSoundId = selectedSoundId
                        toast("已保存")
                    } else {
                        // A failure leaves the baseline unchanged, so the next onStop tries again.
                        toast(result.getMessage() ?: "保存失败")
                    }
                }

                override fun onHttpFail(throwable: Throwable) {
                    super.onHttpFail(throwable)
                    toast("保存失败，请稍后重试")
                }
            })
    }

    private fun releasePlayer() {
        mediaPlayer?.release()
        // Setting it to null makes later calls do nothing.
        mediaPlayer = null
    }
}
