/*
 * Shows an AI-generated activity plan for review and hands it back to the launching screen if the
 * user applies it. `start` packs six strings into the intent: title, intro, two JSON arrays
 * (details and schedules), equipment suggestions and important notes. `initData` reads them back,
 * parses the two arrays and gives title, intro and both lists to the adapter. The adapter's
 * callback runs `applyPlan`, which returns the original strings under `result_`-prefixed keys with
 * `RESULT_OK`. Closing with the button finishes without setting a result.
 */
package com.cybeto.caihonglvxing.ui.activity.act

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.model.ActivityDetailItemBean
import com.cybeto.caihonglvxing.http.model.ActivityScheduleBean
import com.cybeto.caihonglvxing.ui.adapter.activity.ActivityAIPlanPreviewAdapter

/**
 * 活动 AI 方案预览，可确认应用。
 * 应用时通过 result 返回 title / intro / details / schedules / equipment_suggestions / important_notes。
 */
class ActivityAIPlanPreviewActivity : AppActivity() {

    /**
     * These keys are private, so `start` is the only way to fill the intent this screen reads.
     */
    companion object {
        private const val INTENT_KEY_TITLE = "ai_plan_title"
        private const val INTENT_KEY_INTRO = "ai_plan_intro"
        private const val INTENT_KEY_DETAILS = "ai_plan_details"
        private const val INTENT_KEY_SCHEDULES = "ai_plan_schedules"
        private const val INTENT_KEY_EQUIPMENT = "ai_plan_equipment_suggestions"
        private const val INTENT_KEY_NOTES = "ai_plan_important_notes"

        /**
         * Uses `startActivityForResult`, so the caller must match `requestCode` in its result
         * handler; `detailsJson` and `schedulesJson` are expected to be JSON arrays.
         */
        fun start(
            context: Activity,
            requestCode: Int,
            title: String,
            intro: String,
            detailsJson: String,
            schedulesJson: String,
            equipmentSuggestions: String,
            importantNotes: String
        ) {
            val intent = Intent(context, ActivityAIPlanPreviewActivity::class.java).apply {
                putExtra(INTENT_KEY_TITLE, title)
                putExtra(INTENT_KEY_INTRO, intro)
                putExtra(INTENT_KEY_DETAILS, detailsJson)
                putExtra(INTENT_KEY_SCHEDULES, schedulesJson)
                putExtra(INTENT_KEY_EQUIPMENT, equipmentSuggestions)
                putExtra(INTENT_KEY_NOTES, importantNotes)
            }
            context.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * The lookup is lazy and nullable; if the layout lacks this id, the list is never set up and
     * nothing is shown.
     */
    private val rvPreview: RecyclerView? by lazy { findViewById(R.id.rv_ai_plan_preview) }
    /**
     * The adapter, not this screen, decides when `applyPlan` runs, because this lambda is its only
     * way to apply the plan.
     */
    private val adapter = ActivityAIPlanPreviewAdapter { applyPlan() }
    private val gson = Gson()

    private var title: String = ""
    private var intro: String = ""
    /**
     * The `"[]"` defaults parse to empty lists rather than failing.
     */
    private var detailsJson: String = "[]"
    private var schedulesJson: String = "[]"
    private var equipmentSuggestions: String = ""
    private var importantNotes: String = ""

    override fun getLayoutId() = R.layout.activity_ai_plan_preview

    override fun initView() {
        setOnClickListener(R.id.btn_ai_plan_close)
        rvPreview?.layoutManager = LinearLayoutManager(this)
        rvPreview?.adapter = adapter
    }

    override fun initData() {
        // Any missing value falls back to empty text, or to `"[]"` for the JSON fields.
        title = getString(INTENT_KEY_TITLE) ?: ""
        intro = getString(INTENT_KEY_INTRO) ?: ""
        detailsJson = getString(INTENT_KEY_DETAILS) ?: "[]"
        schedulesJson = getString(INTENT_KEY_SCHEDULES) ?: "[]"
        equipmentSuggestions = getString(INTENT_KEY_EQUIPMENT) ?: ""
        importantNotes = getString(INTENT_KEY_NOTES) ?: ""

        // A parse failure yields an empty list, so the title and intro still show when the JSON is
        // bad.
        val details = parseDetails(detailsJson)
        val schedules = parseSchedules(schedulesJson)
        adapter.setData(title, intro, details, schedules)
    }

    override fun onClick(view: View) {
        super.onClick(view)
        if (view.id == R.id.btn_ai_plan_close) {
            finish()
        }
    }

    /**
     * Returns the raw JSON strings, not the parsed lists, so the caller gets back exactly what it
     * passed in. Note that the result keys differ from the intent keys.
     */
    private fun applyPlan() {
        val data = Intent().apply {
            putExtra("result_ai_plan_title", title)
            putExtra("result_ai_plan_intro", intro)
            putExtra("result_ai_plan_details", detailsJson)
            putExtra("result_ai_plan_schedules", schedulesJson)
            putExtra("result_ai_plan_equipment_suggestions", equipmentSuggestions)
            putExtra("result_ai_plan_important_notes", importantNotes)
        }
        setResult(RESULT_OK, data)
        finish()
    }

    /**
     * The `TypeToken` keeps the generic element type for Gson. Gson returns null for empty input
     * such as `""`, and that becomes an empty list. Malformed JSON throws, which is also caught as
     * an empty list.
     */
    private fun parseDetails(detailsJson: String): List<ActivityDetailItemBean> {
        return try {
            val type = object : TypeToken<List<ActivityDetailItemBean>>() {}.type
            gson.fromJson<List<ActivityDetailItemBean>>(detailsJson, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Handles schedules with the same rules as `parseDetails`: a null result or an exception both
     * give an empty list.
     */
    private fun parseSchedules(schedulesJson: String): List<ActivityScheduleBean> {
        return try {
            val type = object : TypeToken<List<ActivityScheduleBean>>() {}.type
            gson.fromJson<List<ActivityScheduleBean>>(schedulesJson, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }
}
