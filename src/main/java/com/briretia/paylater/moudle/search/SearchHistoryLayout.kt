/*
 * Lays out history chips in a wrapping FlexboxLayout above a toggle label, and decides when that
 * toggle shows. setData rebuilds every chip and applies the fold state. setExpand caps the box at
 * two lines or lifts the cap. Each layout pass rechecks the toggle, because only then do the flex
 * lines exist. Chip taps and the Less tap go to the FlexboxClickListener, while More unfolds in
 * place without telling it.
 */
package com.briretia.paylater.moudle.search

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.briretia.commonbiz.R
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout
import listener.FlexboxClickListener

/**
 * The search history as chips that wrap. Folded, it shows the first [FOLDED_LINES] lines and a
 * "More" toggle when chips are left out; the toggle unfolds it, and "Less" tells the listener
 * to fold it again. [getLastFoldedBoxIndex] is the index of the last chip shown folded, -1 before
 * the chips are laid out.
 */
class SearchHistoryLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {
    private val chips = FlexboxLayout(context).apply { flexWrap = FlexWrap.WRAP }
    private val toggle = TextView(context)
    private var listener: FlexboxClickListener? = null
    private var expanded = false
    /**
     * Number of chips from the last setData, or 0 after clearItems; updateToggle compares the last
     * folded index against it.
     */
    private var count = 0

    init {
        orientation = VERTICAL
        addView(chips, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(toggle, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        toggle.setOnClickListener {
            if (expanded) listener?.onFoldClick() else setExpand(true)
        }
        // Flex lines are known only after layout, so the toggle is rechecked on every global
        // layout. Before the first pass the index is -1, and the toggle stays hidden unless the
        // box is expanded.
        chips.viewTreeObserver.addOnGlobalLayoutListener { updateToggle() }
    }

    fun setData(items: List<String>, expand: Boolean) {
        chips.removeAllViews()
        count = items.size
        items.forEachIndexed { index, text ->
            val chip = LayoutInflater.from(context).inflate(R.layout.item_search_hot_word, chips, false) as TextView
            chip.text = text
            // The click reports the chip's position in the list given to setData.
            chip.setOnClickListener { listener?.onItemClick(index) }
            chips.addView(chip)
        }
        setExpand(expand)
    }

    fun clearItems() {
        chips.removeAllViews()
        count = 0
        updateToggle()
    }

    fun setExpand(expand: Boolean) {
        expanded = expand
        chips.maxLine = if (expand) FlexboxLayout.NOT_SET else FOLDED_LINES
        chips.requestLayout()
        updateToggle()
    }

    fun getLastFoldedBoxIndex(): Int {
        val lines = chips.flexLines
        if (lines.isEmpty()) return -1
        // Counts the chips on the first two lines, minus one. Lines of 4, 3 and 2 chips give 6,
        // whether or not the third line is laid out.
        return lines.take(FOLDED_LINES).sumOf { it.itemCount } - 1
    }

    fun setOnFlexboxClickListener(listener: FlexboxClickListener) {
        this.listener = listener
    }

    private fun updateToggle() {
        // Chips are cut when the last folded index is below count - 1. With 10 chips and index 6,
        // chips 7 to 9 are hidden. An index of -1 or 9 means nothing is hidden, and with 0 chips
        // the range is empty.
        val foldsSome = getLastFoldedBoxIndex() in 0 until count - 1
        val label = context.getString(if (expanded) R.string.search_history_less else R.string.search_history_more)
        // Setting even the same text can request another layout, which would run this method again
        // from the global layout listener.
        if (toggle.text.toString() != label) toggle.text = label
        toggle.visibility = if (expanded || foldsSome) VISIBLE else GONE
    }

    private companion object {
        const val FOLDED_LINES = 2
    }
}
