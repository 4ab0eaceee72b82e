/*
 * Implements the application component by hand. The Builder takes the ApplicationModule, and
 * build() returns a SingletonComponent that turns the module's provider methods and some plain
 * constructors into shared instances. Each shared instance is a lazy property, created on first
 * use and then reused by every injection, accessor and view-model provider of that component. A
 * property's own dependencies are pulled in through their lazy properties, so the order of
 * declaration does not matter to them. Injection methods only assign fields on the object handed
 * in, and some of them hand over a new object per call instead of a shared one.
 */
package com.briretia.paylater

import com.briretia.paylater.moudle.credit.ui.camera.PhotoRepo
import com.briretia.paylater.moudle.kyc.ocr.OcrModuleViewModel
import com.briretia.paylater.moudle.kyc.ocr.OcrCameraService
import com.briretia.paylater.moudle.kyc.ocr.iqa.OcrCameraWithIqaFragment
import com.briretia.paylater.moudle.kyc.ocr.OcrModuleActivity
import com.briretia.paylater.moudle.kyc.ocr.VerifyIdentityActivity
import com.briretia.paylater.moudle.kyc.ocr.VerifyIdentityViewModel
import com.briretia.paylater.moudle.kyc.ocr.fragment.OcrCameraStyleOneFragment
import com.briretia.paylater.moudle.kyc.myinfo.EnhancedKycViewModel
import com.briretia.paylater.moudle.kyc.myinfo.PersonalInfoEntryViewModel
import com.briretia.paylater.moudle.kyc.myinfo.MyInfoAuthRepo
import com.briretia.paylater.moudle.kyc.myinfo.MyInfoAuthUseCase
import com.briretia.commonbiz.cache.BroadCastUtil
import com.briretia.payment.bind.ui.BindBankAccountActivity
import com.briretia.payment.bind.ui.viewModel.BankAccountViewModel
import com.briretia.payment.v1.bind.data.BindPaymentMethodRepo
import moengage.MoEngageManager
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import app.card.data.PaymentIntentHelper
import com.briretia.paylater.moudle.payment.create.CreatePaymentActivity
import com.briretia.paylater.moudle.payment.create.CreatePaymentViewModel
import com.briretia.paylater.moudle.payment.repo.PaymentRepo
import com.briretia.paylater.moudle.payment.result.BasePaymentResultActivity
import com.briretia.paylater.moudle.payment.result.ui.viewModel.PaymentSuccessViewModel
import appmodule.ApplicationModule
import com.briretia.moudle.credit.fragment.KtpConfirmFragment
import com.briretia.moudle.credit.fragment.SelfieConfirmFragment
import com.briretia.moudle.credit.repo.CameraRepo
import com.briretia.moudle.credit.viewmodel.KtpViewModel
import com.briretia.paylater.challenge.IdentityViewModel
import com.briretia.biometrics.challenge.ChallengeViewModel
import com.briretia.biometrics.kyc.KYCLivenessActivity
import com.briretia.biometrics.kyc.LivenessViewModel
import com.briretia.paylater.moudle.kyc.KycViewModel
import com.briretia.paylater.moudle.kyc.liveness.LivenessRepo
import com.briretia.paylater.challenge.otp.ChallengeOTPViewModel
import com.briretia.paylater.challenge.passcode.ChallengePaymentPasscodeActivity
import com.briretia.paylater.challenge.passcode.ChallengePaymentPasscodeViewModel
import com.briretia.paylater.moudle.contract.module.ContractModule
import com.briretia.paylater.moudle.login.ui.LoginActivity
import com.briretia.paylater.moudle.scan.newScan.QRCaptureActivity
import com.briretia.paylater.moudle.scan.newScan.QrRepo
import com.briretia.paylater.moudle.scan.newScan.QrViewModel
import com.briretia.paylater.moudle.login.ui.LoginFragment
import com.briretia.paylater.moudle.login.ui.OTPVerifyActivity
import com.briretia.paylater.moudle.login.ui.viewmodel.LoginViewModel
import com.briretia.paylater.moudle.login.ui.viewmodel.VerifyViewModel
import com.briretia.paylater.moudle.login_new.LoginNewActivity
import com.briretia.paylater.moudle.login_new.LoginNewViewModel
import com.briretia.paylater.moudle.passcode.PasscodeNewActivity
import com.briretia.paylater.moudle.passcode.module.SecureChallengeViewModel
import com.briretia.paylater.moudle.passcode.module.SecureCreateViewModel
import com.briretia.paylater.moudle.passcode.module.SecureLoginViewModel
import com.briretia.paylater.moudle.passcode.module.SecureReTypeViewModel
import com.briretia.paylater.moudle.splash.SplashActivity
import com.briretia.commonbiz.flutter.AtomeMethodCallHandler
import com.briretia.paylater.moudle.favorites.FavoriteRepo
import com.briretia.paylater.moudle.merchant.data.MerchantRepo
import com.briretia.paylater.moudle.search.SearchActivity
import com.briretia.paylater.moudle.search.SearchActivityMembersInjector
import com.briretia.paylater.moudle.search.SearchModel
import com.briretia.paylater.moudle.merchant.ui.SkuListFragment
import com.briretia.paylater.moudle.merchant.ui.viewModel.NewSkuViewModel
import com.briretia.paylater.moudle.web.DefaultWebViewActivity
import com.briretia.paylater.quavivel.OAuthWebViewActivity
import com.briretia.paylater.quavivel.QuaviVelInitialActivity
import com.briretia.paylater.quavivel.QuavivelServiceImpl
import api.OAuthApiAssistedFactory
import api.OAuthApiFactory
import joliboxad.QuaviVelAdService
import com.briretia.paylater.moudle.kyc.KycSubmissionResponseHandler
import com.briretia.paylater.moudle.kyc.webview.KYCOfflineWebViewActivity
import com.briretia.paylater.moudle.kyc.myinfo.EnhancedKycActivity
import com.briretia.paylater.moudle.kyc.myinfo.PersonalInfoEntryActivity
import com.briretia.paylater.moudle.kyc.personalinfo.ui.PersonalInfoActivity
import com.briretia.paylater.moudle.kyc.personalinfo.ui.PersonalInfoViewModel
import com.briretia.paylater.moudle.auditing.AuditingActivity
import com.briretia.paylater.moudle.kyc.ProcessKycResultHandle
import com.briretia.commonbiz.user.ProcessCreditApplicationRepo
import android.app.Activity
import com.briretia.paylater.moudle.web.DefaultWebViewDialogFragment
import com.briretia.commonbiz.flutter.FlutterNavigator
import com.briretia.commonbiz.widget.NotificationPermissionDialog
import com.briretia.commonbiz.widget.NotificationPermissionViewModel
import com.briretia.paylater.moudle.web.MerchantWebViewModel
import com.briretia.paylater.moudle.web.JagoCardWebActivity
import com.briretia.paylater.moudle.web.MerchantWebViewActivity
import com.briretia.paylater.moudle.finance.TransparentWebViewFragment
import com.briretia.paylater.moudle.finance.BillsWebViewFragment
import com.briretia.paylater.moudle.stylewebview.ppob.PpobWebViewFragment
import com.briretia.paylater.widget.webview.data.WebViewRepo
import com.briretia.paylater.weboffline.WebOfflineRepo
import com.briretia.paylater.widget.webview.ui.WebViewActivity
import com.briretia.paylater.widget.webview.ui.WebViewFragment
import com.briretia.paylater.moudle.kyc.landingpage.KycLandingPageOfflineFragment
import com.briretia.paylater.widget.webview.ui.vm.WebViewModel
import com.briretia.paylater.widget.webview2.utils.handler.DeepLinkViewModel
import com.briretia.paylater.widget.webview2.bridge.JsBridgeFactory
import com.briretia.paylater.moudle.main.data.MainRepo
import com.briretia.paylater.moudle.main.ui.settings.CommonSettingsViewModel
import com.briretia.paylater.moudle.main.data.HomeRepo
import com.briretia.paylater.moudle.main.ui.NoMerchantHomeFragment
import com.briretia.paylater.moudle.main.data.BillsRepo
import com.briretia.paylater.moudle.main.ui.viewModel.BillsViewModel
import com.briretia.paylater.moudle.order.ui.BillsActivity
import com.briretia.paylater.moudle.main.ui.viewModel.MainViewModel
import com.briretia.paylater.moudle.main.ui.viewModel.NoMerchantHomeViewModel
import java.util.Optional
import com.briretia.paylater.moudle.splash.SplashActivityMembersInjector
import com.briretia.paylater.moudle.splash.ui.viewmodel.SplashViewModel
import com.briretia.paylater.moudle.splash.ui.viewmodel.SplashViewModel_Factory
import javax.inject.Provider

