/*
 * Shows a permission explanation whose texts and optional logo come from a UIConfig. The
 * companion's show copies them into fragment arguments, which are kept when the fragment is
 * re-created, and onViewCreated reads them back. Tapping allow or deny posts that boolean through
 * setFragmentResult on parentFragmentManager and then dismisses the sheet. That is the manager
 * passed to show, so the parent must register its result listener for the key on that same
 * manager.
 */
package com.briretia.commonbiz.widget

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import com.briretia.commonbiz.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * The app's explanation of a permission, shown before the system dialog: its answer goes to the
 * parent as the fragment result `KEY_REQUIRE_RESULT` (`isAllowRequestLocationPermission`).
 */
class RequestPermissionBottomSheet : BottomSheetDialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_request_permission, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A sheet without arguments, such as one not made through show, closes at once and posts
        // no result.
        val args = arguments ?: return dismissAllowingStateLoss()
        view.findViewById<TextView>(R.id.tv_permission_title).text = args.getCharSequence("title")
        view.findViewById<TextView>(R.id.tv_permission_desc).text = args.getCharSequence("desc")
        // The logo string is parsed as a URI and passed to setImageURI; with no logo, the image
        // view stays as the layout inflated it.
        args.getString("logo")?.let { view.findViewById<ImageView>(R.id.iv_permission_logo).setImageURI(Uri.parse(it)) }
        view.findViewById<TextView>(R.id.tv_permission_allow).apply {
            text = args.getCharSequence("positiveButton")
            setOnClickListener { answer(true) }
        }
        view.findViewById<TextView>(R.id.tv_permission_deny).apply {
            text = args.getCharSequence("negativeButton")
            setOnClickListener { answer(false) }
        }
    }

    private fun answer(allow: Boolean) {
        // The same key and boolean name are posted whatever permission is being explained.
        // Dismissing with state loss allowed lets a tap that comes after onSaveInstanceState still
        // close the sheet.
        parentFragmentManager.setFragmentResult("KEY_REQUIRE_RESULT", bundleOf("isAllowRequestLocationPermission" to allow))
        dismissAllowingStateLoss()
    }

    companion object {
        fun show(manager: FragmentManager, config: UIConfig) {
            RequestPermissionBottomSheet().also {
                it.arguments = bundleOf(
                    "title" to config.title,
                    "desc" to config.desc,
                    "logo" to config.logo,
                    "positiveButton" to config.positiveButton,
                    "negativeButton" to config.negativeButton
                )
            }.show(manager, "RequestPermissionBottomSheet")
        }
    }
}
