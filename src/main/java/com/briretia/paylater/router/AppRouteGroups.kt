/*
 * The route table arouter-compiler would generate from the @Route classes on the app's start path
 * (its ARouter$$Group$$path). ARouter.init finds generated tables by scanning the dex, which finds
 * nothing where the app is not run from an APK (Robolectric), so the application registers them
 * itself, together with ARouter's own group (its interceptor and autowired services), BEFORE
 * ARouter.init: init looks the interceptor service up by route right away, and every activity
 * navigation goes through it.
 */
package com.briretia.paylater.router

import com.briretia.moudle.credit.activity.TakeKtpActivity
import com.briretia.moudle.credit.activity.TakeSelfieActivity
import com.briretia.paylater.moudle.web.DefaultWebViewActivity
import com.briretia.paylater.moudle.kyc.webview.KYCOfflineWebViewActivity
import com.briretia.paylater.moudle.kyc.landingpage.ReturnKycLandingPageActivity
import com.briretia.paylater.moudle.kyc.myinfo.EnhancedKycActivity
import com.briretia.paylater.moudle.kyc.myinfo.PersonalInfoEntryActivity
import com.briretia.paylater.moudle.kyc.personalinfo.ui.PersonalInfoActivity
import com.briretia.paylater.moudle.kyc.ocr.OcrModuleActivity
import com.briretia.paylater.moudle.kyc.ocr.VerifyIdentityActivity
import com.briretia.paylater.moudle.kyc.personalinfo.ui.SecondPersonalInfoActivity
import com.briretia.paylater.moudle.auditing.AuditingActivity
import com.briretia.paylater.moudle.web.JagoCardWebActivity
import com.briretia.paylater.moudle.web.MerchantWebViewActivity
import com.alibaba.android.arouter.facade.enums.RouteType
import com.alibaba.android.arouter.facade.model.RouteMeta
import com.alibaba.android.arouter.facade.template.IRouteGroup
import com.alibaba.android.arouter.core.LogisticsCenter
import com.alibaba.android.arouter.routes.`ARouter$$Group$$arouter`
import com.briretia.paylater.challenge.captch.ChallengeCaptchaActivity
import com.briretia.paylater.challenge.captch.cf.ChallengeCaptchaCfActivity
import com.briretia.paylater.widget.webview.CommonWebViewDialogActivity
import com.briretia.paylater.widget.webview.ui.WebViewActivity
import com.briretia.paylater.challenge.ChallengeIdentityActivity
import com.briretia.biometrics.challenge.ChallengeLivenessActivity
import com.briretia.biometrics.kyc.KYCLivenessActivity
import com.briretia.paylater.challenge.otp.ChallengeOTPActivity
import com.briretia.paylater.challenge.passcode.ChallengePaymentPasscodeActivity
import com.briretia.paylater.moudle.guide.NewHomeGuideActivity
import com.briretia.paylater.moudle.login.ui.LoginActivity
import com.briretia.paylater.moudle.login.ui.OTPVerifyActivity
import com.briretia.paylater.moudle.main.ui.MainActivity
import com.briretia.paylater.moudle.order.ui.BillsActivity
import com.briretia.paylater.moudle.passcode.PasscodeNewActivity
import com.briretia.paylater.moudle.splash.SplashActivity
import com.briretia.paylater.moudle.main.ui.settings.AccountDeletedActivity
import com.briretia.paylater.moudle.search.SearchActivity
import com.briretia.paylater.moudle.payment.create.CreatePaymentActivity
import com.briretia.paylater.moudle.payment.result.NewPaymentSuccessActivity
import com.briretia.payment.PaymentPayService
import com.briretia.payment.PaymentRouteService
import com.briretia.payment.PaymentV1LibraryInitService
import com.briretia.payment.delete.DeleteQueryActivity
import com.briretia.payment.bind.ui.BindBankAccountActivity