/**
 * Builds [PaylaterAppComponent] by hand, as Dagger would generate it: every object is made once,
 * on first use, from [ApplicationModule].
 */
object PaylaterComponentFactory {
    /**
     * JvmStatic lets Java callers write PaylaterComponentFactory.builder() without going through
     * INSTANCE. Every call returns a fresh Builder with no module set.
     */
    @JvmStatic
    fun builder() = Builder()

    /**
     * Collects the one required input before build(). A Builder can be built more than once, and
     * each build() yields a separate component with its own set of instances.
     */
    class Builder {
        private var applicationModule: ApplicationModule? = null

        // Returns the same Builder for chaining; a second call replaces the module set before.
        fun applicationModule(module: ApplicationModule) = apply { applicationModule = module }

        // checkNotNull throws IllegalStateException with this message when applicationModule() was
        // never called, so a missing module fails here rather than at the first injection.
        fun build(): PaylaterAppComponent =
            SingletonComponent(checkNotNull(applicationModule) { "applicationModule must be set" })
    }

    /**
     * Constructing it builds nothing. Each lazy delegate is created in declaration order, but its
     * lambda runs only on first access, so properties declared further down, such as appsFlyer or
     * processCreditApplicationRepo, are already in place when read. An eager initializer reading a
     * lazy property declared below it would run before that delegate exists. Kotlin's default lazy
     * is synchronized, so two threads asking at once still get one instance.
     */
    private class SingletonComponent(private val module: ApplicationModule) : PaylaterAppComponent {
        /**
         * Most of the graph is built from this. The first access to any repository, helper or
         * service that takes it creates it through the module.
         */
        private val apiFactory by lazy { module.provideApiFactory() }
        /**
         * Overrides an interface property, so outside callers of the component get the same
         * instance that screens and view models are injected with.
         */
        override val userRepo by lazy { module.provideUserRepo(apiFactory) }
        private val globalConfigUtil by lazy { module.provideGlobalConfigUtil(apiFactory) }
        private val homePopupHelper by lazy { module.provideHomePopupHelper() }
        private val googleAds by lazy { module.provideGoogleAds() }
        private val remoteConfigService by lazy { module.provideRemoteConfigService() }
        private val mobileService by lazy { module.provideMobileService() }
        private val firebaseToken by lazy { module.provideFirebaseToken() }
        private val firebaseAnalytics by lazy { module.provideFirebaseAnalytics() }
        /**
         * Takes three shared instances, so its first access may also build userRepo, mobileService
         * and apiFactory. Only SplashViewModel's provider reads it.
         */
        private val appInstanceIdReporter by lazy {
            module.provideAppInstanceIdReporter(userRepo, mobileService, apiFactory)
        }
        /**
         * Made with its constructor, not by the module; it reaches screens only through
         * jsBridgeFactory.
         */
        private val moEngageManager by lazy { MoEngageManager() }
        /**
         * One instance is shared by the JS bridge, the KYC offline page, KycViewModel and every
         * ProcessKycResultHandle. Its enum cache lives in the instance, so option lists fetched
         * through one of them are at hand for the others.
         */
        private val enumTypesHelper by lazy { EnumTypesHelper(apiFactory) }
        /**
         * Its nine arguments are other lazy properties, several declared below. The first screen
         * injected with it therefore also builds paymentIntentHelper, and with it paymentRepo and
         * processCreditApplicationRepo, when nothing has made them yet.
         */
        private val jsBridgeFactory by lazy {
            JsBridgeFactory(
                deepLinkHandler, globalConfigUtil, appsFlyer, deviceInfoService, mobileService, userRepo,
                paymentIntentHelper, enumTypesHelper, moEngageManager,
            )
        }
        /**
         * appsFlyer is declared a few lines below; this lambda reads it only when loginRepo is
         * first needed.
         */
        private val loginRepo by lazy { module.provideLoginRepo(apiFactory, appsFlyer) }
        private val challengeRepo by lazy { module.provideChallengeRepo(apiFactory) }
        private val livenessService by lazy { module.provideLivenessService() }
        private val livenessRepo by lazy { LivenessRepo(apiFactory) }
        private val appsFlyer by lazy { module.provideAppsFlyerService() }
        private val biometricService by lazy { module.provideBiometricService() }
        private val deviceInfoService by lazy { module.provideDeviceInfoService(apiFactory) }
        private val deepLinkHandler by lazy { module.provideDeepLinkHandler() }
        private val atomeMethodCallHandler by lazy { AtomeMethodCallHandler() }
        private val broadcastUtil by lazy { BroadCastUtil(apiFactory) }
        private val loginManager by lazy { module.provideLoginManager() }
        /**
         * Built from loginRepo, loginManager and globalConfigUtil, so its first use also creates
         * any of these not made yet.
         */
        private val loginTaskFactory by lazy { module.provideLoginTaskFactory(loginRepo, loginManager, globalConfigUtil) }
        private val passwordRepo by lazy { module.providePasswordRepo(apiFactory) }
        private val forgotTaskFactory by lazy { module.provideForgotTaskFactory(challengeRepo) }
        /**
         * Wraps a new ad service made here rather than one from the module. Only
         * QuaviVelInitialActivity receives it.
         */
        private val quavivelService by lazy { QuavivelServiceImpl(QuaviVelAdService()) }
        private val paymentRepo by lazy { PaymentRepo(apiFactory, appsFlyer) }
        /**
         * Shared by many screens, the JS bridge and each ProcessKycResultHandle. It depends on
         * paymentRepo and processCreditApplicationRepo, both shared as well.
         */
        private val paymentIntentHelper by lazy { PaymentIntentHelper(paymentRepo, processCreditApplicationRepo) }
        private val requestGlobalUserInfoTaskFactory by lazy {
            module.provideRequestGlobalUserInfoTaskFactory(userRepo, globalConfigUtil)
        }

