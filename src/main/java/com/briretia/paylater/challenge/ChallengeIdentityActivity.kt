/*
 * Runs an identity challenge screen that asks for an ID number, a date of birth, or both,
 * depending on the challenge type, and submits them through IdentityViewModel. initViewBinding
 * passes the scenario and mobile number to the view model, wires the fields, date picker and
 * verify button, then decides which fields are shown. Each edit recomputes whether verify is
 * enabled, and the button sends the challenge type, entered values and token to verifyIdentity.
 * initData observes the result: it shows a loader, reports an error by its code, or stores the
 * returned token and completes the challenge with success.
 */
package com.briretia.paylater.challenge

import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.view.View
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import com.alibaba.android.arouter.facade.annotation.Route
import com.blankj.utilcode.util.KeyboardUtils
import com.briretia.commonbiz.R
import com.briretia.core.analytics.AnalyticsPage
import com.briretia.core.analytics.AnalyticsStatus
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.bridge.BridgeManager
import com.briretia.core.utils.LoadingUtils
import com.briretia.core.utils.ResourceUtils
import com.briretia.core.utils.ToastType
import com.briretia.core.utils.ToastUtils
import com.briretia.core.utils.clickWithDebounce
import com.briretia.core.utils.gone
import com.briretia.core.utils.visible
import com.briretia.core.utils.visibleOrGone
import com.briretia.core.view.CommonPopup
import com.briretia.core.view.showCommonPopup
import com.briretia.paylater.moudle.kyc.personalinfo.ui.view.TimePickerDialog
import databinding.ActivityChallengeIdentityBinding
import java.util.Calendar
import proto.ActionOuterClass
import proto.EventOuterClass
import proto.Page

@Route(path = "/path/ChallengeIdentityActivity")
class ChallengeIdentityActivity : BaseChallengeActivity<ActivityChallengeIdentityBinding>() {

    /**
     * All three values come from the shared data bundle and fall back to an empty string when the
     * key is absent; being lazy, each is read once, on first access.
     */
    private val userInputMobileNumber: String by lazy { dataBundle().getString("user_input_mobileNumber", "") }

    val token: String by lazy { dataBundle().getString("token", "") }

    val scenario: String by lazy { dataBundle().getString("scenario", "") }

    private val viewModel by viewModels<IdentityViewModel>()

    override fun setupWindow(bundle: Bundle?): Boolean {
        // From API 23 the status bar gets dark icons for a light background; older versions only
        // get the stable-layout flag.
        if (Build.VERSION.SDK_INT >= 23) {
            window.decorView?.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            window.decorView?.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
        window.statusBarColor = ContextCompat.getColor(this, android.R.color.transparent)

        return false
    }

    // First selectable year of the date-of-birth picker
    private fun computeYearOffset(): Int {
        // The oldest allowed age (the range's upper bound) gives the earliest selectable year, that
        // many years before the current one.
        val currYear = Calendar.getInstance()[Calendar.YEAR]
        val maxAge = BridgeManager.Companion.getInstance().getAppConfig().getAgeRange().second
        return currYear - maxAge
    }

    /**
     * The dialog is built only if the activity has reached CREATED on first access; otherwise this
     * stays null for good, because lazy caches the result.
     */
    private val picker: TimePickerDialog? by lazy {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            TimePickerDialog(this, yearOffsetOf = computeYearOffset())
        } else {
            null
        }
    }

