/*
 * Keeps colored mentions whole while the user edits an EditText, and reports each newly typed '@'.
 * beforeTextChanged records the MentionSpans touched by a pure deletion, afterTextChanged deletes
 * whatever text is left under each recorded span, and onTextChanged calls onAtDetected with the
 * '@' offset.
 */
package com.cybeto.caihonglvxing.ui.widget

import android.text.Editable
import android.text.Spanned
import android.text.TextWatcher
import android.widget.EditText

class MentionTextWatcher(
    private val editText: EditText,
    private val onAtDetected: (atPosition: Int) -> Unit
) : TextWatcher {

    /**
     * Set while this watcher deletes text itself, because those deletions trigger all three
     * callbacks again.
     */
    private var ignoreChanges = false
    private var pendingDeleteSpans: List<MentionSpan> = emptyList()

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        if (ignoreChanges) return
        if (count > 0 && after == 0 && s is Spanned) {
            val spans = s.getSpans(start, (start + count).coerceAtMost(s.length), MentionSpan::class.java)
            pendingDeleteSpans = spans.toList()
        } else {
            pendingDeleteSpans = emptyList()
        }
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if (ignoreChanges || s == null) return
        if (count == 1 && start >= 0 && start < s.length && s[start] == '@') {
            onAtDetected(start)
        }
    }

    override fun afterTextChanged(s: Editable?) {
        if (ignoreChanges || s == null) return
        if (pendingDeleteSpans.isNotEmpty()) {
            // Offsets are read again here because the user's deletion has already shortened each
            // span; for example, backspacing the last character of a span at 3..7 leaves 3..6, and
            // delete(3,6) clears the rest.
            val ranges = pendingDeleteSpans
                .mapNotNull { span ->
                    val spanStart = s.getSpanStart(span)
                    val spanEnd = s.getSpanEnd(span)
                    if (spanStart >= 0 && spanEnd > spanStart) {
                        Triple(spanStart, spanEnd, span)
                    } else {
                        null
                    }
                }
                .sortedByDescending { it.first }

            if (ranges.isNotEmpty()) {
                ignoreChanges = true
                try {
                    ranges.forEach { (start, end, span) ->
                        s.removeSpan(span)
                        s.delete(start, end)
                    }
                } finally {
                    ignoreChanges = false
                    pendingDeleteSpans = emptyList()
                }
                val newPos = editText.selectionStart.coerceAtLeast(0).coerceAtMost(editText.text.length)
                editText.setSelection(newPos)
            } else {
                pendingDeleteSpans = emptyList()
            }
        }
    }
}