/** Group "path": every route here starts with "/path/". */
class PathRouteGroup : IRouteGroup {
    /**
     * Fills ARouter's route table (atlas, keyed by path) with one RouteMeta per screen; each key
     * equals the path inside its meta, and a route is found only when the string given to build()
     * matches exactly. Assignment overwrites, so a repeated key would silently keep only the later
     * entry.
     */
    override fun loadInto(atlas: MutableMap<String, RouteMeta>) {
        // For ACTIVITY routes, navigation builds an Intent for the destination class, copies the
        // Postcard's extras into it and starts it from the given context, or from the application
        // context with a new-task flag when no context is given.
        atlas["/path/splash"] = activity(SplashActivity::class.java, "/path/splash")
        atlas["/path/NewHomeGuideActivity"] = activity(NewHomeGuideActivity::class.java, "/path/NewHomeGuideActivity")
        atlas["/path/main"] = activity(MainActivity::class.java, "/path/main")
        // Each BackPoint route maps one numbered path to its own class, so opening
        // "/path/BackPoint3Path", for example, lands on BackPoint3Activity alone.
        atlas["/path/BackPoint1Path"] = activity(com.briretia.commonbiz.utils.flows.BackPoint1Activity::class.java, "/path/BackPoint1Path")
        atlas["/path/BackPoint2Path"] = activity(com.briretia.commonbiz.utils.flows.BackPoint2Activity::class.java, "/path/BackPoint2Path")
        atlas["/path/BackPoint3Path"] = activity(com.briretia.commonbiz.utils.flows.BackPoint3Activity::class.java, "/path/BackPoint3Path")
        atlas["/path/BackPoint4Path"] = activity(com.briretia.commonbiz.utils.flows.BackPoint4Activity::class.java, "/path/BackPoint4Path")
        atlas["/path/BackPoint5Path"] = activity(com.briretia.commonbiz.utils.flows.BackPoint5Activity::class.java, "/path/BackPoint5Path")
        atlas["/path/BNPLListPage"] = activity(BillsActivity::class.java, "/path/BNPLListPage")
        atlas["/path/newScan"] = activity(com.briretia.paylater.moudle.scan.newScan.QRCaptureActivity::class.java, "/path/newScan")
        atlas["/path/login"] = activity(LoginActivity::class.java, "/path/login")
        // WebRouter.open builds this path with a serializable "arguments" extra, so opening any
        // page in the default container lands on DefaultWebViewActivity.
        atlas["/path/default_web_view"] = activity(DefaultWebViewActivity::class.java, "/path/default_web_view")
        // The mini-app's loading screen; its injector reads the "arg_quavivel_type" extra into
        // quaviVelType and keeps the default when the extra is absent.
        atlas["/path/quavivel_initial_page"] = activity(com.briretia.paylater.quavivel.QuaviVelInitialActivity::class.java, "/path/quavivel_initial_page")
        // PendingAuthManager.startAuthorization navigates here with arg_auth_request_id,
        // arg_auth_url and arg_auth_interceptor_url, which OAuthWebViewActivity's injector reads
        // back. The page then answers through complete or cancel under the same request id. If
        // this path changed, the callback would stay in the pending map until the waiting side
        // gave up.
        atlas["/path/third_part_auth_page"] = activity(com.briretia.paylater.quavivel.OAuthWebViewActivity::class.java, "/path/third_part_auth_page")
        atlas["/path/kyc_offline_web_view"] = activity(KYCOfflineWebViewActivity::class.java, "/path/kyc_offline_web_view")
        atlas["/path/card_kyc_offline_web_view"] = activity(com.briretia.paylater.widget.webview.ui.CardKYCOfflineWebViewActivity::class.java, "/path/card_kyc_offline_web_view")
        atlas["/path/ReturnKycLandingPageActivity"] = activity(ReturnKycLandingPageActivity::class.java, "/path/ReturnKycLandingPageActivity")
        atlas["/path/enhancedkyc"] = activity(EnhancedKycActivity::class.java, "/path/enhancedkyc")
        atlas["/path/personal"] = activity(PersonalInfoEntryActivity::class.java, "/path/personal")
        atlas["/path/PersonalInfoActivity"] = activity(PersonalInfoActivity::class.java, "/path/PersonalInfoActivity")
        atlas["/path/OcrModuleActivity"] = activity(OcrModuleActivity::class.java, "/path/OcrModuleActivity")
        atlas["/path/verifyIdentity"] = activity(VerifyIdentityActivity::class.java, "/path/verifyIdentity")
        atlas["/path/SecondPersonalInfoActivity"] = activity(SecondPersonalInfoActivity::class.java, "/path/SecondPersonalInfoActivity")
        atlas["/aud/AuditingActivity"] = activity(AuditingActivity::class.java, "/aud/AuditingActivity")
        // The partner card page and the merchant page, both built on the web-view binding; a retry
        // on the card page recreates the activity rather than navigating here again.
        atlas["/path/jago_card_web_view"] = activity(JagoCardWebActivity::class.java, "/path/jago_card_web_view")
        atlas["/path/merchant_web_view"] = activity(MerchantWebViewActivity::class.java, "/path/merchant_web_view")
        atlas["/path/webview"] = activity(WebViewActivity::class.java, "/path/webview")
        atlas["/path/otpVerifyActivityPath"] = activity(OTPVerifyActivity::class.java, "/path/otpVerifyActivityPath")
        atlas["/path/ChallengeCaptchaActivity"] = activity(ChallengeCaptchaActivity::class.java, "/path/ChallengeCaptchaActivity")
        atlas["/path/ChallengeCaptchaCfActivity"] = activity(ChallengeCaptchaCfActivity::class.java, "/path/ChallengeCaptchaCfActivity")
        atlas["/path/CommonWebViewDialogActivity"] = activity(CommonWebViewDialogActivity::class.java, "/path/CommonWebViewDialogActivity")
        atlas["/path/ChallengeIdentityActivity"] = activity(ChallengeIdentityActivity::class.java, "/path/ChallengeIdentityActivity")
        atlas["/liveness/ChallengeLivenessActivity"] = activity(ChallengeLivenessActivity::class.java, "/liveness/ChallengeLivenessActivity")
        atlas["/liveness/KYCLivenessActivity"] = activity(KYCLivenessActivity::class.java, "/liveness/KYCLivenessActivity")
        atlas["/path/ChallengeOTPActivity"] = activity(ChallengeOTPActivity::class.java, "/path/ChallengeOTPActivity")
        atlas["/path/passcodeActivity"] = activity(PasscodeNewActivity::class.java, "/path/passcodeActivity")
        atlas["/path/ChallengePasscodeActivity"] = activity(ChallengePaymentPasscodeActivity::class.java, "/path/ChallengePasscodeActivity")
        atlas["/path/AccountDeletedActivity"] = activity(AccountDeletedActivity::class.java, "/path/AccountDeletedActivity")
        atlas["/path/search"] = activity(SearchActivity::class.java, "/path/search")
        // Paths may have more segments: "/path/bnpl/payment_create_page" is matched as one whole
        // string, not by its parts.
        atlas["/path/bnpl/payment_create_page"] = activity(CreatePaymentActivity::class.java, "/path/bnpl/payment_create_page")
        atlas["/path/payment/success"] = activity(NewPaymentSuccessActivity::class.java, "/path/payment/success")
    }

