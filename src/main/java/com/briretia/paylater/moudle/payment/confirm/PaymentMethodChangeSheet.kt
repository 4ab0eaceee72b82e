/*
 * Shows a bottom sheet that explains a payment method change, filled from a type code and a tenor
 * passed as arguments. show() packs the arguments and opens the sheet. onCreate reads them back,
 * onCreateView inflates the binding, and onViewCreated sets the icon and texts for the type. Every
 * dismissal, by the button or by the unknown-type branch, goes through onDismiss, which posts an
 * empty result under "request_key" so the caller can react.
 */
package com.briretia.paylater.moudle.payment.confirm

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.setFragmentResult
import androidx.recyclerview.widget.DividerItemDecoration
import com.briretia.commonbiz.R
import com.briretia.core.utils.resString
import com.briretia.core.utils.clickWithDebounce
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import databinding.SheetPaymentMethodChangeBinding

class PaymentMethodChangeSheet : BottomSheetDialogFragment() {

    private lateinit var binding: SheetPaymentMethodChangeBinding
    /**
     * The empty default matches no branch in initViews, so a sheet without a type closes itself at
     * once.
     */
    private var paymentMethodType: String = ""
    private var tenor: Int = 0

    @Suppress("MagicNumber")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
        paymentMethodType = arguments?.getString("paymentMethodType") ?: ""
        // Bundle.getInt already gives 0 for a missing key, so the elvis only covers null
        // arguments.
        tenor = arguments?.getInt("tenor") ?: 0
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val binding = SheetPaymentMethodChangeBinding.inflate(layoutInflater, container, false)
        // Stored in the lateinit field because initViews reads it, and that runs later from
        // onViewCreated.
        this.binding = binding
        return binding.root
    }

    override fun onDismiss(dialog: DialogInterface) {
        // The bundle carries no data and acts only as a signal. It is sent before super.onDismiss
        // on every close path.
        setFragmentResult("request_key", bundleOf())
        super.onDismiss(dialog)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    @Suppress("MagicNumber")
    private fun initViews() {
        val decoration = DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL)

        ContextCompat.getDrawable(requireContext(), R.drawable.divider_empty_view_16)?.let {
            decoration.setDrawable(it)
        }

        // "PC" and "USER_CARD" choose the icon and strings, and tenor is handed to resString with
        // each string. Any other code dismisses the sheet, but the button and outside-touch setup
        // below still run.
        when (paymentMethodType) {
            "PC" -> {
                // 便利店支付 PC
                binding.ivIcon.setImageResource(R.drawable.ic_payment_method_pc_circle)

                binding.tvTitle.text = resString(R.string.confirm_page_convenience_store_title, tenor)
                binding.tvContent.text = resString(R.string.confirm_page_convenience_store_content, tenor)
                binding.tvPaymentOption.text = resString(R.string.confirm_page_payment_option, tenor)
            }
            "USER_CARD" -> {
                // 信用卡支付
                binding.ivIcon.setImageResource(R.drawable.ic_payment_method_card)

                binding.tvTitle.text = resString(R.string.confirm_page_card_payment_title, tenor)
                binding.tvContent.text = resString(R.string.confirm_page_card_payment_content, tenor)
                binding.tvPaymentOption.text = resString(R.string.confirm_page_payment_option, tenor)
            }
            else -> {
                // 其他类型
                dismiss()
            }
        }

        // Confirm only closes the sheet, and the result is delivered by onDismiss.
        binding.btnConfirm.clickWithDebounce {
            dismiss()
        }

        // Taps outside the sheet no longer close it, which leaves the button or a cancel such as
        // the back key.
        dialog?.setCanceledOnTouchOutside(false)
    }

    companion object {
        /**
         * A null paymentMethodType is stored as null, read back as "", and the sheet then
         * dismisses itself.
         */
        fun show(paymentMethodType: String?, tenor: Int, fm: FragmentManager) {
            val bottomSheetDialog = PaymentMethodChangeSheet()
            bottomSheetDialog.arguments = bundleOf(
                "paymentMethodType" to paymentMethodType,
                "tenor" to tenor,
            )
            // After the state is saved, a fragment transaction commit would throw, so in that case
            // the sheet is simply not shown.
            if (!fm.isStateSaved) {
                bottomSheetDialog.show(fm, PaymentMethodChangeSheet::class.java.simpleName)
            }
        }
    }
}