        /**
         * Each lazy instance is created here if no earlier access made it. Shared instances not
         * listed here are not handed to the application.
         */
        override fun inject(app: PaylaterApp) {
            app.userRepo = userRepo
            app.apiFactory = apiFactory
            app.globalConfigUtil = globalConfigUtil
            app.homePopupHelper = homePopupHelper
            app.googleAds = googleAds
            app.iRemoteConfigService = remoteConfigService
            app.iMobileService = mobileService
        }

        /**
         * Uses SplashActivityMembersInjector's static setters instead of assigning fields
         * directly. The splash screen gets the Firebase token, the global config and the user
         * repository.
         */
        override fun injectSplashActivity(splashActivity: SplashActivity) {
            SplashActivityMembersInjector.injectFirebaseToken(splashActivity, firebaseToken)
            SplashActivityMembersInjector.injectGlobalConfig(splashActivity, globalConfigUtil)
            SplashActivityMembersInjector.injectUserRepo(splashActivity, userRepo)
        }

        override fun injectQRCaptureActivity(qrCaptureActivity: QRCaptureActivity) {
            qrCaptureActivity.globalConfigUtil = globalConfigUtil
            qrCaptureActivity.deepLinkHandler = deepLinkHandler
            qrCaptureActivity.paymentIntentHelper = paymentIntentHelper
        }

