package pager

/** Told which page of a horizontal pager has settled. */
fun interface PageSelectListener {
    fun onPageSelected(position: Int)
}
