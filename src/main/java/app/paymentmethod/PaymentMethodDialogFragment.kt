/*
 * Bottom-sheet dialog that hosts payment method selection in child fragments swapped inside
 * R.id.content. It opens on the channel list, moves to a config page through
 * showPaymentMethodConfig and returns on a fragment result or the back key. Selections,
 * availability checks and cancels go to a PaymentMethodDialogListener, which comes from show or
 * from the hosting activity. arguments, listener and option are plain fields set only by show;
 * nothing here restores them after the fragment is recreated. Every dismissal logs a cancel
 * analytics event unless it came through dismissSilently.
 */
package app.paymentmethod

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentResultListener
import com.briretia.commonbiz.R
import com.briretia.commonbiz.network.PaymentAsset
import com.briretia.commonbiz.network.PaymentMethodAdd
import com.briretia.commonbiz.network.PaymentMethodConfigInfo
import com.briretia.commonbiz.network.PaymentMethodEWallet
import com.briretia.commonbiz.network.PaymentMethodFpx
import com.briretia.commonbiz.network.PaymentMethodInstarPay
import com.briretia.commonbiz.network.PaymentMethodOTC
import com.briretia.commonbiz.network.PaymentMethodSupportedSchemes
import com.briretia.commonbiz.mvvm.base.BaseBottomSheetDialogFragment
import com.briretia.core.analytics.AnalyticsTracker
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_COLLAPSED
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_DRAGGING
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_HIDDEN
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_SETTLING
import java.io.Serializable
import proto.ActionOuterClass
import timber.log.Timber