        /**
         * Same static-setter style as the splash screen. The search screen gets the deep link
         * handler and the shared method call handler.
         */
        override fun injectSearchActivity(searchActivity: SearchActivity) {
            SearchActivityMembersInjector.injectDeepLinkHandler(searchActivity, deepLinkHandler)
            SearchActivityMembersInjector.injectMethodCallHandler(searchActivity, atomeMethodCallHandler)
        }

        override fun injectSkuListFragment(skuListFragment: SkuListFragment) {
            skuListFragment.deepLinkHandler = deepLinkHandler
        }

        override fun injectLoginActivity(loginActivity: LoginActivity) {
            loginActivity.remoteConfigService = remoteConfigService
        }

        override fun injectLoginFragment(loginFragment: LoginFragment) {
            loginFragment.globalConfigUtil = globalConfigUtil
            loginFragment.appsFlyer = appsFlyer
            loginFragment.iBiometricService = biometricService
            loginFragment.deviceInfoService = deviceInfoService
            loginFragment.firebaseToken = firebaseToken
            loginFragment.iMobileService = mobileService
            loginFragment.deepLinkHandler = deepLinkHandler
        }

        override fun injectOTPVerifyActivity(otpVerifyActivity: OTPVerifyActivity) {
            otpVerifyActivity.iBiometricService = biometricService
        }

        override fun injectLoginNewActivity(loginNewActivity: LoginNewActivity) {
            loginNewActivity.loginManager = loginManager
            loginNewActivity.deepLinkHandler = deepLinkHandler
            loginNewActivity.loginTaskFactory = loginTaskFactory
        }

