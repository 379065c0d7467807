/*
 * Lets the user pick dating intentions from a fixed list of options shown as buttons built at
 * runtime, then saves the choice to the profile. The chosen option indexes live in
 * selectedIndexes. Each button's look is recomputed from that set through setupButtonStyle, and
 * the buttons list follows the order of intentionOptions, so buttons[i] renders option i. A
 * previous choice arrives as an integer-list extra and is applied in initData; saveIntention sends
 * the sorted indexes to the server and closes the screen only when the server reports success.
 */
package com.cybeto.caihonglvxing.ui.activity.account

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.aop.SingleClick
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.user.UpdateProfileApi
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.other.AppUtils
import com.cybeto.caihonglvxing.util.ColorUtils
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy

/**
 * 编辑交友意向（按钮选择）
 */
class EditIntentionActivity : AppActivity() {

    companion object {
        private const val INTENT_KEY_INTENTION = "intention"

        /**
         * putIntegerArrayListExtra requires an ArrayList, so the list is copied into one; a null
         * list adds no extra, and the screen then opens with nothing selected.
         */
        fun start(context: Context, intention: List<Int>?) {
            val intent = Intent(context, EditIntentionActivity::class.java)
            intention?.let {
                intent.putIntegerArrayListExtra(INTENT_KEY_INTENTION, ArrayList(it))
            }
            context.startActivity(intent)
        }
    }

    private val containerLayout: LinearLayout? by lazyFindViewById(R.id.ll_intention_container)
    private val btnSave: View by lazyFindViewById(R.id.btn_save)

    /**
     * The position in this list is the value stored and sent. Index 0 means no answer and is
     * treated as an exclusive choice, while indexes 1 to 5 are real intentions.
     */
    private val intentionOptions = listOf(
        "暂不填写",
        "找对象",
        "短期交往",
        "找饭搭子",
        "找驴友",
        "找健身搭子"
    )

    private val buttons = mutableListOf<AppCompatButton>()
    private val selectedIndexes = mutableSetOf<Int>()
    /**
     * Only taps that add a not-yet-selected non-zero option are checked against this cap.
     */
    private val maxSelectCount = 3

    override fun getLayoutId(): Int {
        return R.layout.activity_edit_intention
    }

    override fun initView() {
        createButtons()
        setOnClickListener(btnSave)
    }

    /**
     * The incoming indexes are added as they are. updateButtonStates only repaints buttons already
     * held in buttons, so it relies on createButtons having filled that list.
     */
    override fun initData() {
        intent.getIntegerArrayListExtra(INTENT_KEY_INTENTION)?.let { list ->
            if (list.isNotEmpty()) {
                selectedIndexes.addAll(list)
                updateButtonStates()
            }
        }
    }

    /**
     * Builds one full-width button per option. If the container view is missing, no buttons are
     * made and every later loop runs over an empty list.
     */
    private fun createButtons() {
        containerLayout?.let { container ->
            intentionOptions.forEachIndexed { index, text ->
                val button = AppCompatButton(this).apply {
                    this.text = text
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        topMargin = AppUtils.dp2px(this@EditIntentionActivity, 12f)
                    }
                    setOnClickListener { onButtonClick(index) }
                    tag = index
                }
                setupButtonStyle(button, false)
                buttons.add(button)
                // Inserts each button before the container's last child while keeping option
                // order: with one existing child X, the first button goes to index 0 giving [b0,
                // X], and the next goes to index 1 giving [b0, b1, X].
                container.addView(button, container.childCount - 1)
            }
        }
    }

    /**
     * Restyles the button entirely from the selected flag and creates a fresh rounded background
     * on every call, so the result never depends on the button's previous style.
     */
    private fun setupButtonStyle(button: AppCompatButton, isSelected: Boolean) {
        val ctx = this
        val bgColor = if (isSelected) ColorUtils.getAccentColor(ctx) else ColorUtils.getSecondBgColor(ctx)
        val textColor = if (isSelected) Color.WHITE else ColorUtils.getLabelColor(ctx)
        button.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = AppUtils.dp2px(ctx, 22f).toFloat()
            setColor(bgColor)
        }
        button.setTextColor(textColor)
        button.textSize = 16f
        button.typeface = if (isSelected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        val padding = AppUtils.dp2px(ctx, 15f)
        button.setPadding(padding, padding, padding, padding)
    }

    /**
     * Toggles an option while keeping two rules: option 0 excludes all others, and at most
     * maxSelectCount options are held. With {1, 2} selected, tapping 0 leaves {0}; with {1, 2, 3},
     * tapping 4 only shows a toast; with {0}, tapping 2 leaves {2}.
     */
    private fun onButtonClick(index: Int) {
        // Tapping an option that is already selected always just deselects it, so even a full
        // selection can be reduced.
        if (selectedIndexes.contains(index)) {
            selectedIndexes.remove(index)
            setupButtonStyle(buttons[index], false)
            return
        }
        if (index == 0) {
            // 暂不填写：单选，取消其他
            deselectAllButtonsExcept(0)
            selectedIndexes.clear()
            selectedIndexes.add(0)
            setupButtonStyle(buttons[0], true)
            return
        }
        // This point is reached only for a non-zero option that is not yet selected. Because
        // option 0 never sits alongside others, the size here is either the count of real options
        // or 1 for {0}.
        if (selectedIndexes.size >= maxSelectCount) {
            toast("最多只能选择${maxSelectCount}个")
            return
        }
        // 选了实际项则取消「暂不填写」
        if (selectedIndexes.contains(0)) {
            selectedIndexes.remove(0)
            setupButtonStyle(buttons[0], false)
        }
        selectedIndexes.add(index)
        setupButtonStyle(buttons[index], true)
    }

    private fun deselectAllButtonsExcept(exceptIndex: Int) {
        buttons.forEachIndexed { index, button ->
            if (index != exceptIndex) setupButtonStyle(button, false)
        }
    }

    private fun updateButtonStates() {
        buttons.forEachIndexed { index, button ->
            val isSelected = selectedIndexes.contains(index)
            setupButtonStyle(button, isSelected)
        }
    }

    @SingleClick
    override fun onClick(view: View) {
        when (view.id) {
            R.id.btn_save -> saveIntention()
        }
    }

    private fun saveIntention() {
        // Sends the indexes in ascending order: tapping 3 and then 1 sends [1, 3], and an empty
        // selection sends an empty list.
        val intention = selectedIndexes.sorted().toList()
        EasyHttp.post(this)
            .api(UpdateProfileApi().setIntention(intention).build())
            .request(object : HttpCallbackProxy<HttpData<Any>>(this) {
                override fun onHttpSuccess(result: HttpData<Any>) {
                    when {
                        // The screen closes only when the response body reports success. Otherwise
                        // the server's message, or a fallback text, is shown and the screen stays
                        // open for another try.
                        result.isRequestSuccess() -> {
                            toast("保存成功")
                            finish()
                        }
                        else -> toast(result.getMessage() ?: "保存失败")
                    }
                }
                override fun onHttpFail(throwable: Throwable) {
                    // The base callback's failure handling runs first, then a generic failure
                    // toast appears, and the screen stays open.
                    super.onHttpFail(throwable)
                    toast("保存失败，请稍后重试")
                }
            })
    }
}
