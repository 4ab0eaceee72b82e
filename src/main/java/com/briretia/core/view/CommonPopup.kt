/*
 * Shows an AlertDialog built from settings gathered in a Builder. Callers chain setters, then
 * Builder.show makes a CommonPopup, which reads the builder's fields once to set up the dialog.
 * The confirm button sends an analytics event and then runs the caller's callback. The Activity
 * extensions cover the plain title-and-message case.
 */
package com.briretia.core.view

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.briretia.core.R
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.utils.ResourceUtils
import proto.ActionOuterClass

/**
 * The app's message popup: a title, a text, a confirm button and, when [Builder.setCancelText] gives
 * it a text, a cancel button. Confirming is reported to analytics under the popup's module name
 * unless [Builder.setReportEvent] turns that off.
 */
class CommonPopup private constructor(private val builder: Builder) {

    /**
     * Holds the popup's settings. Each setter returns the builder so calls chain, and nothing
     * appears until show.
     */
    class Builder(private val context: Context) {
        internal var title: String? = null
        internal var content: String? = null
        internal var confirmText: String? = null
        internal var cancelable = true
        internal var textGravity = Gravity.START
        internal var moduleName: String? = null
        internal var reportEvent = true
        internal var showIcon = true
        internal var onConfirm: (() -> Unit)? = null
        internal var cancelText: String? = null
        internal var onCancel: (() -> Unit)? = null

        fun setTitle(title: String?) = apply { this.title = title }
        fun setContent(content: String?) = apply { this.content = content }
        fun setConfirmText(text: String?) = apply { confirmText = text }
        fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }
        fun setTextGravity(gravity: Int) = apply { textGravity = gravity }
        fun setModuleName(name: String?) = apply { moduleName = name }
        fun setReportEvent(report: Boolean) = apply { reportEvent = report }
        fun setShowIcon(show: Boolean) = apply { showIcon = show }
        fun setOnConfirmListener(listener: () -> Unit) = apply { onConfirm = listener }
        fun setCancelText(text: String?) = apply { cancelText = text }
        fun setOnCancelListener(listener: () -> Unit) = apply { onCancel = listener }

        /**
         * A context passed here takes the place of the builder's own, so the same settings can be
         * shown in another screen.
         */
        fun show(context: Context = this.context): CommonPopup = CommonPopup(this).also { it.show(context) }
    }

    private fun show(context: Context) {
        // A finishing Activity gets no dialog, but the call still returns the CommonPopup.
        if (context is Activity && context.isFinishing) return
        // An empty title counts as none. A null confirm text falls back to the shared OK string.
        val dialog = AlertDialog.Builder(context)
            .setTitle(builder.title?.takeIf { it.isNotEmpty() })
            .setMessage(builder.content)
            .setCancelable(builder.cancelable)
            .setPositiveButton(builder.confirmText ?: ResourceUtils.getString(R.string.ok_upper)) { _, _ ->
                if (builder.reportEvent) {
                    // The event carries moduleName even when it is null, so a popup with no module
                    // name reports null.
                    AnalyticsTracker.trackEvent(
                        ActionOuterClass.Action.ErrorDialogConfirm,
                        customPropertiesMap = mapOf("moduleName" to builder.moduleName),
                    )
                }
                builder.onConfirm?.invoke()
            }
            .apply { builder.cancelText?.let { setNegativeButton(it) { _, _ -> builder.onCancel?.invoke() } } }
            .apply { if (builder.showIcon) setIcon(android.R.drawable.ic_dialog_info) }
            .show()
        // The message view can be looked up only once the dialog is shown, so gravity is set after
        // show(). If the lookup returns null, the default gravity stays.
        dialog.findViewById<TextView>(android.R.id.message)?.gravity = builder.textGravity
    }
}

/** A popup with [title] (none when empty) and [message]; [onConfirm] runs on its button. */
fun Activity.showCommonPopup(title: String?, message: String, onConfirm: () -> Unit = {}) {
    // Other settings keep the builder defaults: cancelable, icon shown, confirm reported.
    CommonPopup.Builder(this).setTitle(title).setContent(message).setOnConfirmListener(onConfirm).show(this)
}

fun Activity.showCommonPopup(message: String, onConfirm: () -> Unit = {}) = showCommonPopup(null, message, onConfirm)
