/*
 * Shows a fixed set of emoji strings in a seven-column grid and passes taps to callbacks the
 * caller assigns. The init block inflates view_emoji into this FrameLayout, connects the
 * RecyclerView to a private EmojiAdapter, and hooks up the delete and send buttons. The adapter's
 * view holder reports each tapped cell's string through onEmojiClickListener. All three listeners
 * are read when a tap happens, so they can be assigned after construction, or replaced or cleared
 * to null, without rebuilding anything.
 */
package com.cybeto.caihonglvxing.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R

class EmojiView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Some entries are multi-code-point sequences joined by zero-width joiners or followed by
     * variation selectors, so each item is a String rather than a Char; the grid shows them in
     * list order.
     */
    private val emojiList = listOf(
        // Smileys & People
        "😀", "😆", "🤣", "😇", "😌", "😗", "🤨", "🥹",
        "🥲", "😍", "😝", "😅", "🥰", "😚", "😜", "🤓",
        "😁", "😂", "😊", "😉", "😘", "🤪", "😎", "🥸",
        "😏", "😔", "☹️", "😩", "😤", "🤩", "😒", "😣",
        "🥺", "😳", "😱", "😓", "😖", "😡", "🥵", "😨",
        "🤗", "😞", "😭", "🤬", "🥶", "😰", "🤔", "🤫",
        "😬", "🥱", "😪", "🤐", "🥴", "🫢", "🙄", "😴",
        "😲", "🤤", "🤢", "🤮", "🤧", "😷", "😈", "🤡",
        "💩", "😻", "😿", "😽", "👻", "🫶", "👏", "🫰",
        "🤏", "🤝", "🤟", "👍", "👎", "🤙", "💄", "🦶",
        "💋", "👄", "🧝‍♀️", "🧙‍♀️", "🦹‍♂️", "🧚‍♀️", "🙅‍♂️", "🙅‍♀️",
        "🤷‍♀️", "🤦‍♂️", "👨‍❤️‍👨", "👑",
        // Animals
        "🐶", "🐻‍❄️", "🐮", "🐵", "🐒", "🐷",
        "🐱", "🦊", "🐭", "🐻", "🐹", "🐼",
        "🦁", "🐯", "🐽", "🐸", "🐧", "🐔",
        "🦆", "🪿", "🐴", "🐝", "🦄", "🐞",
        "🐢", "🐍", "🪼", "🐳", "🐠",
        // Nature
        "☘️", "🍀", "🪴", "🍄", "🪺", "🪸", "🌾",
        "🌹", "🌼", "🌸", "🌺", "🌝", "🌚",
        "🌟", "💥", "🔥", "⚡️", "☄️", "⭐️", "💫", "☀️", "🌤️", "🌧️", "❄️", "⛄️"
    )

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: EmojiAdapter

    /**
     * Receives the tapped emoji string; while it is null, emoji taps do nothing.
     */
    var onEmojiClickListener: ((String) -> Unit)? = null
    var onDeleteClickListener: (() -> Unit)? = null
    var onSendClickListener: (() -> Unit)? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.view_emoji, this, true)
        recyclerView = findViewById(R.id.rv_emoji)
        recyclerView.layoutManager = GridLayoutManager(context, 7)
        // The lambda reads onEmojiClickListener on every tap instead of capturing its value at
        // construction, which is why assigning it later still works.
        adapter = EmojiAdapter(emojiList) { emoji ->
            onEmojiClickListener?.invoke(emoji)
        }
        recyclerView.adapter = adapter

        // The safe call means that if the layout lacks btn_emoji_delete or btn_emoji_send, that
        // callback is simply never wired.
        findViewById<View>(R.id.btn_emoji_delete)?.setOnClickListener {
            onDeleteClickListener?.invoke()
        }
        findViewById<View>(R.id.btn_emoji_send)?.setOnClickListener {
            onSendClickListener?.invoke()
        }
    }

    private class EmojiAdapter(
        private val emojiList: List<String>,
        private val onEmojiClick: (String) -> Unit
    ) : RecyclerView.Adapter<EmojiAdapter.EmojiViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmojiViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_emoji, parent, false)
            return EmojiViewHolder(view)
        }

        override fun onBindViewHolder(holder: EmojiViewHolder, position: Int) {
            holder.bind(emojiList[position], onEmojiClick)
        }

        override fun getItemCount(): Int = emojiList.size

        class EmojiViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val tvEmoji: TextView = itemView.findViewById(R.id.tv_emoji)

            fun bind(emoji: String, onClick: (String) -> Unit) {
                tvEmoji.text = emoji
                // A new listener is set on every bind because recycled holders are reused for
                // other positions, and keeping the old listener would report a stale emoji.
                itemView.setOnClickListener { onClick(emoji) }
            }
        }
    }
}
