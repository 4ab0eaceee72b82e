/*
 * Static setters that each write one dependency straight into a field of WebViewActivity, so those
 * fields are not private. Twelve setters cover twelve distinct fields, so they may run in any
 * order. Each overwrites an earlier value, and a null argument leaves the field null. Compared
 * with the dialog fragment's setters, these add a CallbackHandle and a ChallengeTaskHandler.
 */
package com.briretia.paylater.widget.webview.ui;

import analytics.AnalyticsSdk;
import analytics.CallbackHandle;

import com.briretia.commonbiz.cache.GlobalConfigUtil;
import com.briretia.commonbiz.service.CommonService;
import com.briretia.commonbiz.user.UserRepo;
import com.briretia.commonbiz.utils.data_collect.DeviceInfoService;
import com.briretia.paylater.EnumTypesHelper;
import com.briretia.paylater.challenge.task.ChallengeTaskHandler;
import com.briretia.paylater.deeplink.DeepLinkHandler;
import com.briretia.paylater.weboffline.WebOfflineViewModel;

import events.EventForwarder;

import app.card.data.PaymentIntentHelper;

public abstract class WebViewActivity_MembersInjector implements Ra.a_2 {
  /**
   * Writes commonService; the setter name drops the Common prefix.
   */
  public static void injectService(WebViewActivity instance, CommonService service) {
    instance.commonService = service;
  }

  public static void injectDeepLinkHandler(WebViewActivity instance,
      DeepLinkHandler deepLinkHandler) {
    instance.deepLinkHandler = deepLinkHandler;
  }

  public static void injectDeviceInfoService(WebViewActivity instance,
      DeviceInfoService deviceInfoService) {
    instance.deviceInfoService = deviceInfoService;
  }

  public static void injectEnumTypesHelper(WebViewActivity instance,
      EnumTypesHelper enumTypesHelper) {
    instance.enumTypesHelper = enumTypesHelper;
  }

  public static void injectGlobalConfigUtil(WebViewActivity instance,
      GlobalConfigUtil globalConfigUtil) {
    instance.globalConfigUtil = globalConfigUtil;
  }

  /**
   * AnalyticsSdk is stored without any setup call.
   */
  public static void injectAnalyticsSdk(WebViewActivity instance, AnalyticsSdk analyticsSdk) {
    instance.analyticsSdk = analyticsSdk;
  }

  /**
   * Stores the handle by reference; no callback is registered or invoked here.
   */
  public static void injectCallbackHandle(WebViewActivity instance, CallbackHandle callbackHandle) {
    instance.callbackHandle = callbackHandle;
  }

  public static void injectEventForwarder(WebViewActivity instance, EventForwarder eventForwarder) {
    instance.eventForwarder = eventForwarder;
  }

  public static void injectPaymentIntentHelper(WebViewActivity instance,
      PaymentIntentHelper paymentIntentHelper) {
    instance.paymentIntentHelper = paymentIntentHelper;
  }

  public static void injectUserRepo(WebViewActivity instance, UserRepo userRepo) {
    instance.userRepo = userRepo;
  }

  /**
   * The view model instance is assigned as passed, not fetched from a ViewModelProvider.
   */
  public static void injectWebOfflineViewModel(WebViewActivity instance,
      WebOfflineViewModel webOfflineViewModel) {
    instance.webOfflineViewModel = webOfflineViewModel;
  }

  /**
   * ChallengeTaskHandler is stored as given; nothing here calls it.
   */
  public static void injectChallengeTaskHandler(WebViewActivity instance,
      ChallengeTaskHandler challengeTaskHandler) {
    instance.challengeTaskHandler = challengeTaskHandler;
  }
}
