/*
 * A screen for editing one block of free text that hands the result back to the activity that
 * opened it. Callers launch it with start, which picks a preset title, hint and tip from a type
 * key, or with startCustom, which takes those strings directly. Both write the same four extras
 * and start it for a result. initData reads the extras by the same keys, fills the field and shows
 * the tip row only when a tip is present. Save returns the trimmed text under RESULT_KEY_CONTENT.
 */
package com.cybeto.caihonglvxing.ui.activity.act

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.hjq.bar.OnTitleBarListener
import com.hjq.bar.TitleBar

class EditActivityTextActivity : AppActivity() {

    /**
     * Looked up lazily on first use and typed as nullable, so every access below goes through a
     * safe call.
     */
    private val etContent: EditText? by lazy { findViewById(R.id.et_content) }
    private val tvHint: TextView? by lazy { findViewById(R.id.tv_hint) }

    override fun getLayoutId(): Int {
        return R.layout.activity_edit_activity_text
    }

    override fun initView() {
        val titleBar = acquireTitleBar()
        titleBar?.setOnTitleBarListener(object : OnTitleBarListener {
            override fun onLeftClick(titleBar: TitleBar) {
                // Finishing here calls no setResult, so the caller receives RESULT_CANCELED and no
                // content extra.
                finish()
            }

            override fun onTitleClick(titleBar: TitleBar) {}
        })
        setOnClickListener(R.id.btn_save)
    }

    override fun initData() {
        // The fallbacks apply when an extra is absent, for example if the screen is opened without
        // going through start or startCustom.
        val title = getString(INTENT_KEY_TITLE) ?: "编辑内容"
        val content = getString(INTENT_KEY_CONTENT) ?: ""
        val hint = getString(INTENT_KEY_HINT) ?: "请输入内容"
        val tip = getString(INTENT_KEY_TIP) ?: ""

        setTitle(title)
        etContent?.setText(content)
        etContent?.hint = hint

        // An empty tip hides the row entirely. The else branch of start passes "", so an unknown
        // type never shows it.
        if (tip.isNotEmpty()) {
            tvHint?.visibility = View.VISIBLE
            tvHint?.text = tip
        } else {
            tvHint?.visibility = View.GONE
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.btn_save -> {
                saveAndFinish()
            }
        }
    }

    private fun saveAndFinish() {
        // Surrounding whitespace is dropped, so "  bring ID \n" comes back as "bring ID". Blank
        // input still returns "" with RESULT_OK.
        val content = etContent?.text?.toString()?.trim() ?: ""
        val intent = Intent()
        intent.putExtra(RESULT_KEY_CONTENT, content)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    companion object {
        /**
         * These values are the keys that the when in start matches on. Any other string gets the
         * generic title and hint.
         */
        const val TYPE_REQUIREMENTS = "requirements"
        const val TYPE_RESPONSIBILITY = "responsibility"
        const val TYPE_TIPS = "tips"
        const val TYPE_IMPORTANT_NOTES = "important_notes"
        const val TYPE_EQUIPMENT = "equipment"

        private const val INTENT_KEY_TITLE = "title"
        private const val INTENT_KEY_CONTENT = "content"
        private const val INTENT_KEY_HINT = "hint"
        private const val INTENT_KEY_TIP = "tip"

        const val RESULT_KEY_CONTENT = "result_content"

        fun start(context: Activity, requestCode: Int, type: String, content: String = "") {
            val intent = Intent(context, EditActivityTextActivity::class.java)
            // Destructures the chosen Triple in order as title, hint and tip.
            val (title, hint, tip) = when (type) {
                TYPE_REQUIREMENTS -> Triple(
                    "参团要求",
                    "请输入参团要求，如：年龄18-60岁，身体健康等",
                    "明确参团条件，帮助团员了解是否适合参加"
                )
                TYPE_RESPONSIBILITY -> Triple(
                    "责任声明",
                    "请输入责任声明，如：本活动为AA制自助游，参与者应具备完全民事行为能力...",
                    "明确活动风险和责任划分"
                )
                TYPE_TIPS -> Triple(
                    "活动提示",
                    "请输入活动提示，如：活动期间请遵守当地法规，尊重民俗习惯等",
                    "其他需要提醒的内容"
                )
                TYPE_IMPORTANT_NOTES -> Triple(
                    "注意事项",
                    "请输入注意事项，如：请携带身份证、提前10分钟到达集合点等",
                    "提醒团员需要注意的重要事项"
                )
                TYPE_EQUIPMENT -> Triple(
                    "装备建议",
                    "请输入装备建议，如：建议穿着舒适的运动鞋、携带防晒用品等",
                    "帮助团员做好出行准备"
                )
                else -> Triple("编辑内容", "请输入内容", "")
            }
            intent.putExtra(INTENT_KEY_TITLE, title)
            intent.putExtra(INTENT_KEY_CONTENT, content)
            intent.putExtra(INTENT_KEY_HINT, hint)
            intent.putExtra(INTENT_KEY_TIP, tip)
            // The caller's onActivityResult receives this requestCode together with
            // RESULT_KEY_CONTENT.
            context.startActivityForResult(intent, requestCode)
        }

        /**
         * Skips the presets and sends the caller's own strings under the same extra keys that
         * start uses.
         */
        fun startCustom(context: Activity, requestCode: Int, title: String, content: String = "", hint: String = "请输入内容", tip: String = "") {
            val intent = Intent(context, EditActivityTextActivity::class.java)
            intent.putExtra(INTENT_KEY_TITLE, title)
            intent.putExtra(INTENT_KEY_CONTENT, content)
            intent.putExtra(INTENT_KEY_HINT, hint)
            intent.putExtra(INTENT_KEY_TIP, tip)
            context.startActivityForResult(intent, requestCode)
        }
    }
}
