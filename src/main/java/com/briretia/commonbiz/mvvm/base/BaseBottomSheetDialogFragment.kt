package com.briretia.commonbiz.mvvm.base

import android.app.Dialog
import android.os.Bundle
import android.widget.FrameLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Base of the app's bottom sheets: when the sheet shows, its frame goes to [setupBottomSheet]
 * (size, peek height); [isSwipeDismissEnabled] says whether a swipe down closes it, and
 * [setDraggable] turns dragging on or off at any time.
 */
abstract class BaseBottomSheetDialogFragment : BottomSheetDialogFragment() {
    private var draggable = true
    private var behavior: BottomSheetBehavior<FrameLayout>? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        dialog.setOnShowListener {
            val sheet = dialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet) ?: return@setOnShowListener
            setupBottomSheet(sheet)
            behavior = BottomSheetBehavior.from(sheet).also {
                it.isHideable = isSwipeDismissEnabled()
                it.isDraggable = draggable
            }
        }
        return dialog
    }

    /** The sheet's frame, once it shows. */
    protected open fun setupBottomSheet(bottomSheet: FrameLayout) {}

    protected open fun isSwipeDismissEnabled(): Boolean = true

    fun setDraggable(enabled: Boolean) {
        draggable = enabled
        behavior?.isDraggable = enabled
    }
}
