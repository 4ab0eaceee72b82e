/*
 * Static setters, one per dependency, that each store the given object straight into the matching
 * field of a CommonWebViewDialogFragment, so those fields are not private. Nothing is checked: a
 * null argument leaves the field null, and a repeat call overwrites the earlier value. The ten
 * setters touch ten distinct fields, so the order in which they run does not matter.
 */
package com.briretia.paylater.widget.webview;

import analytics.AnalyticsSdk;

import com.briretia.commonbiz.cache.GlobalConfigUtil;
import com.briretia.commonbiz.service.CommonService;
import com.briretia.commonbiz.user.UserRepo;
import com.briretia.commonbiz.utils.data_collect.DeviceInfoService;
import com.briretia.paylater.EnumTypesHelper;
import com.briretia.paylater.deeplink.DeepLinkHandler;
import com.briretia.paylater.weboffline.WebOfflineViewModel;

import events.EventForwarder;

import app.card.data.PaymentIntentHelper;

public abstract class CommonWebViewDialogFragment_MembersInjector implements Ra.a_2 {
  /**
   * The target field is commonService even though the setter is named injectService.
   */
  public static void injectService(CommonWebViewDialogFragment instance, CommonService service) {
    instance.commonService = service;
  }

  public static void injectDeepLinkHandler(CommonWebViewDialogFragment instance,
      DeepLinkHandler deepLinkHandler) {
    instance.deepLinkHandler = deepLinkHandler;
  }

  public static void injectDeviceInfoService(CommonWebViewDialogFragment instance,
      DeviceInfoService deviceInfoService) {
    instance.deviceInfoService = deviceInfoService;
  }

  public static void injectEnumTypesHelper(CommonWebViewDialogFragment instance,
      EnumTypesHelper enumTypesHelper) {
    instance.enumTypesHelper = enumTypesHelper;
  }

  public static void injectGlobalConfigUtil(CommonWebViewDialogFragment instance,
      GlobalConfigUtil globalConfigUtil) {
    instance.globalConfigUtil = globalConfigUtil;
  }

  public static void injectAnalyticsSdk(CommonWebViewDialogFragment instance,
      AnalyticsSdk analyticsSdk) {
    instance.analyticsSdk = analyticsSdk;
  }

  public static void injectEventForwarder(CommonWebViewDialogFragment instance,
      EventForwarder eventForwarder) {
    instance.eventForwarder = eventForwarder;
  }

  public static void injectPaymentIntentHelper(CommonWebViewDialogFragment instance,
      PaymentIntentHelper paymentIntentHelper) {
    instance.paymentIntentHelper = paymentIntentHelper;
  }

  /**
   * The UserRepo is stored by reference like every other dependency here.
   */
  public static void injectUserRepo(CommonWebViewDialogFragment instance, UserRepo userRepo) {
    instance.userRepo = userRepo;
  }

  /**
   * Stores the WebOfflineViewModel instance as passed; this setter does not obtain it through a
   * ViewModelProvider.
   */
  public static void injectWebOfflineViewModel(CommonWebViewDialogFragment instance,
      WebOfflineViewModel webOfflineViewModel) {
    instance.webOfflineViewModel = webOfflineViewModel;
  }
}