class PaymentMethodDialogFragment : BaseBottomSheetDialogFragment(),
    PaymentMethodProviderListener, FragmentResultListener {

    private var listener: PaymentMethodDialogListener? = null
    private var option: PaymentMethodOptionCallback? = null

    /**
     * Created once per dialog instance and reused on every return to the list. showFragment
     * compares against it by identity to choose the animation.
     */
    private val channelFragment = PaymentMethodChannelFragment()

    // set when the dialog is dismissed from code; skips the cancel analytics event
    private var dismissRequested: Boolean = false

    private var arguments: PaymentMethodDialogArguments? = null

    /**
     * Passing null means the channel list. replace leaves one child in the container; the channel
     * list uses the pop animations and any other page slides in from the right.
     */
    private fun showFragment(fragment: Fragment?) {
        val targetFragment = fragment ?: channelFragment
        childFragmentManager.beginTransaction().run {
            if (targetFragment == channelFragment) {
                setCustomAnimations(R.anim.slide_pop_in, R.anim.slide_pop_out)
            } else {
                setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out)
            }
            replace(R.id.content, targetFragment, targetFragment.javaClass.name)
            commit()
        }
    }

    override fun showPaymentMethodConfig(
        config: PaymentMethodConfigInfo, schemes: PaymentMethodSupportedSchemes?
    ) {
        // Each call builds a new config page carrying the config and schemes in its arguments
        // bundle.
        val fragment = PaymentMethodConfigFragment().apply {
            arguments = bundleOf(
                "paymentMethodConfigInfo" to config, "paymentMethodSchemes" to schemes
            )
        }
        showFragment(fragment)
    }

    override fun onPaymentAssetSelected(paymentAsset: PaymentAsset, isStripeOrPaysafe: Boolean) {
        listener?.onPaymentAssetChosen(paymentAsset, isStripeOrPaysafe)
    }

    /**
     * Null data, or no listener at all, makes an item unusable.
     */
    override fun isItemUsable(data: Any?): Boolean {
        if (data == null) return false
        return listener?.isItemUsable(data) ?: false
    }

    override val dialogArguments: PaymentMethodDialogArguments?
        get() = arguments

    override fun notifyOptionDismiss() {
        option?.onDismissed()
    }

    override fun selectPaymentMethod(paymentMethod: Any) {
        // The listener only accepts Serializable items, so any other object is dropped without
        // notice.
        if (paymentMethod !is Serializable) return

        listener?.onPaymentMethodChosen(paymentMethod)
    }

    /**
     * Handles the two keys registered in onViewCreated: "back" returns to the channel list, and
     * "select" forwards the result bundle to the channel fragment. Other keys are ignored.
     */
    override fun onFragmentResult(requestKey: String, result: Bundle) {
        if (requestKey == "call.sub.channel.back") {
            showFragment(null)
        } else if (requestKey == "call.sub.channel.select") {
            channelFragment.onSubChannelSelected(result)
        }
    }

    /**
     * The flag must be set before dismissing so that onDismiss skips the cancel event. Allowing
     * state loss lets this run after the host has saved its state.
     */
    override fun dismissSilently() {
        dismissRequested = true
        dismissAllowingStateLoss()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A listener passed to show takes precedence; the activity is used only when none was
        // given.
        if (listener == null && context is PaymentMethodDialogListener) {
            listener = context
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener?.onCanceled()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style must be set before onCreateDialog builds the dialog.
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The sheet is configured on show, when the Material container view exists.
        dialog.setOnShowListener { di -> setupBottomSheet(dialog, di) }
        dialog.setOnKeyListener { di, kc, e -> onBackKeyPressed(this, di, kc, e) }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.fragment_payment_method_dialog_container, container, false
        )
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Dismissals through dismissOnClick, cancel or the sheet hiding are all tracked as a
        // cancel here.
        if (!dismissRequested) {
            AnalyticsTracker.track(ActionOuterClass.Action.ChoosePaymentMethodDialogCancel, arguments?.analytics)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered with this fragment as lifecycle owner, so results stop arriving once its view
        // lifecycle is destroyed.
        childFragmentManager.setFragmentResultListener("call.sub.channel.select", this, this)
        childFragmentManager.setFragmentResultListener("call.sub.channel.back", this, this)
        // A tap on the root view dismisses without setting dismissRequested, so it counts as a
        // cancel.
        view.setOnClickListener { dismissOnClick(this, it) }
        showFragment(fragment = null)
    }

    interface PaymentMethodDialogListener {
        /**
         * Defaults to doing nothing; implementers override it to receive the chosen method.
         */
        fun onPaymentMethodChosen(paymentMethod: Serializable) {
        }

        fun onPaymentAssetChosen(paymentAsset: PaymentAsset, isStripeOrPaysafe: Boolean)

        /**
         * Default check uses each type's usable flag; any type not listed is treated as usable.
         */
        fun isItemUsable(any: Any): Boolean {
            return when (any) {
                is PaymentMethodOTC -> any.usable
                is PaymentMethodInstarPay -> any.usable
                is PaymentMethodFpx -> any.usable
                is PaymentAsset -> any.isUsable
                is PaymentMethodAdd -> any.usable
                is PaymentMethodEWallet -> any.usable
                else -> true
            }
        }

        fun onCanceled() {
        }
    }

    interface PaymentMethodOptionCallback {
        fun onDismissed()
    }

    companion object {
        /**
         * Any exception from showing, such as a commit after state is saved, is logged and
         * swallowed, so the dialog may simply not appear.
         */
        fun show(
            fragmentManager: FragmentManager,
            arguments: PaymentMethodDialogArguments,
            listener: PaymentMethodDialogListener?,
            option: PaymentMethodOptionCallback?
        ) {
            try {
                val dialog = PaymentMethodDialogFragment().apply {
                    this.arguments = arguments; this.listener = listener; this.option = option
                }
                dialog.show(fragmentManager, PaymentMethodDialogFragment::class.java.name)
            } catch (e: Exception) {
                Timber.e(e)
            }
        }

        private fun setupBottomSheet(dialog: Dialog, di: DialogInterface) {
            val sheetLayout = dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet) as FrameLayout
            val behavior = BottomSheetBehavior.from(sheetLayout)
            // Without fit-to-contents the sheet can open fully expanded. The callback is added
            // after the state is set.
            behavior.isFitToContents = false
            behavior.state = STATE_EXPANDED
            behavior.addBottomSheetCallback(BottomSheetCallback(behavior))
        }

        private fun onBackKeyPressed(
            fragment: PaymentMethodDialogFragment, di: DialogInterface, kc: Int, e: KeyEvent
        ): Boolean {
            // On a sub page, back returns to the channel list and consumes the key. On the list it
            // returns false, so the dialog handles back as a normal cancel.
            return if (kc == KeyEvent.KEYCODE_BACK && !e.isCanceled) {
                if (!fragment.channelFragment.isVisible) {
                    fragment.showFragment(null)
                    return true
                }
                false
            } else {
                false
            }
        }

        private fun dismissOnClick(dialog: PaymentMethodDialogFragment, button: View) {
            dialog.dismissAllowingStateLoss()
        }
    }

    /**
     * Keeps the sheet from resting collapsed, and hides it when a downward drag is released below
     * 60 percent of the content height.
     */
    class BottomSheetCallback(private val bottomSheetBehavior: BottomSheetBehavior<*>) :
        BottomSheetBehavior.BottomSheetCallback() {
        private var wasHalfExpanded = false
        private var previousOffset = 0f

        override fun onStateChanged(bottomSheet: View, newState: Int) {
            // A collapsed sheet is pushed back to expanded, so the peek height is never a resting
            // point.
            if (newState == STATE_COLLAPSED) {
                bottomSheetBehavior.state = STATE_EXPANDED
            }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {
            // offset is measured against the first visible child of the first visible content group
            val container = bottomSheet as ViewGroup
            val contentView = findVisibleChild(container)
            // The calculation applies only when the first shown child is a ViewGroup sitting at
            // the top of the sheet.
            if (contentView == null || contentView !is ViewGroup || contentView.top > 0) return
            val scrollView = findVisibleChild(contentView) ?: return

            // Example: scroll view height 1000 with the sheet top at 300 gives 0.7, and top 500
            // gives 0.5. A zero height gives 1.
            val offset = 1 - (if (scrollView.height > 0) bottomSheet.top / scrollView.height.toFloat() else 0f)
            // The delta is positive when offset shrinks, which means the sheet is moving down.
            val offsetDelta = previousOffset - offset

            previousOffset = offset

            // After a drag flagged as below the threshold, the release pins expandedOffset to the
            // current position and requests STATE_HIDDEN. Example: container height 2000 at offset
            // 0.5 gives 1000.
            if (bottomSheetBehavior.state == STATE_SETTLING && wasHalfExpanded) {
                bottomSheetBehavior.expandedOffset = maxOf(0, (container.measuredHeight * offset).toInt())
                bottomSheetBehavior.state = STATE_HIDDEN
            }

            if (bottomSheetBehavior.state == STATE_DRAGGING) {
                // Example: offset 0.55 while moving down sets the flag, and 0.65 clears it.
                // Negative offsets are clamped to 0 before the comparison.
                wasHalfExpanded = offsetDelta >= 0f && maxOf(offset, 0f) < 0.60f
            }
        }

        /**
         * isShown requires the child and all its ancestors to be visible, so the first child that
         * is actually on screen wins.
         */
        private fun findVisibleChild(v: ViewGroup): View? {
            for (i in 0 until v.childCount) {
                val child: View = v.getChildAt(i)
                if (child.isShown) {
                    return child
                }
            }

            return null
        }
    }
}
