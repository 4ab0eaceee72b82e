/*
 * Abstract class with no body that gathers screen-level component and listener interfaces into one
 * type. They cover liveness, challenge, address, chat, debug, email, kyc, login, main tabs,
 * messages, merchant, order, passcode, payment, promotion, scan, search, splash, web view and
 * card-binding screens. Navigation, flow, deep-link, registry and view-model provider interfaces
 * are included as well. Being abstract, it takes on every abstract method of each listed interface
 * without implementing any, so a concrete subclass must supply them all.
 */
package com.briretia.paylater;

import com.briretia.commonbiz.deeplink.DeepLinkListener;
import com.briretia.commonbiz.mvvm.base.FlowEngineProvider;
import com.briretia.commonbiz.utils.flows.FlowHandler;
import com.briretia.liveness.ivs.IvsLivenessComponent;
import com.briretia.liveness.kyc.KycLivenessComponent;
import com.briretia.paylater.challenge.biometric.BiometricChallengeComponent;
import com.briretia.paylater.challenge.biometric.BiometricChallengeListener;
import com.briretia.paylater.challenge.captch.CaptchaChallengeListener;
import com.briretia.paylater.challenge.captch.cf.CaptchaCfComponent;
import com.briretia.paylater.challenge.captch.google.GoogleCaptchaComponent;
import com.briretia.paylater.challenge.email.EmailChallengeComponent;
import com.briretia.paylater.challenge.identity.IdentityChallengeComponent;
import com.briretia.paylater.challenge.otp.OtpChallengeComponent;
import com.briretia.paylater.challenge.passcode.PasscodeChallengeComponent;
import com.briretia.paylater.moudle.address.ui.AddressComponent;
import com.briretia.paylater.moudle.biometrics.BiometricsComponent;
import com.briretia.paylater.moudle.chat.ChatComponent;
import com.briretia.paylater.moudle.code429.Code429Component;
import com.briretia.paylater.moudle.common.CommonComponent;
import com.briretia.paylater.moudle.debug.DebugQRScanComponent;
import com.briretia.paylater.moudle.debug.DebugComponent;
import com.briretia.paylater.moudle.debug.offline.OfflineDebugComponent;
import com.briretia.paylater.moudle.email.check.EmailCheckComponent;
import com.briretia.paylater.moudle.email.edit.EmailEditComponent;
import com.briretia.paylater.moudle.favorites.FavoritesComponent;
import com.briretia.paylater.moudle.guide.GuideComponent;
import com.briretia.paylater.moudle.kyc.newocr.OcrModuleComponent;
import com.briretia.paylater.moudle.kyc.personalinfo.ndid.NdidComponent;
import com.briretia.paylater.moudle.kyc.personalinfo.ndid.dopa.DopaComponent;
import com.briretia.paylater.moudle.kyc.personalinfo.ndid.personal.NdidPersonalComponent;
import com.briretia.paylater.moudle.kyc.personalinfo.ndid.result.NdidResultComponent;
import com.briretia.paylater.moudle.kyc.personalinfo.ui.PersonalInfoComponent;
import com.briretia.paylater.moudle.kyc.personalinfo.ui.PersonalInfoFormComponent;
import com.briretia.paylater.moudle.language.ui.LanguageComponent;
import com.briretia.paylater.moudle.launcher.LauncherComponent;
import com.briretia.paylater.moudle.login_new.LoginComponent;
import com.briretia.paylater.moudle.main.ui.MainComponent;
import com.briretia.paylater.moudle.main.ui.MainScreenComponent;
import com.briretia.paylater.moudle.main.ui.MainTabComponent;
import com.briretia.paylater.moudle.main.ui.ProfileComponent;
import com.briretia.paylater.moudle.main.ui.WalletComponent;
import com.briretia.paylater.moudle.main.ui.SettingsComponent;
import com.briretia.paylater.moudle.main.ui.HomeComponent;
import com.briretia.paylater.moudle.main.ui.settings.SettingsItemComponent;
import com.briretia.paylater.moudle.me.message.MessageComponent;
import com.briretia.paylater.moudle.me.message.MessageListComponent;
import com.briretia.paylater.moudle.merchant.ui.MerchantComponent;
import com.briretia.paylater.moudle.merchant.ui.MerchantListComponent;
import com.briretia.paylater.moudle.merchant.ui.MerchantDetailComponent;
import com.briretia.paylater.moudle.merchant.ui.MerchantStoreComponent;
import com.briretia.paylater.moudle.order.ui.OrderComponent;
import com.briretia.paylater.moudle.order.ui.OrderDetailComponent;
import com.briretia.paylater.moudle.passcode.PasscodeComponent;
import com.briretia.paylater.moudle.payment.confirm.PaymentConfirmComponent;
import com.briretia.paylater.moudle.payment.confirm.PaymentConfirmScreen;
import com.briretia.paylater.moudle.payment.confirm.PaymentConfirmDialog;
import com.briretia.paylater.moudle.payment.create.PaymentCreateComponent;
import com.briretia.paylater.moudle.payment.result.PaymentResultComponent;
import com.briretia.paylater.moudle.promotion.ui.history.PromotionHistoryComponent;
import com.briretia.paylater.moudle.promotion.ui.voucher.VoucherComponent;
import com.briretia.paylater.moudle.scan.ScanComponent;
import com.briretia.paylater.moudle.scan.ScanResultComponent;
import com.briretia.paylater.moudle.scan.newScan.NewScanComponent;
import com.briretia.paylater.moudle.search.SearchComponent;
import com.briretia.paylater.moudle.splash.SplashComponent;
import com.briretia.paylater.widget.webview.CommonWebViewDialogActivityComponent;
import com.briretia.paylater.widget.webview.ui.WebViewActivityComponent;
import com.briretia.paylater.widget.webview.ui.WebViewHostComponent;
import com.briretia.paylater.widget.webview2.WebView2Component;
import com.briretia.payment.bind.ui.BindCardComponent;
import com.briretia.payment.bind.ui.BindCardResultComponent;
import com.briretia.payment.bind.ui.BindCardVerifyComponent;
import com.briretia.payment.paymentMethod.ui.PaymentMethodComponent;
import com.briretia.payment.paymentMethod.ui.PaymentMethodDetailComponent;
import com.briretia.payment.paymentMethod.ui.PaymentMethodManageComponent;
import com.briretia.payment.v1.bind.ui.BindCardV1Component;
import com.briretia.payment.v1.bind.ui.BindCardV1ResultComponent;
import com.briretia.payment.v1.bind.ui.PaymentBindComponent;

