/*
 * Works as a login screen that takes a phone number and two boolean flags from router extras,
 * copies them into a VerifyViewModel, and passes later outcomes to a fragment listening under the
 * "VerifyFragment" result key. initData reads fields that are filled only by the injection inside
 * validateArguments, so it depends on being called after it. Challenge outcomes and results from
 * launched activities reach the fragment as fragment results, not as direct calls.
 */
package com.briretia.paylater.moudle.login.ui

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import biometric.BiometricService
import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.facade.annotation.Route
import com.briretia.commonbiz.R
import com.briretia.core.utils.LoadingUtils
import com.briretia.paylater.moudle.login.ui.viewmodel.VerifyViewModel
import com.alibaba.android.arouter.launcher.ARouter
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint
@Route(path = "/path/otpVerifyActivityPath")
class OTPVerifyActivity : Hilt_OTPVerifyActivity() {

    /**
     * Stays null when the "phone_number" extra is missing, which makes validateArguments report
     * missing input.
     */
    @Autowired(name = "phone_number")
    @JvmField
    var phoneNumber: String? = null

    @Autowired(name = "marketing_consent_data")
    @JvmField
    var marketingConsent: Boolean = false

    @Autowired(name = "user_payment_passcode")
    @JvmField
    var userPaymentPasscode: Boolean = false

    private val viewModel: VerifyViewModel by viewModels()

    override fun getLayoutId(): Int = R.layout.activity_otpverify

    @Inject
    lateinit var iBiometricService: BiometricService

    // Returns true when no phone number was passed in
    override fun validateArguments(savedInstanceState: Bundle?): Boolean {
        // From API 23 the light status bar flag gives dark icons on the transparent bar. Older
        // versions get only the layout-stable flag. Both are combined with fullscreen layout so
        // the content draws under the status bar.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window.decorView?.systemUiVisibility = flags or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.statusBarColor = ContextCompat.getColor(this, android.R.color.transparent)
        // Fills all three @Autowired fields from the intent. Without this, phoneNumber would still
        // be null at the check below.
        ARouter.getInstance().inject(this)
        return phoneNumber.isNullOrEmpty()
    }

    override fun initData() {
        // A null number is skipped, while both flags are always forwarded, falling back to false.
        phoneNumber?.let { viewModel.setPhoneNumber(it) }
        viewModel.setMarketingConsent(marketingConsent)
        viewModel.setUserPaymentPasscode(userPaymentPasscode)
    }

    // Forwards the challenge result to the verify fragment
    override fun setChallengeResult(challengeResult: Boolean, data: Bundle?) {
        // A given bundle is modified in place. A null one is replaced by a new empty bundle.
        val bundle = data ?: bundleOf()
        bundle.putBoolean("KEY_CHALLENGE_RESULT", challengeResult)
        supportFragmentManager.setFragmentResult("VerifyFragment", bundle)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Result codes other than 103 and 102 are ignored.
        when (resultCode) {
            103 -> {
                finish()
            }
            102 -> {
                // The biometric service is notified and loading is hidden before the fragment gets
                // the success flag.
                iBiometricService.onPasscodeCreated()
                LoadingUtils.hideLoading(this)
                val bundle = bundleOf("CreateSecurePasscodeSuccess" to true)
                supportFragmentManager.setFragmentResult("VerifyFragment", bundle)
            }
        }
    }
}