        override fun injectDefaultWebViewActivity(defaultWebViewActivity: DefaultWebViewActivity) {
            defaultWebViewActivity.jsBridgeFactory = jsBridgeFactory
            // This activity is handed an empty Optional, while QuaviVelInitialActivity below gets
            // the shared service, so code reading this field here finds no service present.
            defaultWebViewActivity.quavivelService = Optional.empty()
        }

        override fun injectOAuthWebViewActivity(oAuthWebViewActivity: OAuthWebViewActivity) {
            oAuthWebViewActivity.jsBridgeFactory = jsBridgeFactory
        }

        override fun injectQuaviVelInitialActivity(quaviVelInitialActivity: QuaviVelInitialActivity) {
            quaviVelInitialActivity.iQuavivelService = Optional.of(quavivelService)
            quaviVelInitialActivity.apiFactory = apiFactory
            // A new assisted factory per injection, holding the OAuthApiFactory constructor as a
            // function reference instead of a built instance.
            quaviVelInitialActivity.oAuthApiAssistedFactory = OAuthApiAssistedFactory(::OAuthApiFactory)
            quaviVelInitialActivity.userRepo = userRepo
        }

        override fun injectEnhancedKycActivity(enhancedKycActivity: EnhancedKycActivity) {
            enhancedKycActivity.paymentIntentHelper = paymentIntentHelper
        }

        override fun injectPersonalInfoEntryActivity(personalInfoEntryActivity: PersonalInfoEntryActivity) {
            personalInfoEntryActivity.paymentIntentHelper = paymentIntentHelper
        }

        override fun injectOcrModuleActivity(ocrModuleActivity: OcrModuleActivity) {
            ocrModuleActivity.paymentIntentHelper = paymentIntentHelper
            ocrModuleActivity.globalConfigUtil = globalConfigUtil
        }

        override fun injectVerifyIdentityActivity(verifyIdentityActivity: VerifyIdentityActivity) {
            verifyIdentityActivity.globalConfigUtil = globalConfigUtil
            verifyIdentityActivity.paymentIntentHelper = paymentIntentHelper
            // processKycResultHandle makes a new handler bound to this activity on every call, so
            // each screen gets its own.
            verifyIdentityActivity.processHandler = processKycResultHandle(verifyIdentityActivity)
            verifyIdentityActivity.deviceInfoService = deviceInfoService
        }

        override fun injectPersonalInfoActivity(personalInfoActivity: PersonalInfoActivity) {
            personalInfoActivity.globalConfigUtil = globalConfigUtil
        }

        override fun injectKYCLivenessActivity(kycLivenessActivity: KYCLivenessActivity) {
            kycLivenessActivity.paymentIntentHelper = paymentIntentHelper
            kycLivenessActivity.globalConfigUtil = globalConfigUtil
            kycLivenessActivity.processKycResultHandle = processKycResultHandle(kycLivenessActivity)
        }

        override fun injectKtpConfirmFragment(ktpConfirmFragment: KtpConfirmFragment) {
            // requireActivity() throws IllegalStateException when the fragment is not attached.
            // This injection must therefore run once the fragment has an activity, and the same
            // holds for the other fragments below that call it.
            ktpConfirmFragment.processKycResultHandle = processKycResultHandle(ktpConfirmFragment.requireActivity())
        }

        override fun injectOcrCameraWithIqaFragment(ocrCameraWithIqaFragment: OcrCameraWithIqaFragment) {
            // The fragment's own default view-model factory is copied into the field, not the
            // component's view-model providers.
            ocrCameraWithIqaFragment.appViewModelFactory = ocrCameraWithIqaFragment.defaultViewModelProviderFactory
            ocrCameraWithIqaFragment.processKycResultHandle = processKycResultHandle(ocrCameraWithIqaFragment.requireActivity())
            // Each injection makes a new OcrCameraService; it is not shared between fragments.
            ocrCameraWithIqaFragment.ocrCameraService = OcrCameraService()
        }

        override fun injectSelfieConfirmFragment(selfieConfirmFragment: SelfieConfirmFragment) {
            selfieConfirmFragment.factory = selfieConfirmFragment.defaultViewModelProviderFactory
            selfieConfirmFragment.processHandler = processKycResultHandle(selfieConfirmFragment.requireActivity())
        }

