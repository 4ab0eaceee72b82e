/*
 * Shows a single-choice list dialog from its arguments and reports the tapped option through the
 * fragment-result API. newInstance packs the options, the preselected value and the title into
 * arguments, and onCreateDialog reads them back. A tap posts the index and the option text under
 * one shared key to the parent fragment manager, then dismisses. The listener must be registered
 * through setOnItemSelectedListener on that same manager, and it gets the result once its
 * lifecycle owner is started.
 */
package picker

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner

/**
 * A one-choice picker sheet: its options, the one selected, a title. The pick is sent as a
 * fragment result to the listener set with [setOnItemSelectedListener] on the same fragment manager.
 */
class PickerBottomSheet : DialogFragment() {
    interface OnItemSelectedListener {
        fun onItemSelected(index: Int, data: String)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val options = requireArguments().getStringArrayList(ARG_OPTIONS).orEmpty()
        // indexOf gives -1 when the selected value is null or not among the options, so no item
        // starts checked.
        val selected = options.indexOf(requireArguments().getString(ARG_SELECTED))
        return AlertDialog.Builder(requireContext())
            .setTitle(requireArguments().getString(ARG_TITLE))
            .setSingleChoiceItems(options.toTypedArray(), selected) { _, which ->
                parentFragmentManager.setFragmentResult(RESULT_KEY, bundleOf("index" to which, "data" to options[which]))
                dismiss()
            }
            .create()
    }

    companion object {
        private const val ARG_OPTIONS = "options"
        private const val ARG_SELECTED = "selected"
        private const val ARG_TITLE = "title"
        private const val RESULT_KEY = "picker_bottom_sheet_result"

        fun newInstance(options: ArrayList<String>, selected: String?, title: String?) = PickerBottomSheet().apply {
            arguments = bundleOf(ARG_OPTIONS to options, ARG_SELECTED to selected, ARG_TITLE to title)
        }

        fun setOnItemSelectedListener(fragmentManager: FragmentManager, owner: LifecycleOwner, listener: OnItemSelectedListener) {
            fragmentManager.setFragmentResultListener(RESULT_KEY, owner) { _, result ->
                listener.onItemSelected(result.getInt("index"), result.getString("data").orEmpty())
            }
        }
    }
}
