/*
 * Shows the permission disclosure as a CommonPopup on the given activity, with allow and no-thanks
 * buttons; each call to show builds a new popup.
 */
package com.briretia.commonbiz.widget

import androidx.fragment.app.FragmentActivity
import com.briretia.commonbiz.R
import com.briretia.core.utils.ResourceUtils
import com.briretia.core.view.CommonPopup

/** The prominent disclosure shown before a sensitive permission is asked for: allow or decline. */
class PermissionDisclosureDialog private constructor(private val activity: FragmentActivity) {

    fun show(onAllow: () -> Unit, onDecline: () -> Unit) {
        // Built with setCancelable(false) and event reporting turned off; onAllow becomes the
        // confirm listener and onDecline the cancel listener.
        CommonPopup.Builder(activity)
            .setTitle(ResourceUtils.getString(R.string.permission_disclosure_title))
            .setContent(ResourceUtils.getString(R.string.permission_disclosure_desc))
            .setConfirmText(ResourceUtils.getString(R.string.allow))
            .setCancelText(ResourceUtils.getString(R.string.no_thanks))
            .setCancelable(false)
            .setReportEvent(false)
            .setOnConfirmListener(onAllow)
            .setOnCancelListener(onDecline)
            .show(activity)
    }

    companion object {
        fun newInstance(activity: FragmentActivity) = PermissionDisclosureDialog(activity)
    }
}
