package com.lxj.xpopup.core

import android.app.Dialog

/**
 * Stands in for XPopup's BasePopupView (com.lxj.xpopup, not on Maven Central): a popup the app
 * shows, wrapping an Android dialog; only the members the app calls.
 */
open class BasePopupView(private val dialog: Dialog) {
    val isShow: Boolean get() = dialog.isShowing

    fun show(): BasePopupView = apply { dialog.show() }

    fun dismiss() = dialog.dismiss()
}