        override fun injectOcrCameraStyleOneFragment(ocrCameraStyleOneFragment: OcrCameraStyleOneFragment) {
            ocrCameraStyleOneFragment.paymentIntentHelper = paymentIntentHelper
            ocrCameraStyleOneFragment.processHandler = processKycResultHandle(ocrCameraStyleOneFragment.requireActivity())
        }

        override fun injectKYCOfflineWebViewActivity(kycOfflineWebViewActivity: KYCOfflineWebViewActivity) {
            // A new submission handler for each activity, given alongside the shared bridge
            // factory, enum cache and method call handler.
            kycOfflineWebViewActivity.kycSubmissionResponseHandler = KycSubmissionResponseHandler()
            kycOfflineWebViewActivity.jsBridgeFactory = jsBridgeFactory
            kycOfflineWebViewActivity.enumTypesHelper = enumTypesHelper
            kycOfflineWebViewActivity.atomeMethodCallHandler = atomeMethodCallHandler
        }

        override fun injectAuditingActivity(auditingActivity: AuditingActivity) {
            auditingActivity.jsBridgeFactory = jsBridgeFactory
            auditingActivity.deepLinkHandler = deepLinkHandler
        }

        override fun injectJagoCardWebActivity(jagoCardWebActivity: JagoCardWebActivity) {
            jagoCardWebActivity.jsBridgeFactory = jsBridgeFactory
        }

        override fun injectMerchantWebViewActivity(merchantWebViewActivity: MerchantWebViewActivity) {
            merchantWebViewActivity.jsBridgeFactory = jsBridgeFactory
            merchantWebViewActivity.deepLinkHandler = deepLinkHandler
            merchantWebViewActivity.iRemoteConfigService = remoteConfigService
            merchantWebViewActivity.userRepo = userRepo
        }

        override fun injectBillsWebViewFragment(fragment: BillsWebViewFragment) {
            fragment.jsBridgeFactory = jsBridgeFactory
        }

        override fun injectNoMerchantHomeFragment(fragment: NoMerchantHomeFragment) {
            fragment.homePopupHelper = homePopupHelper
            fragment.globalConfigUtil = globalConfigUtil
            fragment.paymentIntentHelper = paymentIntentHelper
        }

        override fun injectBillsActivity(billsActivity: BillsActivity) {
            billsActivity.globalConfigUtil = globalConfigUtil
        }

        override fun injectTransparentWebViewFragment(fragment: TransparentWebViewFragment) {
            fragment.jsBridgeFactory = jsBridgeFactory
        }

        override fun injectPpobWebViewFragment(fragment: PpobWebViewFragment) {
            fragment.deepLinkHandler = deepLinkHandler
        }

        override fun injectDefaultWebViewDialogFragment(defaultWebViewDialogFragment: DefaultWebViewDialogFragment) {
            defaultWebViewDialogFragment.jsBridgeFactory = jsBridgeFactory
        }

        override fun injectNotificationPermissionDialog(notificationPermissionDialog: NotificationPermissionDialog) {
            // A new FlutterNavigator per dialog rather than a shared instance.
            notificationPermissionDialog.flutterPageRouter = FlutterNavigator()
        }

        /** The browser activity only hosts its page; the page's services are the fragment's. */
        override fun inject(activity: WebViewActivity) {}

        override fun inject(fragment: WebViewFragment) {
            fragment.jsBridgeFactory = jsBridgeFactory
        }

        /** Hilt's fragment getContext() fix stays on (no module disables it). */
        override fun getDisableFragmentGetContextFix(): Set<Boolean> = emptySet()

        /**
         * Gets two task factories. requestGlobalUserInfoTaskFactory is built from userRepo and
         * globalConfigUtil, and forgotTaskFactory from challengeRepo; forgotTaskFactory is the
         * same instance ChallengePaymentPasscodeActivity receives.
         */
        override fun injectPasscodeNewActivity(passcodeNewActivity: PasscodeNewActivity) {
            passcodeNewActivity.globalConfigUtil = globalConfigUtil
            passcodeNewActivity.deviceInfoService = deviceInfoService
            passcodeNewActivity.userRepo = userRepo
            passcodeNewActivity.requestGlobalUserInfoTaskFactory = requestGlobalUserInfoTaskFactory
            passcodeNewActivity.forgotTaskFactory = forgotTaskFactory
        }

        override fun injectCreatePaymentActivity(createPaymentActivity: CreatePaymentActivity) {
            createPaymentActivity.paymentIntentHelper = paymentIntentHelper
        }

