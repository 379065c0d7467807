/*
 * Lets the user pick activity tags and returns the chosen ids and names to the caller. start()
 * packs the preselected ids and an optional activity id, then launches this screen for a result.
 * initView builds a 4-column grid in which section headers fill a whole row, and it labels the
 * button by mode. initData seeds the adapter's selection and then fetches the tag categories.
 * Categories and tags are sorted by their sort field and turned into sections. Submitting requires
 * at least one selection and returns the results under the two public RESULT_KEY constants.
 */
package com.cybeto.caihonglvxing.ui.activity.act

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.activity.GetActivityApi
import com.cybeto.caihonglvxing.http.api.activity.GetActivityTagsApi
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.ui.activity.chat.ChatActivity
import com.cybeto.caihonglvxing.ui.adapter.activity.SelectTagAdapter
import com.hjq.bar.OnTitleBarListener
import com.hjq.bar.TitleBar
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy

/**
 * desc   : 选择活动标签页
 */
class SelectActivityTagActivity : AppActivity() {

    companion object {
        private const val INTENT_KEY_SELECTED_IDS = "selected_ids"
        private const val INTENT_KEY_ACTIVITY_ID = "activity_id"

        /**
         * Public so the caller can read the ids and names from the returned intent.
         */
        const val RESULT_KEY_SELECTED_IDS = "result_selected_ids"
        const val RESULT_KEY_SELECTED_NAMES = "result_selected_names"

        fun start(
            context: Activity,
            requestCode: Int,
            selectedIds: List<Int> = emptyList(),
            activityId: Int? = null
        ) {
            val intent = Intent(context, SelectActivityTagActivity::class.java)
            // The list is copied into an ArrayList because putIntegerArrayListExtra only accepts
            // that type.
            intent.putIntegerArrayListExtra(INTENT_KEY_SELECTED_IDS, ArrayList(selectedIds))
            // The id is only stored when it is given. Leaving it out means publish mode below.
            if (activityId != null) {
                intent.putExtra(INTENT_KEY_ACTIVITY_ID, activityId)
            }
            context.startActivityForResult(intent, requestCode)
        }
    }

    private val rvTags by lazy { findViewById<RecyclerView?>(R.id.rv_tags) }
    private val btnSubmit by lazy { findViewById<Button?>(R.id.btn_submit) }
    private val tvCustomerService by lazy { findViewById<TextView?>(R.id.tv_customer_service) }

    /**
     * Created eagerly because the span lookup and the listeners set in initView all refer to it.
     */
    private val adapter = SelectTagAdapter()

    override fun getLayoutId(): Int = R.layout.activity_select_activity_tag

    override fun initView() {
        acquireTitleBar()?.setOnTitleBarListener(object : OnTitleBarListener {
            override fun onLeftClick(titleBar: TitleBar?) {
                finish()
            }

            override fun onTitleClick(titleBar: TitleBar?) {}

            override fun onRightClick(titleBar: TitleBar?) {}
        })

        val layoutManager = GridLayoutManager(this, 4)
        // 设置跨度查询器，分区头跨满全屏，标签项保持单跨度
        layoutManager.spanSizeLookup = object : androidx.recyclerview.widget.GridLayoutManager.SpanSizeLookup() {
            // With 4 spans, a header at position 0 returns 4 and fills its row. Each tag returns
            // 1, so tags sit four to a row.
            override fun getSpanSize(position: Int): Int {
                return if (adapter.isHeader(position)) 4 else 1  // 分区头占满全屏，标签项占1格
            }
        }
        rvTags?.layoutManager = layoutManager
        rvTags?.adapter = adapter

        // 根据是否修改模式设置按钮文本
        val activityId = getInt(INTENT_KEY_ACTIVITY_ID)
        // Any nonzero id means edit mode. An id of 0 is handled the same as publish mode.
        if (activityId != 0) {
            // 修改模式，显示"修改标签"，去掉按钮图标
            btnSubmit?.text = "修改标签"
            // Passing zeros removes every compound drawable from the button.
            btnSubmit?.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        } else {
            // 发布模式，显示"下一步"
            btnSubmit?.text = "下一步"
        }

        btnSubmit?.setOnClickListener { saveAndFinish() }

        tvCustomerService?.setOnClickListener {
            ChatActivity.start(this, null, "2", "客服")
        }

        // 限制提示
        adapter.setOnLimitMessage { message ->
            toast(message)
        }
    }

    override fun initData() {
        val selectedIds = intent.getIntegerArrayListExtra(INTENT_KEY_SELECTED_IDS) ?: arrayListOf()
        // The preselection is applied before loadTags so that it is already set when the sections
        // arrive.
        adapter.setSelectedIds(selectedIds)
        loadTags()
    }

    /** 加载活动标签 */
    private fun loadTags() {
        showLoadingDialog("加载中...")
        EasyHttp.get(this)
            .api(GetActivityTagsApi())
            .request(object : HttpCallbackProxy<HttpData<List<GetActivityTagsApi.Category>>>(this) {
                override fun onHttpSuccess(result: HttpData<List<GetActivityTagsApi.Category>>) {
                    hideLoadingDialog()
                    // When data is null, the current sections stay as they are. The loading dialog
                    // has already been hidden.
                    result.data?.let { categoryList ->
                        val sectionList = categoryList
                            .sortedBy { it.sort ?: 0 }
                            .map { category ->
                                val tags = category.tags
                                    .sortedBy { it.sort ?: 0 }
                                    .mapNotNull { tag ->
                                        val id = tag.id
                                        val name = tag.name
                                        // A tag missing its id or its name is dropped. A category
                                        // whose tags are all dropped still gets a section, just
                                        // with an empty list.
                                        if (id != null && name != null) {
                                            GetActivityApi.Tag(id, name)
                                        } else null
                                    }
                                SelectTagAdapter.TagSection(
                                    category.name ?: "",
                                    tags
                                )
                            }
                        adapter.setSections(sectionList)
                    }
                }

                override fun onHttpFail(throwable: Throwable) {
                    // The dialog is hidden before the superclass handles the failure.
                    hideLoadingDialog()
                    super.onHttpFail(throwable)
                }
            })
    }

    private fun saveAndFinish() {
        val selectedIds = adapter.getSelectedIds()
        // mapNotNull skips null names, so this list can be shorter than selectedIds and is then
        // not aligned with it by index.
        val selectedNames = adapter.getSelectedTags().mapNotNull { it.name }

        // 标签不为空校验
        if (selectedIds.isEmpty()) {
            toast("请至少选择一个标签")
            return
        }

        val intent = Intent().apply {
            putIntegerArrayListExtra(RESULT_KEY_SELECTED_IDS, ArrayList(selectedIds))
            putStringArrayListExtra(RESULT_KEY_SELECTED_NAMES, ArrayList(selectedNames))
        }
        // RESULT_OK together with the two lists goes to the onActivityResult of whoever called
        // start().
        setResult(RESULT_OK, intent)
        finish()
    }
}
