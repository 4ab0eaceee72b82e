/*
 * Abstract class with no body that gathers fragment-level listener, component, handler and
 * callback interfaces into one type. These cover liveness, challenge, kyc, main, merchant,
 * voucher, web view, sheet and payment-method screens. Because it is abstract, it need not
 * implement any of their methods, but a concrete subclass must supply every abstract method from
 * all of them. Interfaces that declare the same method signature must agree on a compatible return
 * type, or this declaration fails to compile.
 */
package com.briretia.paylater;

import com.briretia.commonbiz.flutter.FlutterBoostListener;
import com.briretia.liveness.fragment.LivenessFragmentListener;
import com.briretia.liveness.fragment.LivenessFragmentComponent;
import com.briretia.paylater.challenge.captch.cf.CaptchaCfListener;
import com.briretia.paylater.challenge.task.TaskChallengeComponent;
import com.briretia.paylater.challenge.task.TaskChallengeListener;
import com.briretia.paylater.moudle.kyc.landingpage.LandingPageComponent;
import com.briretia.paylater.moudle.kyc.landingpage.LandingPageListener;
import com.briretia.paylater.moudle.kyc.newocr.fragment.OcrFragmentComponent;
import com.briretia.paylater.moudle.kyc.newocr.fragment.OcrFragmentHandler;
import com.briretia.paylater.moudle.kyc.newocr.fragment.OcrFragmentListener;
import com.briretia.paylater.moudle.kyc.ocr.fragment.OcrFragmentCallback;
import com.briretia.paylater.moudle.main.ui.MainDialogComponent;
import com.briretia.paylater.moudle.main.ui.MainHomeComponent;
import com.briretia.paylater.moudle.main.ui.bill.BillComponent;
import com.briretia.paylater.moudle.main.ui.bill.BillListener;
import com.briretia.paylater.moudle.main.ui.MainHistoryComponent;
import com.briretia.paylater.moudle.main.ui.MainTabListener;
import com.briretia.paylater.moudle.merchant.ui.MerchantFragmentComponent;
import com.briretia.paylater.moudle.promotion.ui.voucher.VoucherListener;
import com.briretia.paylater.moudle.stylewebview.external.ExternalWebViewComponent;
import com.briretia.paylater.moudle.stylewebview.giftCard.GiftCardComponent;
import com.briretia.paylater.moudle.stylewebview.vocher.VoucherWebViewComponent;
import com.briretia.paylater.moudle.stylewebview.vocher.VoucherWebViewListener;
import com.briretia.paylater.widget.WidgetContract;
import com.briretia.paylater.widget.webview.CommonWebViewDialogFragmentComponent;
import com.briretia.paylater.widget.webview.ui.WebViewFragmentComponent;
import com.briretia.paylater.widget.webview.ui.sheet.BottomSheetComponent;
import com.briretia.paylater.widget.webview.ui.sheet.SheetContainerComponent;
import com.briretia.paylater.widget.webview.ui.sheet.SheetDialogComponent;
import com.briretia.paylater.widget.webview.ui.sheet.SheetHostComponent;
import com.briretia.paylater.widget.webview.ui.sheet.SheetPageComponent;
import com.briretia.paylater.widget.webview.ui.sheet.SheetWebViewComponent;
import com.briretia.payment.bind.ui.BindCardFragmentComponent;
import com.briretia.payment.bind.ui.BindCardSheetComponent;

import componentsupport.ComponentInjectable;

import contracts.DialogContract;

import fragmentsupport.FragmentCallback;
import fragmentsupport.FragmentHandler;
import fragmentsupport.FragmentListener;
import fragmentsupport.FragmentProvider;

import paymentmethods.PaymentMethodHostComponent;
import paymentmethods.PaymentMethodListComponent;

import viewmodelsupport.ViewModelFactories;

/**
 * Besides the feature interfaces, it takes ComponentInjectable, which the other Paylater contract
 * classes also implement. It also takes ViewModelFactories.Binder, from the same
 * ViewModelFactories type whose create method the liveness base activities call. Adding or
 * removing an interface changes the set of methods every concrete subclass must provide. A default
 * method inherited from two interfaces with the same signature must be overridden, or compilation
 * fails.
 */
public abstract class PaylaterFragmentContract implements
        FlutterBoostListener,
        LivenessFragmentListener,
        LivenessFragmentComponent,
        CaptchaCfListener,
        TaskChallengeListener,
        TaskChallengeComponent,
        FragmentCallback,
        FragmentListener,
        FragmentHandler,
        FragmentProvider,
        LandingPageComponent,
        LandingPageListener,
        OcrFragmentHandler,
        OcrFragmentComponent,
        OcrFragmentListener,
        OcrFragmentCallback,
        MainDialogComponent,
        MainHomeComponent,
        MainHistoryComponent,
        MainTabListener,
        BillListener,
        BillComponent,
        MerchantFragmentComponent,
        VoucherListener,
        ExternalWebViewComponent,
        GiftCardComponent,
        VoucherWebViewComponent,
        VoucherWebViewListener,
        PaymentMethodHostComponent,
        PaymentMethodListComponent,
        WidgetContract,
        CommonWebViewDialogFragmentComponent,
        WebViewFragmentComponent,
        SheetDialogComponent,
        BottomSheetComponent,
        SheetWebViewComponent,
        SheetContainerComponent,
        SheetPageComponent,
        SheetHostComponent,
        BindCardFragmentComponent,
        BindCardSheetComponent,
        DialogContract,
        ViewModelFactories.Binder,
        ComponentInjectable {
}