        /**
         * Entry-point accessor returning the shared payment repository that paymentIntentHelper
         * and CreatePaymentViewModel also use.
         */
        override fun paymentRepo(): PaymentRepo = paymentRepo

        /**
         * Shared by paymentIntentHelper, PersonalInfoViewModel, KycViewModel and the accessor
         * below, so they all work through one instance.
         */
        private val processCreditApplicationRepo by lazy { ProcessCreditApplicationRepo(apiFactory) }

        override fun processCreditApplicationRepo() = processCreditApplicationRepo

        /**
         * Not lazy: each call builds a new handler around the given activity. Its other four
         * arguments are the shared instances.
         */
        override fun processKycResultHandle(activity: Activity) =
            ProcessKycResultHandle(activity, paymentIntentHelper, appsFlyer, enumTypesHelper, deepLinkHandler)

        /**
         * Accessor returning the same module-built liveness service that ChallengeViewModel and
         * LivenessViewModel receive.
         */
        override fun livenessService() = livenessService

        /**
         * The same livenessRepo instance that ChallengeViewModel and LivenessViewModel get from
         * their providers.
         */
        override fun injectKycLandingPageOfflineFragment(fragment: KycLandingPageOfflineFragment) {
            fragment.livenessRepo = livenessRepo
        }

        override fun injectBasePaymentResultActivity(activity: BasePaymentResultActivity) {
            activity.deepLinkHandler = deepLinkHandler
        }

        /**
         * broadcastUtil is handed to this activity only.
         */
        override fun injectBindBankAccountActivity(bindBankAccountActivity: BindBankAccountActivity) {
            bindBankAccountActivity.broadcastUtil = broadcastUtil
            bindBankAccountActivity.deepLinkHandler = deepLinkHandler
        }

        override fun injectChallengePaymentPasscodeActivity(activity: ChallengePaymentPasscodeActivity) {
            activity.forgotTaskFactory = forgotTaskFactory
        }