    override fun initData() {
        // Loading, error and success states all arrive through this one observer.
        viewModel.verifyResult().observe(
            this,
            { verifyExt ->
                verifyExt ?: return@observe
                if (verifyExt.isLoading()) {
                    LoadingUtils.showLoading(this)
                    // While loading, the soft keyboard is also requested for the ID number field.
                    runOnUiThread(this::showKeyboard)
                }
                // getContentIfNotHandled consumes the error, so a result that is delivered again
                // does not reopen a popup or toast.
                verifyExt.errorEvent()?.also { errorEvent ->
                    if (!errorEvent.hasBeenHandled()) {
                        errorEvent.getContentIfNotHandled()?.also { httpError ->
                            LoadingUtils.hideLoading(this)
                            // httpError.second carries the error code and httpError.third the
                            // message, both forwarded to analytics.
                            trackVerifyResult(false, httpError.second, httpError.third)
                            val failMsg = httpError.third ?: "Unknown Http request error"
                            // Two kinds of block code end the challenge with failure once the
                            // popup is confirmed; any other code only shows a failure toast.
                            when (httpError.second) {
                                "ACCOUNT_VERIFY_FAIL_BLOCK" -> {
                                    showCommonPopup("", httpError.third.orEmpty(), onConfirm = {
                                        finish(false)
                                    })
                                }
                                "IVS_ACCOUNT_BLOCK",
                                "IMPROPER_OPERATION" -> {
                                    CommonPopup.Builder(this)
                                        .setContent(failMsg)
                                        .setConfirmText(
                                            ResourceUtils.getString(
                                                R.string.ok
                                            )
                                        )
                                        .setCancelable(
                                            false
                                        )
                                        .setModuleName(
                                            "ExceedMaxTry"
                                        )
                                        .setOnConfirmListener {
                                            finish(false)
                                        }
                                        .show(this)
                                }
                                else -> {
                                    ToastUtils.showToast(failMsg, ToastType.FAIL)
                                }
                            }
                        }
                    }
                }
                // peekContent reads the token without marking the event handled.
                verifyExt.successEvent()?.also { verifyInfo ->
                    LoadingUtils.hideLoading(this)
                    ToastUtils.showToast(getString(R.string.identity_verified), ToastType.SUC)
                    // Replaces the bundle's "token" entry with the token from the success event
                    // before completing with success.
                    dataBundle().putString("token", verifyInfo.peekContent())
                    completeProcess(true)
                }
            }
        )
    }

    override fun getLayoutId(): Int =
        R.layout.activity_challenge_identity

    override fun pageInfo(): AnalyticsPage {
        return AnalyticsPage(Page.PageName.IDVerification)
    }

    /**
     * Reports the verify outcome as an ErrorDialogConfirm action, with the error code and message
     * attached.
     */
    fun trackVerifyResult(success: Boolean, error: String?, errorMessage: String?) {
        AnalyticsTracker.trackAction(
            ActionOuterClass.Action.ErrorDialogConfirm,
            status = AnalyticsStatus(
                if (success) {
                    EventOuterClass.StatusMessage.Status.Success
                } else {
                    EventOuterClass.StatusMessage.Status.Failure
                },
                message = errorMessage,
                code = error
            )
        )
    }

