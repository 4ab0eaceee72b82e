package guide

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult
import com.briretia.commonbiz.R
import com.briretia.core.bridge.bean.QrScanBiz
import com.briretia.core.bridge.bean.QrScanGuideData

/**
 * Builds the scan guide dialog from a [QrScanGuideData]: its title, its text (or the lines the
 * guide's business lines take) and its buttons. A button answers the host with the fragment result
 * "QrScanGuideResult" carrying its `actionUrl` (empty for a button that only closes the guide).
 */
object GuideDialogFactory {
    fun create(data: QrScanGuideData, showBiz: Array<QrScanBiz>, isEmbedded: Boolean, enterSource: String): DialogFragment =
        ScanGuideDialog().apply {
            arguments = bundleOf(
                "title" to data.message?.title,
                "body" to data.message?.body,
                "bizs" to showBiz.map { it.name }.toTypedArray(),
                "buttons" to data.message?.buttons.orEmpty().map { it.text }.toTypedArray(),
                "actions" to data.message?.buttons.orEmpty().map { it.actionUrl.orEmpty() }.toTypedArray(),
            )
        }

    /** The guide as a dialog; see [GuideDialogFactory]. */
    class ScanGuideDialog : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val args = requireArguments()
            val lines = args.getStringArray("bizs").orEmpty().map {
                getString(if (it == QrScanBiz.Card.name) R.string.scan_multi_unrecognized_popup_card else R.string.scan_multi_unrecognized_popup_bnpl)
            }
            val buttons = args.getStringArray("buttons").orEmpty()
            val actions = args.getStringArray("actions").orEmpty()
            val builder = AlertDialog.Builder(requireContext())
                .setTitle(args.getString("title") ?: getString(R.string.scan_guide_title))
                .setMessage(args.getString("body") ?: lines.joinToString("\n"))
            builder.setPositiveButton(buttons.firstOrNull() ?: getString(R.string.got_it)) { _, _ ->
                answer(actions.firstOrNull().orEmpty())
            }
            if (buttons.size > 1) {
                builder.setNegativeButton(buttons[1]) { _, _ -> answer(actions[1]) }
            }
            return builder.create()
        }

        private fun answer(actionUrl: String) {
            setFragmentResult("QrScanGuideResult", bundleOf("actionUrl" to actionUrl))
        }
    }
}
