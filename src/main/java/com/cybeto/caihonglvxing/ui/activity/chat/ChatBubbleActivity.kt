/*
 * Lets the user pick a chat bubble style from a two-column grid and saves the choice to the
 * server. The bubble list comes from ChatBubbleManager and goes into the adapter. A tap goes to
 * selectBubble, which posts the id through UpdateProfileApi. On success it stores the id, moves
 * the adapter's highlight and broadcasts the change. The bubble id cached in UserCacheManager is
 * shared state: it seeds the first highlight and also stops the current style from being submitted
 * again.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.user.UpdateProfileApi
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.manager.ChatBubbleManager
import com.cybeto.caihonglvxing.manager.UserCacheManager
import com.cybeto.caihonglvxing.ui.adapter.chat.ChatBubbleAdapter
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.core.recycler.GridSpaceDecoration
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy

class ChatBubbleActivity : AppActivity() {

    companion object {
        /**
         * Starts the page with no extras, because the current selection is read from
         * UserCacheManager instead.
         */
        fun start(context: Context) {
            val intent = Intent(context, ChatBubbleActivity::class.java)
            context.startActivity(intent)
        }
    }

    private val recyclerView: RecyclerView? by lazyFindViewById(R.id.rv_bubbles)
    private var adapter: ChatBubbleAdapter? = null

    override fun getLayoutId(): Int = R.layout.activity_chat_bubble

    override fun initView() {
        // 初始化 RecyclerView - 每行两个
        recyclerView?.layoutManager = GridLayoutManager(this, 2)
        // Turns 20 dp into pixels. At density 3.0 this gives 60 px, and toInt drops any fraction.
        val spacing = (20 * resources.displayMetrics.density).toInt()
        recyclerView?.addItemDecoration(GridSpaceDecoration(spacing))

        adapter = ChatBubbleAdapter(this).apply {
            // The highlight is set from the cached id before the list is loaded, so the first
            // render already marks the current bubble.
            setSelectedBubbleId(UserCacheManager.getUserBubbleId())
            onBubbleClickListener = { bubble ->
                selectBubble(bubble)
            }
        }
        recyclerView?.adapter = adapter

        // 加载气泡列表（从 ChatBubbleManager 获取）
        loadBubbles()
    }

    /**
     * Left empty because loadBubbles already runs at the end of initView.
     */
    override fun initData() {
        // 数据在 initView 中加载
    }

    /**
     * 加载气泡列表
     */
    private fun loadBubbles() {
        val bubbles = ChatBubbleManager.getAllBubbles()
        // toMutableList always builds a new list, so the adapter gets a copy rather than the list
        // the manager returned.
        adapter?.setData(bubbles.toMutableList())
    }

    /**
     * 选择气泡
     */
    private fun selectBubble(bubble: ChatBubbleManager.BubbleStyle) {
        // 如果已经选择，不重复提交
        if (bubble.id == UserCacheManager.getUserBubbleId()) {
            // The check uses the cached id, not the adapter's state, so tapping the bubble that is
            // already saved sends no request.
            return
        }

        // 调用修改资料接口设置气泡
        EasyHttp.post(this)
            .api(UpdateProfileApi().setBubbleId(bubble.id).build())
            .request(object : HttpCallbackProxy<HttpData<Any?>>(this) {
                override fun onHttpSuccess(result: HttpData<Any?>) {
                    // A reply that arrives but is not a success goes to the else branch, which
                    // shows the server's message or falls back to a generic failure text.
                    if (result.isRequestSuccess) {
                        // 更新本地缓存
                        UserCacheManager.setUserBubbleId(bubble.id)
                        adapter?.setSelectedBubbleId(bubble.id)
                        // 发送广播通知其他页面更新气泡
                        sendBubbleChangedNotification(bubble.id)
                        toast("已修改")
                    } else {
                        toast(result.getMessage() ?: "修改失败")
                    }
                }

                override fun onHttpFail(throwable: Throwable) {
                    // super runs before the local toast, so the base proxy's own failure handling
                    // is kept.
                    super.onHttpFail(throwable)
                    toast("修改失败，请稍后重试")
                }
            })
    }

    /**
     * 发送气泡变更通知
     */
    private fun sendBubbleChangedNotification(bubbleId: String) {
        Log.d("ChatBubbleActivity", "========== 发送气泡变更通知 ==========")
        Log.d("ChatBubbleActivity", "bubbleId: $bubbleId")
        Log.d("ChatBubbleActivity", "action: ChatBubbleChangedNotification")
        
        // Receivers must listen for this exact action string and read the id under the "bubble_id"
        // key.
        val intent = Intent("ChatBubbleChangedNotification")
        intent.putExtra("bubble_id", bubbleId)
        // If sendBroadcast throws, the error is only logged, so the "已修改" toast after this call
        // still appears.
        try {
            sendBroadcast(intent)
            Log.d("ChatBubbleActivity", "广播发送成功")
        } catch (e: Exception) {
            Log.e("ChatBubbleActivity", "发送广播失败: ${e.message}", e)
        }
    }
}
