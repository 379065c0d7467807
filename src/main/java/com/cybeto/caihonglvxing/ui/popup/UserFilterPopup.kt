/*
 * Shows a bottom sheet where the user picks filter options in three groups, starting from the ids
 * passed to the constructor, and reports the choice back through the onConfirm or onReset
 * callback. The constructor arguments seed three id sets. onCreate builds one selectable chip per
 * option, and each chip's click adds or removes its id in its group's set. Reset clears all three
 * sets, repaints the chips, calls onReset and dismisses. Confirm passes copies of the sets to
 * onConfirm and dismisses.
 */
package com.cybeto.caihonglvxing.ui.popup

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.flexbox.FlexboxLayout
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.ui.activity.user.UserSearchActivity
import com.lxj.xpopup.core.BottomPopupView

class UserFilterPopup(
    context: Context,
    roleArr: List<Int>,
    relationStatusArr: List<Int>,
    intentionArr: List<Int>,
    private val onConfirm: (List<Int>, List<Int>, List<Int>) -> Unit,
    private val onReset: () -> Unit
) : BottomPopupView(context) {

    /**
     * The id is unique only within its own list; id 1 appears in every group, and the group is
     * known only from which set and layout the chip belongs to.
     */
    data class Option(val id: Int, val label: String)

    /**
     * mutableSetOf keeps insertion order, so confirmed lists list the seeded ids first and then
     * ids in tap order: seeded [3], then tapping 1, gives [3, 1].
     */
    private val selectedRoleIds: MutableSet<Int> = mutableSetOf()
    private val selectedRelationIds: MutableSet<Int> = mutableSetOf()
    private val selectedIntentionIds: MutableSet<Int> = mutableSetOf()
    /**
     * The sheet keeps 72dp free at the top: at density 3 this is 216px, so a 2400px-tall display
     * caps the sheet at 2184px.
     */
    private val topInsetPx = (context.resources.displayMetrics.density * 72).toInt()

    private var searchEntryView: TextView? = null
    private var closeView: ImageView? = null
    private var roleLayout: FlexboxLayout? = null
    private var relationLayout: FlexboxLayout? = null
    private var intentionLayout: FlexboxLayout? = null
    private var resetView: LinearLayout? = null
    private var confirmView: LinearLayout? = null

    /**
     * Duplicate seed ids collapse in the sets. Ids with no matching option get no chip but stay in
     * the set, so they are still sent to onConfirm.
     */
    init {
        selectedRoleIds.addAll(roleArr)
        selectedRelationIds.addAll(relationStatusArr)
        selectedIntentionIds.addAll(intentionArr)
    }

    override fun getImplLayoutId(): Int = R.layout.user_filter_popup

    override fun getMaxHeight(): Int = context.resources.displayMetrics.heightPixels - topInsetPx

    override fun initPopupContent() {
        // The flags are set before super so they are in place while the base class sets up the
        // popup. The container calls after super apply the same drag and outside-touch settings to
        // the container itself.
        popupInfo.enableDrag = true
        popupInfo.isDismissOnTouchOutside = false
        super.initPopupContent()
        bottomPopupContainer?.enableDrag(true)
        bottomPopupContainer?.dismissOnTouchOutside(false)
    }

    override fun onCreate() {
        super.onCreate()

        searchEntryView = findViewById(R.id.tv_search_entry)
        closeView = findViewById(R.id.iv_filter_close)
        roleLayout = findViewById(R.id.fl_filter_roles)
        relationLayout = findViewById(R.id.fl_filter_relation)
        intentionLayout = findViewById(R.id.fl_filter_intention)
        resetView = findViewById(R.id.layout_reset)
        confirmView = findViewById(R.id.layout_confirm)

        searchEntryView?.setOnClickListener {
            UserSearchActivity.start(context)
        }
        closeView?.setOnClickListener {
            dismiss()
        }
        resetView?.setOnClickListener {
            resetSelections()
        }
        confirmView?.setOnClickListener {
            confirmSelections()
        }

        // Each group's set is passed by reference, so chip taps change the same set that
        // confirmSelections later reads.
        bindOptions(roleLayout, ROLE_OPTIONS, selectedRoleIds)
        bindOptions(relationLayout, RELATION_OPTIONS, selectedRelationIds)
        bindOptions(intentionLayout, INTENTION_OPTIONS, selectedIntentionIds)
    }

    private fun resetSelections() {
        selectedRoleIds.clear()
        selectedRelationIds.clear()
        selectedIntentionIds.clear()
        // The chips are repainted before dismiss, so the cleared state shows during the closing
        // animation.
        updateSelectionState(roleLayout, selectedRoleIds)
        updateSelectionState(relationLayout, selectedRelationIds)
        updateSelectionState(intentionLayout, selectedIntentionIds)
        // Reset does not call onConfirm; the caller learns of the cleared state only through
        // onReset.
        onReset()
        dismiss()
    }

    private fun confirmSelections() {
        // toList copies each set, so the caller's lists do not change if the popup's sets change
        // later.
        onConfirm(
            selectedRoleIds.toList(),
            selectedRelationIds.toList(),
            selectedIntentionIds.toList()
        )
        dismiss()
    }

    private fun bindOptions(container: FlexboxLayout?, options: List<Option>, selectedIds: MutableSet<Int>) {
        // Skips the group when its layout was not found in the inflated view.
        container ?: return
        container.removeAllViews()
        val inflater = LayoutInflater.from(context)
        options.forEach { option ->
            val itemView = inflater.inflate(R.layout.item_filter_option, container, false) as TextView
            itemView.text = option.label
            // The id is stored as the tag so updateSelectionState can map a chip back to its
            // option without holding the option list.
            itemView.tag = option.id
            itemView.isSelected = option.id in selectedIds
            itemView.setOnClickListener {
                if (option.id in selectedIds) {
                    selectedIds.remove(option.id)
                    itemView.isSelected = false
                } else {
                    selectedIds.add(option.id)
                    itemView.isSelected = true
                }
            }
            container.addView(itemView)
        }
    }

    /**
     * Repaints the chips from the set alone; a child whose tag is not an Int ends up unselected.
     */
    private fun updateSelectionState(container: FlexboxLayout?, selectedIds: Set<Int>) {
        container ?: return
        for (index in 0 until container.childCount) {
            val child = container.getChildAt(index)
            if (child is TextView) {
                val optionId = child.tag as? Int
                child.isSelected = optionId != null && optionId in selectedIds
            }
        }
    }

    private companion object {
        val ROLE_OPTIONS = listOf(
            Option(1, "0"),
            Option(2, "偏0"),
            Option(3, "0.5"),
            Option(4, "偏1"),
            Option(5, "1"),
            Option(6, "Side")
        )

        val RELATION_OPTIONS = listOf(
            Option(1, "单身"),
            Option(2, "恋爱中"),
            Option(3, "开放关系")
        )

        val INTENTION_OPTIONS = listOf(
            Option(1, "找对象"),
            Option(2, "短期交往"),
            Option(3, "找饭搭子"),
            Option(4, "找驴友"),
            Option(5, "找健身搭子")
        )
    }
}
