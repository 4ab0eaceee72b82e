/*
 * Declares, as one interface, every injection method, entry point and accessor the application's
 * component must offer, by inheriting the injector and component interfaces of each screen and
 * module. Only the application's own injection method is declared here; every other member comes
 * from the inherited interfaces. SingletonComponent in PaylaterComponentFactory implements it and
 * must override every abstract member of every interface listed. Adding an interface to the list
 * therefore keeps that class from compiling until the matching members are written there. Removing
 * one leaves its overrides overriding nothing, which also fails to compile.
 */
package com.briretia.paylater

import com.briretia.paylater.challenge.passcode.ChallengePaymentPasscodeActivity_GeneratedInjector
import com.briretia.payment.bind.ui.BindBankAccountActivity_GeneratedInjector
import com.briretia.paylater.moudle.login.ui.LoginActivity_GeneratedInjector
import com.briretia.paylater.moudle.scan.newScan.QRCaptureActivity_GeneratedInjector
import com.briretia.paylater.moudle.login.ui.LoginFragment_GeneratedInjector
import com.briretia.moudle.credit.fragment.KtpConfirmFragment_GeneratedInjector
import com.briretia.paylater.moudle.kyc.ocr.iqa.OcrCameraWithIqaFragment_GeneratedInjector
import com.briretia.moudle.credit.fragment.SelfieConfirmFragment_GeneratedInjector
import com.briretia.paylater.moudle.kyc.ocr.fragment.OcrCameraStyleOneFragment_GeneratedInjector
import com.briretia.paylater.moudle.login.ui.OTPVerifyActivity_GeneratedInjector
import com.briretia.paylater.moudle.login_new.LoginNewActivity_GeneratedInjector
import com.briretia.paylater.moudle.passcode.PasscodeNewActivity_GeneratedInjector
import com.briretia.paylater.moudle.web.DefaultWebViewActivity_GeneratedInjector
import com.briretia.paylater.quavivel.OAuthWebViewActivity_GeneratedInjector
import com.briretia.paylater.quavivel.QuaviVelInitialActivity_GeneratedInjector
import com.briretia.paylater.moudle.kyc.webview.KYCOfflineWebViewActivity_GeneratedInjector
import com.briretia.paylater.moudle.kyc.myinfo.EnhancedKycActivity_GeneratedInjector
import com.briretia.paylater.moudle.kyc.myinfo.PersonalInfoEntryActivity_GeneratedInjector
import com.briretia.paylater.moudle.kyc.personalinfo.ui.PersonalInfoActivity_GeneratedInjector
import com.briretia.biometrics.kyc.KYCLivenessActivity_GeneratedInjector
import com.briretia.paylater.moudle.kyc.ocr.OcrModuleActivity_GeneratedInjector
import com.briretia.paylater.moudle.kyc.ocr.VerifyIdentityActivity_GeneratedInjector
import com.briretia.paylater.moudle.auditing.AuditingActivity_GeneratedInjector
import com.briretia.paylater.moudle.kyc.KycEntryPoint
import com.briretia.paylater.moudle.kyc.landingpage.KycLandingPageOfflineFragment_GeneratedInjector
import com.briretia.paylater.moudle.web.DefaultWebViewDialogFragment_GeneratedInjector
import com.briretia.commonbiz.widget.NotificationPermissionDialog_GeneratedInjector
import com.briretia.paylater.moudle.web.JagoCardWebActivity_GeneratedInjector
import com.briretia.paylater.moudle.web.MerchantWebViewActivity_GeneratedInjector
import com.briretia.paylater.moudle.finance.TransparentWebViewFragment_GeneratedInjector
import com.briretia.paylater.moudle.finance.BillsWebViewFragment_GeneratedInjector
import com.briretia.paylater.moudle.stylewebview.ppob.PpobWebViewFragment_GeneratedInjector
import com.briretia.paylater.moudle.main.ui.NoMerchantHomeFragment_GeneratedInjector
import com.briretia.paylater.moudle.order.ui.BillsActivity_GeneratedInjector
import com.briretia.paylater.moudle.splash.SplashComponent
import com.briretia.paylater.moudle.search.SearchComponent
import com.briretia.paylater.moudle.merchant.ui.SkuListFragment_GeneratedInjector
import com.briretia.paylater.moudle.payment.create.CreatePaymentActivity_GeneratedInjector
import com.briretia.paylater.moudle.payment.result.BasePaymentResultActivity_GeneratedInjector
import paymentservice.PaymentEntryPoint
import com.briretia.paylater.widget.webview.ui.WebViewActivityComponent
import com.briretia.paylater.widget.webview.ui.WebViewFragmentComponent
import dagger.hilt.android.flags.FragmentGetContextFix
import dagger.hilt.internal.GeneratedComponent
import com.briretia.paylater.weboffline.WebOfflineProvider
import crash.CrashReporterEntryPoint
import tracking.AnalyticsEntryPoint
import viewmodelsupport.ViewModelFactories

