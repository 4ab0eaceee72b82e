package com.briretia.paylater.moudle.payment.confirm

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.briretia.paylater.R

/** The note on how interest is charged, opened from the tip icon of the amount page. */
class InterestTipDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.interest_tip_content)
            .setPositiveButton(R.string.ok, null)
            .create()

    companion object {
        fun show(fm: FragmentManager) = InterestTipDialog().show(fm, "InterestTipDialog")
    }
}
