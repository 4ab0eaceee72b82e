/*
 * Shows a one-button help dialog built only from string resources. The dialog is built in
 * onCreateDialog, so the fragment manager can rebuild it after the screen is recreated.
 */
package com.briretia.paylater.moudle.kyc.ocr

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.briretia.paylater.R

/** The OCR step's help: how to take a readable ID photo (the toolbar's FAQ button). */
class OcrFaqDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.ocr_faq_title)
            .setMessage(R.string.ocr_faq_content)
            .setPositiveButton(R.string.ocr_faq_ok, null)
            .create()

    companion object {
        fun show(fragmentManager: FragmentManager) {
            // The class name is its fragment tag; each call adds a new dialog, whether or not one
            // is already showing.
            OcrFaqDialog().show(fragmentManager, OcrFaqDialog::class.java.name)
        }
    }
}
