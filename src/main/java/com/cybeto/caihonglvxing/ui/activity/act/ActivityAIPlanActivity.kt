/*
 * Takes a prompt, posts it as JSON to the AI plan endpoint, and shows the response body in a
 * scrolling text view while it streams in. Each chunk is added to rawContent. When the stream
 * ends, the whole text is parsed with Gson into AiPlanResponse and passed to the preview screen.
 * OkHttp callbacks run off the main thread, so every view change goes through runOnUiThread. If
 * the preview returns RESULT_OK with data, that intent is sent back to this screen's caller and
 * this screen finishes.
 */
package com.cybeto.caihonglvxing.ui.activity.act

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import com.google.gson.Gson
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.model.ActivityDetailItemBean
import com.cybeto.caihonglvxing.http.model.ActivityScheduleBean
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.manager.UserCacheManager
import com.cybeto.caihonglvxing.other.AppConfig
import com.hjq.core.ktx.hideKeyboard
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class ActivityAIPlanActivity : AppActivity() {

    companion object {
        /**
         * Used only to match the preview screen's result in onActivityResult.
         */
        private const val REQUEST_CODE_PREVIEW = 2001
        const val RESULT_KEY_TITLE = "result_ai_plan_title"
        const val RESULT_KEY_INTRO = "result_ai_plan_intro"
        const val RESULT_KEY_DETAILS = "result_ai_plan_details"
        const val RESULT_KEY_SCHEDULES = "result_ai_plan_schedules"
        const val RESULT_KEY_EQUIPMENT_SUGGESTIONS = "result_ai_plan_equipment_suggestions"
        const val RESULT_KEY_IMPORTANT_NOTES = "result_ai_plan_important_notes"

        /**
         * The caller gets the preview's result intent under its own requestCode, because
         * onActivityResult below passes it on unchanged.
         */
        fun start(context: Activity, requestCode: Int) {
            Intent(context, ActivityAIPlanActivity::class.java).let {
                context.startActivityForResult(it, requestCode)
            }
        }
    }

    /**
     * Views are looked up lazily and typed nullable, and every use goes through ?., so a missing
     * id skips that update instead of throwing.
     */
    private val inputView: EditText? by lazy { findViewById(R.id.et_ai_prompt) }
    private val submitButton: Button? by lazy { findViewById(R.id.btn_ai_generate) }
    private val tipLabel: TextView? by lazy { findViewById(R.id.tv_ai_tip) }
    private val resultScroll: ScrollView? by lazy { findViewById(R.id.sv_ai_result) }
    private val resultTextView: TextView? by lazy { findViewById(R.id.tv_ai_result) }

    /**
     * Holds the one request in flight. It is cancelled before a new submit and in onDestroy.
     */
    private var runningCall: Call? = null
    private val gson = Gson()
    private val httpClient = OkHttpClient.Builder()
        .build()
    /**
     * Holds the response text gathered across chunks. It is written on OkHttp's thread and cleared
     * at the start of each submit.
     */
    private val rawContent = StringBuilder()

    override fun getLayoutId(): Int = R.layout.activity_ai_plan

    override fun initView() {
        setTitle("AI规划")
        setOnClickListener(R.id.btn_ai_generate)
        // The tip and result area stay hidden until a generation starts; setGeneratingState
        // toggles both.
        tipLabel?.visibility = View.GONE
        resultScroll?.visibility = View.GONE
    }

    override fun initData() {
    }

    override fun onClick(view: View) {
        super.onClick(view)
        if (view.id == R.id.btn_ai_generate) {
            submitAiPlan()
        }
    }

    private fun submitAiPlan() {
        // Input that is blank or only whitespace trims to an empty string and stops here with a
        // toast, so no request is sent.
        val input = inputView?.text?.toString()?.trim().orEmpty()
        if (input.isEmpty()) {
            toast("请输入您的提示词")
            return
        }
        hideKeyboard(currentFocus)
        setGeneratingState(true)
        // Cleared so text from an earlier run does not appear before the new stream.
        rawContent.setLength(0)
        resultTextView?.text = ""
        tipLabel?.text = "AI正在生成行程安排..."
        val payload = gson.toJson(mapOf("input_text" to input))
        val mediaType = "application/json; charset=utf-8".toMediaType()
        val requestBody = payload.toRequestBody(mediaType)
        val token = UserCacheManager.getUserToken()
        val builder = Request.Builder()
            .url("${AppConfig.hostUrl}travel_api_p_p_m/v2/activity/ai_plan")
            .post(requestBody)
            .addHeader("REQ-OS", "Android")
            .addHeader("REQ-VERSION", AppConfig.getVersionName())
        // The token header is added only when a token is cached, so a logged-out user's request
        // goes without it.
        if (token.isNotEmpty()) {
            builder.addHeader("token", token)
        }
        val request = builder.build()
        // A cancelled call reports through onFailure or the catch below, and both check isCanceled
        // and stay silent.
        runningCall?.cancel()
        val call = httpClient.newCall(request)
        runningCall = call
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A cancel caused by a new submit or by onDestroy must not show an error toast.
                if (call.isCanceled()) return
                runOnUiThread {
                    handleGenerateFail("生成失败，请重试")
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every return path inside the block.
                response.use { resp ->
                    if (!resp.isSuccessful) {
                        runOnUiThread {
                            handleGenerateFail("生成失败，请重试")
                        }
                        return
                    }
                    val body = resp.body ?: run {
                        runOnUiThread {
                            handleGenerateFail("行程生成失败")
                        }
                        return
                    }
                    val source = body.source()
                    try {
                        while (!source.exhausted()) {
                            // request(1024) returns true when at least 1024 bytes are buffered, so
                            // 1024 bytes are read. Otherwise the stream has ended and the rest of
                            // the buffer is read. A 2500-byte body gives chunks of 1024, 1024 and
                            // 452.
                            val chunk = source.readUtf8(if (source.request(1024)) 1024 else source.buffer.size)
                            if (chunk.isEmpty()) continue
                            rawContent.append(chunk)
                            // The whole text so far is cleaned again on each chunk, so the view
                            // shows all output up to now and not just the latest chunk.
                            val snapshot = rawContent.toString()
                            val displayText = sanitizeStreamingText(snapshot)
                            runOnUiThread {
                                updateStreamingText(displayText)
                            }
                        }
                    } catch (e: IOException) {
                        if (call.isCanceled()) return
                        runOnUiThread {
                            handleGenerateFail("生成失败，请重试")
                        }
                        return
                    }
                }
                // Parsing runs only once the full body has arrived. Truncated or malformed JSON
                // becomes null and ends in the failure toast.
                val parsed = try {
                    gson.fromJson(rawContent.toString(), AiPlanResponse::class.java)
                } catch (e: Exception) {
                    null
                }
                runOnUiThread {
                    if (parsed == null) {
                        handleGenerateFail("行程生成失败")
                        return@runOnUiThread
                    }
                    // The busy state is cleared before opening the preview, so the screen can be
                    // used again if the user comes back.
                    setGeneratingState(false)
                    openPreview(parsed)
                }
            }
        })
    }

    private fun updateStreamingText(text: String) {
        // Posted stream updates can arrive after the activity starts closing, so they are dropped
        // then.
        if (isFinishing || isDestroyed) return
        resultTextView?.text = text
        // The scroll is posted so it runs after the text view lays out the new text. Otherwise it
        // would scroll to the old bottom.
        resultScroll?.post {
            resultScroll?.fullScroll(View.FOCUS_DOWN)
        }
    }

    /**
     * A single switch for the busy state: it shows the tip and result, disables the button and
     * input, and dims the button to half opacity.
     */
    private fun setGeneratingState(isGenerating: Boolean) {
        tipLabel?.visibility = if (isGenerating) View.VISIBLE else View.GONE
        resultScroll?.visibility = if (isGenerating) View.VISIBLE else View.GONE
        submitButton?.isEnabled = !isGenerating
        submitButton?.alpha = if (isGenerating) 0.5f else 1f
        inputView?.isEnabled = !isGenerating
    }

    private fun handleGenerateFail(message: String) {
        setGeneratingState(false)
        toast(message)
    }

    private fun openPreview(data: AiPlanResponse) {
        // Null lists are serialized as empty JSON arrays and null strings become "", so the
        // preview always gets values it can use.
        val detailJson = gson.toJson(data.detailArr ?: emptyList<ActivityDetailItemBean>())
        val scheduleJson = gson.toJson(data.schedules ?: emptyList<ActivityScheduleBean>())
        ActivityAIPlanPreviewActivity.start(
            this,
            REQUEST_CODE_PREVIEW,
            data.title ?: "",
            data.intro ?: "",
            detailJson,
            scheduleJson,
            data.equipmentSuggestions ?: "",
            data.importantNotes ?: ""
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a confirmed preview passes its intent on. A cancelled preview leaves this screen
        // open for another try.
        if (requestCode == REQUEST_CODE_PREVIEW && resultCode == RESULT_OK && data != null) {
            setResult(RESULT_OK, data)
            finish()
        }
    }

    override fun onDestroy() {
        // Cancelled before super so that callbacks, which check isCanceled, do no UI work after
        // destruction.
        runningCall?.cancel()
        super.onDestroy()
    }

    // Removes JSON keys so the partially streamed output reads more like plain text
    private fun sanitizeStreamingText(text: String): String {
        // Only a quoted key followed by a colon is removed. Braces, quotes and other keys stay:
        // {"title":"Hike"} becomes {"Hike"}.
        return text
            .replace("\"title\":", "")
            .replace("\"intro\":", "")
            .replace("\"schedules\":", "")
            .replace("\"content\":", "")
            .replace("\"type\":", "")
            .replace("\"detailArr\":", "")
    }

    /**
     * Gson fills these properties by matching JSON key names. Keys missing from the response leave
     * the property null.
     */
    data class AiPlanResponse(
        val detailArr: List<ActivityDetailItemBean>? = null,
        val schedules: List<ActivityScheduleBean>? = null,
        val title: String? = null,
        val intro: String? = null,
        val equipmentSuggestions: String? = null,
        val importantNotes: String? = null
    )
}
