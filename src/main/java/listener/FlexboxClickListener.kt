package listener

/** Taps on a folding chip row: a chip by its index, or the control that folds the row again. */
interface FlexboxClickListener {
    fun onItemClick(index: Int)

    fun onFoldClick()
}