import componentmanagers.ComponentRegistry;

import componentsupport.ComponentInjectable;

import contracts.ActivityContract;

import inbox.ProfileMessageComponent;

import navigation.AppNavComponent;

import pages.PageComponent;

import screens.ScreenComponent;

import viewmodelsupport.ViewModelFactories;

import webpages.WebPageComponent;

/**
 * IvsLivenessComponent and KycLivenessComponent are the types the two liveness base activities
 * cast generatedComponent to, so an instance of a concrete subclass passes those casts. Each
 * inject call then resolves against the inject method declared on those interfaces. Inject
 * overloads from different interfaces that share a parameter type must agree on return type, or
 * compilation fails. ViewModelFactories.Provider sits alongside the Binder taken by
 * PaylaterFragmentContract, and ComponentInjectable is shared with the other contract classes.
 * Dropping an interface here makes any cast of such an instance to that interface fail at runtime.
 */
public abstract class PaylaterScreenContract implements
        DeepLinkListener,
        FlowEngineProvider,
        FlowHandler,
        IvsLivenessComponent,
        KycLivenessComponent,
        BiometricChallengeListener,
        BiometricChallengeComponent,
        CaptchaChallengeListener,
        CaptchaCfComponent,
        GoogleCaptchaComponent,
        EmailChallengeComponent,
        IdentityChallengeComponent,
        OtpChallengeComponent,
        PasscodeChallengeComponent,
        AddressComponent,
        BiometricsComponent,
        ChatComponent,
        Code429Component,
        CommonComponent,
        DebugComponent,
        DebugQRScanComponent,
        OfflineDebugComponent,
        EmailCheckComponent,
        EmailEditComponent,
        FavoritesComponent,
        GuideComponent,
        PageComponent,
        OcrModuleComponent,
        NdidComponent,
        DopaComponent,
        NdidPersonalComponent,
        NdidResultComponent,
        PersonalInfoComponent,
        PersonalInfoFormComponent,
        LanguageComponent,
        LauncherComponent,
        LoginComponent,
        MainComponent,
        MainScreenComponent,
        MainTabComponent,
        HomeComponent,
        ProfileComponent,
        WalletComponent,
        SettingsComponent,
        SettingsItemComponent,
        AppNavComponent,
        MessageComponent,
        MessageListComponent,
        ProfileMessageComponent,
        MerchantComponent,
        MerchantListComponent,
        MerchantDetailComponent,
        MerchantStoreComponent,
        OrderComponent,
        OrderDetailComponent,
        PasscodeComponent,
        PaymentConfirmComponent,
        PaymentConfirmScreen,
        PaymentConfirmDialog,
        PaymentCreateComponent,
        PaymentResultComponent,
        PromotionHistoryComponent,
        VoucherComponent,
        ScanComponent,
        ScanResultComponent,
        NewScanComponent,
        SearchComponent,
        SplashComponent,
        ScreenComponent,
        CommonWebViewDialogActivityComponent,
        WebViewHostComponent,
        WebViewActivityComponent,
        WebView2Component,
        WebPageComponent,
        BindCardComponent,
        BindCardResultComponent,
        BindCardVerifyComponent,
        PaymentMethodComponent,
        PaymentMethodDetailComponent,
        PaymentMethodManageComponent,
        BindCardV1Component,
        BindCardV1ResultComponent,
        PaymentBindComponent,
        ActivityContract,
        ViewModelFactories.Provider,
        ComponentRegistry.RegistryListener,
        ComponentInjectable {
}
