/*
 * Maps each data-binding layout id to the constructor of its binding class and builds a binding on
 * request. The map is filled on first access and reused afterwards; Kotlin's default lazy is
 * synchronized, so concurrent first calls still build it only once. On a hit, getDataBinder calls
 * the stored constructor with the given root. Every call therefore creates a new binding object
 * that runs its own findViewById lookups. An id not in the map yields null, and no constructor
 * runs. @JvmStatic lets Java callers reach getDataBinder as a static method on BindingRegistry.
 */
package databinding

import android.view.View
import androidx.databinding.ViewDataBinding
import com.briretia.paylater.R

/**
 * What the data-binding compiler's mapper does: the binding class for each data-binding layout,
 * by layout id. DataBindingUtil asks it for the binding of a freshly inflated layout.
 */
object BindingRegistry {
    // Built on first use: the R ids are not compile-time constants.
    private val binders: Map<Int, (View) -> ViewDataBinding> by lazy {
        // Each pair maps a layout resource id to a constructor reference typed (View) ->
        // ViewDataBinding, so every listed class needs an accessible constructor taking one View.
        // mapOf keeps the last value if a key repeats, so a layout listed twice uses the later
        // binding. Nothing ties root to layoutId. For example, getDataBinder(root,
        // R.layout.activity_settings) runs ActivitySettingsBinding(root), which makes seven
        // findViewById calls and leaves null any field whose id root lacks. A layout without a
        // pair here gets null from getDataBinder.
        mapOf(
            R.layout.activity_enhanced_kyc to ::ActivityEnhancedKycBinding,
            R.layout.activity_personal_info_entry to ::ActivityPersonalInfoEntryBinding,
            R.layout.activity_personal_info to ::ActivityPersonalInfoBinding,
            R.layout.activity_ocr_module to ::ActivityOcrModuleBinding,
            R.layout.fragment_ocr_camera_style_two to ::OcrCameraStyleTwoBinding,
            R.layout.fragment_ocr_iqa_camera to ::FragmentOcrIqaCameraBinding,
            R.layout.activity_verify_identity to ::ActivityVerifyIdentityBinding,
            R.layout.fragment_ocr_gallery to ::FragmentOcrGalleryBinding,
            R.layout.activity_second_personal_info to ::ActivitySecondPersonalInfoBinding,
            R.layout.activity_return_kyc_landing_page to ::ActivityReturnKycLandingPageBinding,
            R.layout.activity_splash to ::ActivitySplashBinding,
            R.layout.activity_new_home_guide to ::ActivityNewHomeGuideBinding,
            R.layout.activity_main to ::ActivityMainBinding,
            R.layout.activity_login to ::ActivityLoginBinding,
            R.layout.activity_default_qr_capture to ::ActivityDefaultQrCaptureBinding,
            R.layout.activity_login_new to ::ActivityLoginNewBinding,
            R.layout.fragment_login to ::FragmentLoginBinding,
            R.layout.activity_take_ktp to ::ActivityTakeKtpBinding,
            R.layout.activity_take_selfie to ::ActivityTakeSelfieBinding,
            R.layout.fragment_camera_base to ::FragmentCameraBaseBinding,
            R.layout.fragment_ktp_guide to ::KtpGuideBinding,
            R.layout.fragment_selfie_guide to ::SelfieGuideBinding,
            R.layout.fragment_ktp_detect to ::KtpDetectBinding,
            R.layout.fragment_ktp_confirm to ::KtpConfirmBinding,
            R.layout.fragment_selfie_confirm to ::SelfieConfirmBinding,
            R.layout.activity_otpverify to ::ActivityOtpverifyBinding,
            R.layout.fragment_verify to ::FragmentVerifyBinding,
            R.layout.activity_challenge_captcha to ::ChallengeCaptchaBinding,
            R.layout.activity_challenge_identity to ::ActivityChallengeIdentityBinding,
            R.layout.challenge_liveness to ::ChallengeLivenessBinding,
            R.layout.activity_kyc to ::ActivityKycBinding,
            R.layout.activity_challenge_otp to ::ActivityChallengeOtpBinding,
            R.layout.activity_pay_password to ::PasscodeBinding,
            R.layout.activity_challenge_passcode to ::ActivityChallengePasscodeBinding,
            R.layout.layout_web_view_default to ::FragmentWebViewBinding,
            R.layout.activity_joli_box_initial to ::JoliBoxInitialBinding,
            R.layout.fragment_bottom_sheet_dialog_default_webview to ::DialogWebViewBinding,
            R.layout.fragment_bills_web to ::TransparentWebViewBinding,
            R.layout.activity_common_web_view_dialog to ::WebViewDialogBinding,
            R.layout.activity_challenge_captcha_cf to ::ActivityChallengeCaptchaCfBinding,
            R.layout.fragment_ppob_web_view to ::FragmentPpobWebViewBinding,
            R.layout.activity_settings to ::ActivitySettingsBinding,
            R.layout.fragment_home_no_merchant to ::FragmentHomeNoMerchantBinding,
            R.layout.activity_bills to ::ActivityBillsBinding,
            R.layout.activity_search to ::SearchActivityBinding,
            R.layout.fragment_merchant_sku_list to ::FragmentMerchantSkuListBinding,
            R.layout.activity_create_payment to ::ActivityCreatePaymentBinding,
            R.layout.activity_base_payment_success to ::ActivityBasePaymentSuccessBinding,
            R.layout.activity_query_delete to ::ActivityQueryDeleteBinding,
            R.layout.fragment_link_bank_transition to ::FragmentLinkBankTransitionBinding,
            R.layout.verify_identity_fragment to ::VerifyIdentityBinding,
            R.layout.base_activity to ::BaseActivityBinding,
            R.layout.layout_bind_bank_account_form to ::FormBankAccountBinding,
            R.layout.layout_campaign_popup to ::CampaignPopupBinding,
            R.layout.fragment_share_dialog to ::FragmentShareDialogBinding,
        )
    }

    /** The binding of [root], inflated from [layoutId]; null for a layout without data binding. */
    @JvmStatic
    fun getDataBinder(root: View, layoutId: Int): ViewDataBinding? = binders[layoutId]?.invoke(root)
}
