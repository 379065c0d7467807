/*
 * Shows a preview of an activity built from the fields of ActivityPreviewData. start() serializes
 * that data to JSON with Gson and puts it in the launch Intent. initData() parses it back and
 * passes it to ActivityPreviewAdapter, which fills a vertical RecyclerView that initView() sets
 * up. If the data is missing or is not valid JSON, the screen shows a toast and closes.
 */
package com.cybeto.caihonglvxing.ui.activity.act

import android.content.Context
import android.content.Intent
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.model.ActivityDetailItemBean
import com.cybeto.caihonglvxing.http.model.ActivityScheduleBean
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.ui.adapter.activity.ActivityPreviewAdapter

/**
 * 活动预览页
 */
class ActivityPreviewActivity : AppActivity() {

    // ==================== View ====================

    private val rvPreview: RecyclerView? by lazy { findViewById(R.id.rv_activity_preview) }

    // ==================== 数据 ====================

    private val adapter: ActivityPreviewAdapter by lazy { ActivityPreviewAdapter(this) }

    // ==================== 生命周期 ====================

    override fun getLayoutId(): Int = R.layout.activity_activity_preview

    /**
     * The RecyclerView lookup may yield null, so both assignments use safe calls and are skipped
     * if the view is absent.
     */
    override fun initView() {
        rvPreview?.layoutManager = LinearLayoutManager(this)
        rvPreview?.adapter = adapter
    }

    override fun initData() {
        // Reads the extra under the key that start() writes to; a null result is treated like an
        // empty string so one check covers both cases.
        val json = getString(INTENT_KEY_DATA) ?: ""
        if (json.isEmpty()) {
            toast("预览数据缺失")
            finish()
            return
        }
        // Only malformed JSON is caught here. In that case the screen reports it and closes
        // instead of showing an empty list.
        try {
            val data = Gson().fromJson(json, ActivityPreviewData::class.java)
            adapter.setData(data!!)
        } catch (e: JsonSyntaxException) {
            toast("预览数据解析失败")
            finish()
        }
    }

    // ==================== 预览数据 ====================

    data class ActivityPreviewData(
        val title: String,
        val intro: String,
        val coverUrl: String,
        val participantCount: String,
        val minParticipantCount: Int,
        val tagNames: List<String>,
        val hasExpense: Boolean,
        val expense: String,
        val expenseDesc: String,
        val hasExtraExpense: Boolean,
        val extraExpenseDesc: String,
        val hasRefundPolicy: Boolean,
        val refundPolicy: String,
        val details: List<ActivityDetailItemBean>,
        val schedules: List<ActivityScheduleBean>,
        val gatheringTime: String,
        val gatheringProvince: String,
        val gatheringCity: String,
        val gatheringDistrict: String,
        val gatheringAddress: String,
        val requirements: String,
        val importantNotes: String,
        val equipmentSuggestions: String,
        val responsibilityStatement: String,
        val activityTips: String
    ) {
        /**
         * Joins the non-empty location parts with no separator; for example, "A", "", "C", "D"
         * gives "ACD".
         */
        fun fullGatheringAddress(): String =
            listOf(gatheringProvince, gatheringCity, gatheringDistrict, gatheringAddress)
                .filter { it.isNotEmpty() }
                .joinToString("")
    }

    // ==================== 伴生对象 ====================

    companion object {

        /**
         * This key must match between start() and initData(), or the preview finds no data.
         */
        private const val INTENT_KEY_DATA = "preview_data"

        /**
         * Every field, including the detail and schedule lists, travels as one JSON string extra.
         */
        fun start(context: Context, data: ActivityPreviewData) {
            val intent = Intent(context, ActivityPreviewActivity::class.java)
            intent.putExtra(INTENT_KEY_DATA, Gson().toJson(data))
            context.startActivity(intent)
        }
    }
}
