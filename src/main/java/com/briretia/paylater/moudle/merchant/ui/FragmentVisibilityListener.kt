package com.briretia.paylater.moudle.merchant.ui

import androidx.fragment.app.Fragment

/** What a merchant page tells the tab fragments it holds as the user moves between them. */
interface FragmentVisibilityListener {
    /** The page's header takes [padding] at the top of the tab. */
    fun onTopPaddingChanged(padding: Int)

    /** The tab is out of view: stop watching its rows. */
    fun pauseObserving()

    /** The tab comes into view: load it in its default order unless already loaded. */
    fun loadDefaultSort()

    /** The tab at [position], [fragment], is now the current one. */
    fun onChildFragmentChanged(position: Int, fragment: Fragment)
}
