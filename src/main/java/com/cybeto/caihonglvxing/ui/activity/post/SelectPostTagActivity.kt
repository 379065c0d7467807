/*
 * Lets the user pick post tags from server-defined categories and returns the choice to the
 * calling activity. The caller opens it with start() and passes the IDs already chosen. initData
 * hands those IDs to the adapter, which holds all selection state, and then loadTags fetches the
 * categories. Tags appear in a four-column grid where each category header fills a whole row.
 * Submit reads the adapter's selection and returns it with RESULT_OK.
 */
package com.cybeto.caihonglvxing.ui.activity.post

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.dynamic.GetPostTagsApi
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.ui.activity.chat.ChatActivity
import com.cybeto.caihonglvxing.ui.adapter.PostTagSelectAdapter
import com.hjq.bar.OnTitleBarListener
import com.hjq.bar.TitleBar
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy

/**
 * 选择动态标签页
 *
 * - 标签数据来自 API，按分类分组
 * - 展示为网格，每行4个，分类标题占满一行
 * - 保存后返回所选标签的 ID 和名称
 */
class SelectPostTagActivity : AppActivity() {

    companion object {
        const val RESULT_KEY_SELECTED_IDS = "result_selected_ids"
        const val RESULT_KEY_SELECTED_NAMES = "result_selected_names"
        private const val INTENT_KEY_SELECTED_IDS = "selected_ids"

        /**
         * IDs are wrapped in an ArrayList because Intent extras take ArrayList<Integer>. The
         * result arrives in the caller's onActivityResult under requestCode.
         */
        fun start(context: Activity, requestCode: Int, selectedIds: List<Int> = emptyList()) {
            val intent = Intent(context, SelectPostTagActivity::class.java).apply {
                putIntegerArrayListExtra(INTENT_KEY_SELECTED_IDS, ArrayList(selectedIds))
            }
            context.startActivityForResult(intent, requestCode)
        }
    }

    private val rvTags: RecyclerView? by lazy { findViewById(R.id.rv_tags) }
    private val btnSubmit: Button? by lazy { findViewById(R.id.btn_submit) }
    private val tvCustomerService: TextView? by lazy { findViewById(R.id.tv_customer_service) }

    /**
     * The adapter keeps both the sections and the selected IDs; this activity only seeds and reads
     * them.
     */
    private val adapter = PostTagSelectAdapter()

    override fun getLayoutId(): Int = R.layout.activity_select_post_tag

    override fun initView() {
        acquireTitleBar()?.setOnTitleBarListener(object : OnTitleBarListener {
            override fun onLeftClick(titleBar: TitleBar) { finish() }
            override fun onTitleClick(titleBar: TitleBar) {}
            override fun onRightClick(titleBar: TitleBar) {}
        })

        val layoutManager = GridLayoutManager(this, 4)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // A header takes all 4 spans. With 6 tags per category, the header fills one row,
                // the tags fill a row of 4 and a row of 2, and the next header starts a new row.
                return if (adapter.isHeader(position)) 4 else 1
            }
        }
        rvTags?.layoutManager = layoutManager
        rvTags?.adapter = adapter

        btnSubmit?.setOnClickListener { saveAndFinish() }

        tvCustomerService?.setOnClickListener {
            // 进入客服会话
            ChatActivity.start(this, null, "2", "客服")
        }

        // Messages the adapter raises through onLimitMessage are shown as toasts.
        adapter.onLimitMessage = { msg ->
            toast(msg)
        }
    }

    override fun initData() {
        // 从 Intent 中获取已选标签 ID
        val selectedIds = intent.getIntegerArrayListExtra(INTENT_KEY_SELECTED_IDS) ?: arrayListOf()
        // Selection is seeded before the request, so the initial IDs are in place when setSections
        // fills the grid.
        adapter.setSelectedIds(selectedIds)
        loadTags()
    }

    /**
     * 加载标签列表
     */
    private fun loadTags() {
        showLoadingDialog("加载中...")
        EasyHttp.get(this)
            .api(GetPostTagsApi())
            .request(object : HttpCallbackProxy<HttpData<List<GetPostTagsApi.TagCategory>>>(this) {
                override fun onHttpSuccess(result: HttpData<List<GetPostTagsApi.TagCategory>>) {
                    hideLoadingDialog()
                    // A null data payload leaves the grid unchanged. A null category name becomes
                    // an empty title, and a null tag list becomes an empty section.
                    result.data?.let { categories ->
                        val sections = categories.map { cat ->
                            PostTagSelectAdapter.TagSection(
                                cat.name ?: "",
                                cat.tags ?: emptyList()
                            )
                        }
                        adapter.setSections(sections)
                    }
                }

                override fun onHttpFail(throwable: Throwable) {
                    hideLoadingDialog()
                    // The loading dialog closes before the default failure handling runs.
                    super.onHttpFail(throwable)
                }
            })
    }

    /**
     * 保存并返回结果
     */
    private fun saveAndFinish() {
        val ids = adapter.getSelectedIds()
        // IDs and names are both read from the adapter at submit time.
        val names = adapter.getSelectedTags().map { it.name }
        val resultIntent = Intent().apply {
            putIntegerArrayListExtra(RESULT_KEY_SELECTED_IDS, ArrayList(ids))
            putStringArrayListExtra(RESULT_KEY_SELECTED_NAMES, ArrayList(names))
        }
        // The two lists go back under the public RESULT_KEY constants. The title-bar back button
        // finishes without setting a result, so the caller gets RESULT_CANCELED.
        setResult(RESULT_OK, resultIntent)
        finish()
    }
}