    // No priority, no extra flags, no autowired parameters: as the compiler writes them.
    private fun activity(destination: Class<*>, path: String): RouteMeta =
        RouteMeta.build(RouteType.ACTIVITY, destination, path, GROUP, null, -1, Int.MIN_VALUE)

    /**
     * One constant names the group for registerRouteGroups and is written into every RouteMeta
     * this class builds, so the two come from a single value.
     */
    companion object {
        const val GROUP = "path"
    }
}

/** Group "payment": the payment library's routes, each starting with "/payment/". */
class PaymentRouteGroup : IRouteGroup {
    /**
     * Mixes screens and services; the entries differ only in the RouteType passed to route().
     */
    override fun loadInto(atlas: MutableMap<String, RouteMeta>) {
        // PROVIDER routes name services, not screens: on the first lookup ARouter creates the
        // instance, calls its init with a context and keeps it, and later lookups by this path or
        // by type get that same instance.
        atlas["/payment/PaymentPayService"] = route(RouteType.PROVIDER, PaymentPayService::class.java, "/payment/PaymentPayService")
        atlas["/payment/bank_account"] = route(RouteType.ACTIVITY, BindBankAccountActivity::class.java, "/payment/bank_account")
        atlas["/payment/QueryDeleteActivity"] = route(RouteType.ACTIVITY, DeleteQueryActivity::class.java, "/payment/QueryDeleteActivity")
        atlas["/payment/PaymentBindingService"] = route(RouteType.PROVIDER, PaymentRouteService::class.java, "/payment/PaymentBindingService")
        atlas["/payment/PaymentLibraryInitService"] = route(RouteType.PROVIDER, PaymentV1LibraryInitService::class.java, "/payment/PaymentLibraryInitService")
    }

