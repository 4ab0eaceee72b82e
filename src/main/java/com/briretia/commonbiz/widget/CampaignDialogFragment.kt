/*
 * Shows a campaign popup from a CampaignPopup stored in the fragment arguments, with a main image,
 * a close icon and up to two image buttons. showDialog stores the popup and shows one dialog per
 * fragment manager, and onCreateView reads it back through campaign. A button action logs a
 * confirm event, dismisses the dialog and posts the action as a fragment result. Any other
 * dismissal logs a cancel event instead, decided by the shared actionTaken flag.
 */
package com.briretia.commonbiz.widget

import android.content.DialogInterface
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.setFragmentResult
import com.briretia.commonbiz.R
import com.briretia.commonbiz.network.ButtonAction
import com.briretia.commonbiz.network.CampaignPopup
import com.briretia.commonbiz.network.CampaignPopupButton
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.utils.visibleIf
import com.bumptech.glide.load.resource.bitmap.FitCenter
import databinding.CampaignPopupBinding
import proto.ActionOuterClass
import com.briretia.paylater.utils.loadImage

class CampaignDialogFragment : DialogFragment() {

    lateinit var dataBinding: CampaignPopupBinding
    /**
     * Set by handleButtonAction before it dismisses, so onDismiss can tell a chosen action from a
     * close or outside tap.
     */
    private var actionTaken = false

    /**
     * Null when the arguments are missing or hold no CampaignPopup; API 33 and later use the typed
     * getSerializable overload, older releases cast.
     */
    val campaign by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments?.getSerializable(KEY_INITIAL_DATA, CampaignPopup::class.java)
        } else {
            arguments?.getSerializable(KEY_INITIAL_DATA) as? CampaignPopup
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A restored instance is dismissed at once instead of rebuilt, returning before the style
        // is set.
        if (savedInstanceState != null) {
            dismissAllowingStateLoss()
            return
        }
        isCancelable = true
        setStyle(STYLE_NO_TITLE, R.style.CommonDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        dialog?.setCanceledOnTouchOutside(true)
        dataBinding = DataBindingUtil.inflate(layoutInflater, R.layout.layout_campaign_popup, container, false)
        dataBinding.ivDialogClose.setOnClickListener {
            dismissAllowingStateLoss()
        }
        dataBinding.image.loadImage(
            campaign?.imageUrl,
            FitCenter(),
        )
        // With zero or one button the whole image acts as that button; with two or more it is not
        // clickable. With no buttons the tap does nothing.
        if ((campaign?.buttons?.size ?: 0) <= 1) {
            dataBinding.image.setOnClickListener {
                campaign?.buttons?.firstOrNull()?.buttonAction?.let {
                    handleButtonAction(it)
                }
            }
        }
        // Only the first two buttons are bound, and a missing one hides its view.
        dataBinding.ivBtn1.bindButton(campaign?.buttons?.firstOrNull())
        dataBinding.ivBtn2.bindButton(campaign?.buttons?.getOrNull(1))
        return dataBinding.root
    }

    private fun ImageView.bindButton(button: CampaignPopupButton?) {
        visibleIf(button != null)
        if (button == null) {
            return
        }
        setOnClickListener {
            button.buttonAction?.let { action ->
                handleButtonAction(action)
            }
        }
        loadImage(
            button.buttonImage?.unclickUrl,
            FitCenter(),
        )
        // Replaced on each press and read on release, in the parent's coordinates.
        var imageViewBounds = Rect()
        val buttonImage = button.buttonImage
        // Records the button bounds on press and shows the clicked image if released inside them
        setOnTouchListener { view, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    imageViewBounds = Rect(view.left, view.top, view.right, view.bottom)
                    (view as ImageView).loadImage(buttonImage?.unclickUrl, FitCenter())
                }
                MotionEvent.ACTION_UP -> {
                    // event.x and event.y are view-relative, so adding left and top puts them in
                    // the same parent coordinates as the bounds; with left 100 and event.x 30 the
                    // point is x 130, inside a 100 to 300 span.
                    if (imageViewBounds.contains(view.left + event.x.toInt(), view.top + event.y.toInt())) {
                        (view as ImageView).loadImage(buttonImage?.clickUrl, FitCenter())
                    } else {
                        (view as ImageView).loadImage(buttonImage?.unclickUrl, FitCenter())
                    }
                }
            }
            // Returning false leaves the event unconsumed, so the click listener set above still
            // runs.
            return@setOnTouchListener false
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every onStart, so the display event is logged again whenever the dialog restarts
        // after being stopped.
        AnalyticsTracker.track(
            ActionOuterClass.Action.CampaignDialogDisplay,
            params = mapOf(
                "message" to campaign?.name,
                "code" to campaign?.code
            )
        )
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (!actionTaken) {
            AnalyticsTracker.track(
                ActionOuterClass.Action.CampaignDialogCancel,
                params = mapOf(
                    "message" to campaign?.name,
                    "code" to campaign?.code
                )
            )
        }
    }

    private fun handleButtonAction(buttonAction: ButtonAction) {
        actionTaken = true
        AnalyticsTracker.track(
            ActionOuterClass.Action.CampaignDialogConfirm,
            params = mapOf(
                "message" to campaign?.name,
                "code" to campaign?.code,
                "buttonAction" to buttonAction.buttonActionStatus
            )
        )
        // actionTaken is already true, so the resulting onDismiss logs no cancel event.
        dismissAllowingStateLoss()
        // The commands entry is null when extraInfo is null.
        setFragmentResult(
            requestKey = "REQUEST_KEY_ACTION_CALLBACK",
            result = bundleOf(
                "KEY_ACTION_TYPE" to buttonAction.buttonActionStatus,
                "KEY_ACTION_PARAMS_URL" to buttonAction.url,
                "KEY_ACTION_PARAMS_COMMANDS" to buttonAction.extraInfo?.actionCommands,
            )
        )
    }

    companion object {
        private const val KEY_INITIAL_DATA = "KEY_INITIAL_DATA"

        fun showDialog(
            fragmentManager: FragmentManager,
            campaignPopup: CampaignPopup
        ): Fragment? {
            // Returns null when a fragment transaction can no longer be committed.
            if (fragmentManager.isStateSaved || fragmentManager.isDestroyed) {
                return null
            }
            val tag = "CampaignDialogFragment"
            var dialogFragment: Fragment? =
                fragmentManager.findFragmentByTag(tag)
            // An existing dialog with this tag is returned as is, so repeated calls add no second
            // popup and the new campaignPopup is ignored.
            if (dialogFragment == null) {
                val campaignDialog = CampaignDialogFragment()
                dialogFragment = campaignDialog
                dialogFragment.arguments =
                    bundleOf(
                        KEY_INITIAL_DATA to campaignPopup,
                    )
                // A failure from show is swallowed and the new fragment is still returned.
                runCatching {
                    campaignDialog.show(fragmentManager, tag)
                }
                return dialogFragment
            }
            return dialogFragment
        }
    }
}
