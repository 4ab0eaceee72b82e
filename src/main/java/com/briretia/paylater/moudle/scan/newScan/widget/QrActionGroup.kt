/*
 * Bottom action bar for the scan screen. It shows one of three button rows, chosen by a State
 * value and by whether photo picking is allowed, and passes clicks to callbacks the caller sets.
 * setState and setPhotoEnabled each store their value and rerun updateVisibility, so the rows
 * always match the latest pair. Showing the payment code or photo buttons, and tapping payment
 * code, are reported through AnalyticsTracker.
 */
package com.briretia.paylater.moudle.scan.newScan.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.isVisible
import com.briretia.commonbiz.R
import com.briretia.core.analytics.AnalyticsTracker
import proto.ActionOuterClass.Action
import databinding.ScanQrActionBinding

class QrActionGroup @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr), View.OnClickListener {

    private val binding: ScanQrActionBinding = ScanQrActionBinding.inflate(LayoutInflater.from(context), this, true)

    /**
     * Starts at State.None, which matches none of the three rows, so nothing is visible until
     * setState is called.
     */
    private var state: State = State.None

    private var paymentCodeAction: (() -> Unit)? = null
    private var selectPhotoAction: (() -> Unit)? = null

    private var photoEnabled: Boolean = true

    init {
        binding.llSelectPhotoOnly.setOnClickListener(this)
        binding.flSelectPhotoAndActiveCodePhoto.setOnClickListener(this)
        binding.flSelectPhotoAndInactiveCodePhoto.setOnClickListener(this)
        binding.llSelectPhotoAndActiveCodeCode.setOnClickListener(this)
        binding.llSelectPhotoAndInactiveCodeCode.setOnClickListener(this)
        // Passing init = true applies the starting state without sending any show events.
        setState(state, true)
    }

    /**
     * Photo buttons in all three rows go to the photo callback. The code buttons in both combined
     * rows go to the payment code callback, and other ids are ignored.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ll_select_photo_only,
            R.id.fl_select_photo_and_active_code_photo,
            R.id.fl_select_photo_and_inactive_code_photo,
            -> {
                onSelectPhotoClick()
            }
            R.id.ll_select_photo_and_active_code_code,
            R.id.ll_select_photo_and_inactive_code_code,
            -> {
                onPaymentCodeClick()
            }
        }
    }

    private fun onSelectPhotoClick() {
        selectPhotoAction?.invoke()
    }
    private fun onPaymentCodeClick() {
        AnalyticsTracker.track(
            Action.PaymentCodeButtonClick,
            params = mapOf("isToActivate" to (state == State.SelectPhotoWithPaymentCodeInactive).toString()),
        )
        paymentCodeAction?.invoke()
    }

    private fun updateVisibility() {
        // The photo-only row needs both conditions, so photoEnabled false with State.SelectPhoto
        // leaves nothing visible.
        binding.llSelectPhotoOnly.isVisible = photoEnabled && state == State.SelectPhoto
        binding.llSelectPhotoAndActiveCode.isVisible = state == State.SelectPhotoWithPaymentCodeActive
        binding.llSelectPhotoAndInactiveCode.isVisible = state == State.SelectPhotoWithPaymentCodeInactive
        // Photo buttons inside the combined rows follow photoEnabled only, while their parent rows
        // follow state.
        binding.flSelectPhotoAndActiveCodePhoto.isVisible = photoEnabled
        binding.flSelectPhotoAndInactiveCodePhoto.isVisible = photoEnabled
    }

    fun setOnSelectPhotoClick(action: () -> Unit) = apply {
        this.selectPhotoAction = action
    }

    fun setOnPaymentCodeClick(action: () -> Unit) = apply {
        this.paymentCodeAction = action
    }

    fun setPhotoEnabled(enable: Boolean) = apply {
        photoEnabled = enable
        updateVisibility()
    }

    fun setState(state: State, init: Boolean = false) = apply {
        this.state = state
        updateVisibility()
        // Show events fire on every non-init call, even when the state has not changed.
        // SelectPhotoButtonShow depends only on photoEnabled.
        if (!init) {
            if (state == State.SelectPhotoWithPaymentCodeActive || state == State.SelectPhotoWithPaymentCodeInactive) {
                AnalyticsTracker.track(
                    action = Action.PaymentCodeButtonShow,
                    params = mapOf("isActivated" to (state == State.SelectPhotoWithPaymentCodeActive).toString()),
                )
            }
            if (photoEnabled) {
                AnalyticsTracker.track(action = Action.SelectPhotoButtonShow)
            }
        }
    }
}