    override fun initViewBinding(binding: ActivityChallengeIdentityBinding) {
        viewModel.updateScenario(scenario)
        viewModel.updateMobileNumber(userInputMobileNumber)

        binding.setViewModel(viewModel)
        binding.setLifecycleOwner(this)

        binding.titleBar.setBackClickListener {
            onBackPressed()
        }

        // The link to switch to another method is shown only when canSwitchMethod() allows it;
        // tapping it goes back.
        binding.tvSwitch.visibleOrGone(canSwitchMethod())

        binding.tvSwitch.clickWithDebounce {
            AnalyticsTracker.trackAction(ActionOuterClass.Action.OtherMethodClick)
            goBack()
        }

        // Verify is enabled only when every visible field is filled in
        val afterTextChanged = { _: Editable? ->
            val fields = arrayOf(binding.identityNumber, binding.identityDob)
            val enabled = fields.filter {
                // Hidden fields are ignored, so with neither field visible (an unrecognised
                // challenge type) verify stays disabled.
                it.visibility == View.VISIBLE
            }.let { visibleFields ->
                visibleFields.isNotEmpty() && visibleFields.fold(true) { acc, aacField ->
                    acc && !aacField.text.isBlank()
                }
            }
            viewModel.updateVerifyEnabled(enabled)
        }

        binding.identityNumber.setAfterTextChanged(afterTextChanged)
        binding.identityDob.setAfterTextChanged(afterTextChanged)

        // Replaces any existing filters: input is upper-cased, then passed through the ID filter
        // from the app config.
        binding.identityNumber.getEditTextView().filters =
            arrayOf(InputFilter.AllCaps(), BridgeManager.Companion.getInstance().getAppConfig().getIdNumberFilter())
        binding.identityDob.getEditTextView().isLongClickable = false

        // Called with true to open the picker and with false, on focus loss, to close it if it is
        // showing.
        val showPicker: (Boolean) -> Unit = { open ->
            if (open) {
                binding.identityNumber.releaseFocus()
                KeyboardUtils.hideSoftInput(binding.identityDob)
                picker?.setListener(DatePickedListener(binding))
                var year: Int = 0
                var month: Int = 0
                var day: Int = 0
                // Entered date is dd/MM/yyyy
                runCatching {
                    // For "07/03/1990" the digit runs are 07, 03 and 1990, giving day 7, month 3,
                    // year 1990; runCatching drops a digit run that overflows Int.
                    val inputDate = "\\d+".toRegex().findAll(binding.identityDob.text).toList()
                    if (inputDate.size == 3) {
                        year = inputDate[2].value.toInt()
                        month = inputDate[1].value.toInt()
                        day = inputDate[0].value.toInt()
                    }
                }
                // Any other shape leaves all three at zero, so the picker opens without a
                // preselected date.
                if (year + month + day > 0) {
                    picker?.setSelectedDate(year, month, day)
                }
                picker?.showDialog(this)
            } else {
                if (picker?.isShown == true) {
                    picker?.dismiss()
                }
            }
        }

        binding.identityDob.setOnFocusChanged(showPicker)
        binding.identityDob.setEditTextClickListener {
            showPicker(true)
        }

        binding.btnVerify.clickWithDebounce {
            AnalyticsTracker.trackAction(ActionOuterClass.Action.VerifyClick)
            val identityCard = binding.identityNumber.text.toString().trim()
            val dob = binding.identityDob.text.toString().trim()
            // With no challenge type, no request is sent.
            val bookLine = challengeType()
            bookLine?.also { bl ->
                viewModel.verifyIdentity(bl, identityCard, dob, token)
            }
        }

        val challenge = challengeType()
        // The match ignores case; any other value leaves both fields as the layout defines them.
        when {
            "IC_NUMBER".equals(challenge, true) -> {
                binding.identityNumber.visible()
                binding.identityDob.gone()
            }
            "IVS_DOB".equals(challenge, true) -> {
                binding.identityNumber.gone()
                binding.identityDob.visible()
            }
            "IVS_IC_DOB".equals(challenge, true) -> {
                binding.identityNumber.visible()
                binding.identityDob.visible()
            }
        }

        binding.identityNumber.let {
            if (it.visibility == View.VISIBLE) {
                // Focus and keyboard wait 100 ms, until the view is ready to take them.
                it.postDelayed({
                    it.requestFocus()
                    KeyboardUtils.showSoftInput(it.getEditTextView())
                }, 100L)
            } else {
                KeyboardUtils.hideSoftInput(it)
            }
        }
        // With only the date of birth shown, the picker opens automatically after the same delay.
        if (binding.identityNumber.visibility == View.GONE && binding.identityDob.visibility == View.VISIBLE) {
            binding.identityDob.postDelayed({
                showPicker(true)
            }, 100L)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Only the ID number is saved and restored here.
        binding.identityNumber.getEditTextView().setText(savedInstanceState.getString("idNumber"))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("idNumber", binding.identityNumber.text)
        super.onSaveInstanceState(outState)
    }

    private fun showKeyboard() {
        KeyboardUtils.showSoftInput(binding.identityNumber.getEditTextView())
    }
}