    /**
     * Like the path group's helper, but with the type as a parameter; priority -1 and extra
     * Int.MIN_VALUE are the same as in the other groups.
     */
    private fun route(type: RouteType, destination: Class<*>, path: String): RouteMeta =
        RouteMeta.build(type, destination, path, GROUP, null, -1, Int.MIN_VALUE)

    /**
     * Plays the same role as PathRouteGroup.GROUP, for the payment routes.
     */
    companion object {
        const val GROUP = "payment"
    }
}

/** Group "ktp": the KTP capture of the credit application, each route starting with "/ktp/". */
class KtpRouteGroup : IRouteGroup {
    /**
     * Holds only the KTP photo and selfie capture screens; as in the other groups, each key equals
     * the path in its meta.
     */
    override fun loadInto(atlas: MutableMap<String, RouteMeta>) {
        atlas["/ktp/TakeKtpActivity"] = activity(TakeKtpActivity::class.java, "/ktp/TakeKtpActivity")
        atlas["/ktp/TakeSelfieActivity"] = activity(TakeSelfieActivity::class.java, "/ktp/TakeSelfieActivity")
    }

    private fun activity(destination: Class<*>, path: String): RouteMeta =
        RouteMeta.build(RouteType.ACTIVITY, destination, path, GROUP, null, -1, Int.MIN_VALUE)

    /**
     * Plays the same role as PathRouteGroup.GROUP, for the KTP routes.
     */
    companion object {
        const val GROUP = "ktp"
    }
}

/**
 * Registers ARouter's own route group and the app's with ARouter's route table. Call before
 * ARouter.init(application), which keeps what is registered.
 */
fun registerRouteGroups() {
    // ARouter's own group holds its interceptor and autowired services. ARouter.inject reaches the
    // @Autowired injectors, such as the QuaviVel ones, through the autowired service, so those
    // fields stay unset without this group.
    LogisticsCenter.addRouteGroupDynamic("arouter", `ARouter$$Group$$arouter`())
    // Each group is registered under its class's GROUP, the same value written into its RouteMeta
    // entries.
    LogisticsCenter.addRouteGroupDynamic(PathRouteGroup.GROUP, PathRouteGroup())
    LogisticsCenter.addRouteGroupDynamic(PaymentRouteGroup.GROUP, PaymentRouteGroup())
    // This is the last registration; once it runs, init may follow and every route above can be
    // resolved.
    LogisticsCenter.addRouteGroupDynamic(KtpRouteGroup.GROUP, KtpRouteGroup())
}