/**
 * The application's single component: it injects the application and every injectable screen,
 * builds their view models, and serves the entry points that code outside injection looks up.
 */
interface PaylaterAppComponent :
    GeneratedComponent,
    SplashComponent,
    SearchComponent,
    SkuListFragment_GeneratedInjector,
    LoginActivity_GeneratedInjector,
    LoginFragment_GeneratedInjector,
    KtpConfirmFragment_GeneratedInjector,
    OcrCameraWithIqaFragment_GeneratedInjector,
    SelfieConfirmFragment_GeneratedInjector,
    OcrCameraStyleOneFragment_GeneratedInjector,
    OTPVerifyActivity_GeneratedInjector,
    LoginNewActivity_GeneratedInjector,
    PasscodeNewActivity_GeneratedInjector,
    ChallengePaymentPasscodeActivity_GeneratedInjector,
    DefaultWebViewActivity_GeneratedInjector,
    OAuthWebViewActivity_GeneratedInjector,
    QuaviVelInitialActivity_GeneratedInjector,
    KYCOfflineWebViewActivity_GeneratedInjector,
    EnhancedKycActivity_GeneratedInjector,
    PersonalInfoEntryActivity_GeneratedInjector,
    PersonalInfoActivity_GeneratedInjector,
    KYCLivenessActivity_GeneratedInjector,
    OcrModuleActivity_GeneratedInjector,
    VerifyIdentityActivity_GeneratedInjector,
    AuditingActivity_GeneratedInjector,
    DefaultWebViewDialogFragment_GeneratedInjector,
    NotificationPermissionDialog_GeneratedInjector,
    TransparentWebViewFragment_GeneratedInjector,
    BillsWebViewFragment_GeneratedInjector,
    PpobWebViewFragment_GeneratedInjector,
    NoMerchantHomeFragment_GeneratedInjector,
    BillsActivity_GeneratedInjector,
    JagoCardWebActivity_GeneratedInjector,
    MerchantWebViewActivity_GeneratedInjector,
    QRCaptureActivity_GeneratedInjector,
    CreatePaymentActivity_GeneratedInjector,
    BasePaymentResultActivity_GeneratedInjector,
    PaymentEntryPoint,
    KycEntryPoint,
    KycLandingPageOfflineFragment_GeneratedInjector,
    BindBankAccountActivity_GeneratedInjector,
    WebViewActivityComponent,
    WebViewFragmentComponent,
    FragmentGetContextFix.FragmentGetContextFixEntryPoint,
    ViewModelFactories.Provider,
    AnalyticsEntryPoint,
    CrashReporterEntryPoint,
    WebOfflineProvider {
    // SingletonComponent implements this by assigning seven of the application's fields from its
    // shared lazy instances, creating any that were not made yet. Fields of the application that
    // this implementation does not assign stay unset by the component. Reading the assigned ones
    // before this call finds them without those instances.
    fun inject(app: PaylaterApp)
}