        /**
         * The map and its lambdas are made anew on each call and capture this savedStateHandle,
         * and a Provider builds a new view model on every get(). Shared instances come from the
         * component, while repositories written inline, such as WebViewRepo(apiFactory) or
         * MerchantRepo(apiFactory), are new for each view model. A view model class that has no
         * entry here gets no provider from this map.
         */
        override fun viewModelProviders(savedStateHandle: SavedStateHandle): Map<Class<*>, Provider<ViewModel>> = mapOf(
            SplashViewModel::class.java to Provider<ViewModel> {
                // Built through its generated factory's newInstance rather than its constructor.
                SplashViewModel_Factory.newInstance(firebaseToken, appInstanceIdReporter, remoteConfigService)
            },
            WebViewModel::class.java to Provider<ViewModel> {
                // The user repository is set after construction with also, not passed to the
                // constructor. The secure and OTP view models below get theirs the same way.
                WebViewModel(WebViewRepo(apiFactory), MainRepo(apiFactory)).also { it.userRepo = userRepo }
            },
            DeepLinkViewModel::class.java to Provider<ViewModel> { DeepLinkViewModel(deepLinkHandler) },
            OcrModuleViewModel::class.java to Provider<ViewModel> { OcrModuleViewModel(PhotoRepo(apiFactory), userRepo) },
            VerifyIdentityViewModel::class.java to Provider<ViewModel> {
                VerifyIdentityViewModel(PhotoRepo(apiFactory), userRepo, savedStateHandle, globalConfigUtil)
            },
            QrViewModel::class.java to Provider<ViewModel> {
                QrViewModel(QrRepo(apiFactory), userRepo, globalConfigUtil, paymentIntentHelper, deepLinkHandler)
            },
            BankAccountViewModel::class.java to Provider<ViewModel> { BankAccountViewModel(BindPaymentMethodRepo(apiFactory), userRepo) },
            NotificationPermissionViewModel::class.java to Provider<ViewModel> { NotificationPermissionViewModel(apiFactory) },
            MerchantWebViewModel::class.java to Provider<ViewModel> {
                MerchantWebViewModel(WebViewRepo(apiFactory), userRepo, savedStateHandle)
            },
            PersonalInfoViewModel::class.java to Provider<ViewModel> {
                PersonalInfoViewModel(processCreditApplicationRepo, savedStateHandle)
            },
            EnhancedKycViewModel::class.java to Provider<ViewModel> {
                EnhancedKycViewModel(MyInfoAuthUseCase(MyInfoAuthRepo(apiFactory)), savedStateHandle)
            },
            PersonalInfoEntryViewModel::class.java to Provider<ViewModel> {
                PersonalInfoEntryViewModel(MyInfoAuthUseCase(MyInfoAuthRepo(apiFactory)), globalConfigUtil, savedStateHandle)
            },
            LoginNewViewModel::class.java to Provider<ViewModel> { LoginNewViewModel(globalConfigUtil, savedStateHandle) },
            LoginViewModel::class.java to Provider<ViewModel> {
                LoginViewModel(loginRepo, userRepo, globalConfigUtil, appsFlyer, savedStateHandle)
            },
            VerifyViewModel::class.java to Provider<ViewModel> {
                VerifyViewModel(loginRepo, userRepo, globalConfigUtil)
            },
            ContractModule::class.java to Provider<ViewModel> { ContractModule(apiFactory) },
            IdentityViewModel::class.java to Provider<ViewModel> { IdentityViewModel(challengeRepo) },
            ChallengeViewModel::class.java to Provider<ViewModel> { ChallengeViewModel(livenessRepo, livenessService, savedStateHandle) },
            LivenessViewModel::class.java to Provider<ViewModel> { LivenessViewModel(livenessRepo, livenessService) },
            KycViewModel::class.java to Provider<ViewModel> {
                KycViewModel(deviceInfoService, enumTypesHelper, processCreditApplicationRepo)
            },
            KtpViewModel::class.java to Provider<ViewModel> { KtpViewModel(CameraRepo(apiFactory)) },
            ChallengeOTPViewModel::class.java to Provider<ViewModel> {
                ChallengeOTPViewModel(challengeRepo, userRepo, savedStateHandle).also { it.iMobileService = mobileService }
            },
            SecureLoginViewModel::class.java to Provider<ViewModel> {
                SecureLoginViewModel(loginRepo, savedStateHandle).also { it.userRepo = userRepo }
            },
            SecureCreateViewModel::class.java to Provider<ViewModel> { SecureCreateViewModel().also { it.userRepo = userRepo } },
            SecureReTypeViewModel::class.java to Provider<ViewModel> {
                SecureReTypeViewModel(passwordRepo, savedStateHandle).also { it.userRepo = userRepo }
            },
            SecureChallengeViewModel::class.java to Provider<ViewModel> {
                SecureChallengeViewModel(passwordRepo, savedStateHandle).also { it.userRepo = userRepo }
            },
            ChallengePaymentPasscodeViewModel::class.java to Provider<ViewModel> { ChallengePaymentPasscodeViewModel(passwordRepo) },
            CreatePaymentViewModel::class.java to Provider<ViewModel> { CreatePaymentViewModel(paymentRepo) },
            PaymentSuccessViewModel::class.java to Provider<ViewModel> { PaymentSuccessViewModel() },
            CommonSettingsViewModel::class.java to Provider<ViewModel> {
                CommonSettingsViewModel(apiFactory, userRepo, challengeRepo, biometricService, savedStateHandle)
            },
            NoMerchantHomeViewModel::class.java to Provider<ViewModel> {
                NoMerchantHomeViewModel(userRepo, HomeRepo(apiFactory), deepLinkHandler)
            },
            MainViewModel::class.java to Provider<ViewModel> { MainViewModel(userRepo) },
            BillsViewModel::class.java to Provider<ViewModel> { BillsViewModel(BillsRepo(apiFactory), userRepo) },
            SearchModel::class.java to Provider<ViewModel> {
                // MerchantRepo and FavoriteRepo are new per view model, and NewSkuViewModel below
                // gets yet another MerchantRepo.
                SearchModel(apiFactory, MerchantRepo(apiFactory), FavoriteRepo(apiFactory))
            },
            NewSkuViewModel::class.java to Provider<ViewModel> { NewSkuViewModel(MerchantRepo(apiFactory)) },
        )

        /**
         * Returns the module's Firebase analytics instance, made on the first call.
         */
        override fun analyticsTracker() = firebaseAnalytics

        /**
         * The crash reporter entry point is served by the same mobileService instance that is
         * injected elsewhere as iMobileService.
         */
        override fun crashReporter() = mobileService

        /**
         * Overrides the offline repository property of an inherited interface. It is built on
         * first read from the shared apiFactory and userRepo.
         */
        override val webOfflineRepo by lazy { WebOfflineRepo(apiFactory, userRepo) }
    }
}
