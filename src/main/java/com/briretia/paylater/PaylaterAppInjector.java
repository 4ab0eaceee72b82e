/*
 * Static setters that each store one dependency in a field of PaylaterApp, without null checks.
 * The caller decides which setters run and in what order.
 */
package com.briretia.paylater;

import com.briretia.commonbiz.flutter.AtomeFlutterBoostDelegate;
import com.briretia.commonbiz.service.AppService;
import com.briretia.paylater.challenge.captch.google.GoogleReCaptchaManager;
import com.briretia.paylater.deeplink.DeepLinkHandler;

import appservices.WebService;

import eventforwarding.EventForwarder;

import dagger.MembersInjector;

import app.card.data.PaymentIntentHelper;

public abstract class PaylaterAppInjector implements MembersInjector {
  /**
   * Each setter writes straight to a field, so those PaylaterApp fields must be visible within
   * this package and cannot be final.
   */
  public static void injectService(final PaylaterApp paylaterApp, final AppService appService) {
    paylaterApp.appService = appService;
  }

  public static void injectFlutterBoostDelegate(final PaylaterApp paylaterApp,
      final AtomeFlutterBoostDelegate flutterBoostDelegate) {
    paylaterApp.flutterBoostDelegate = flutterBoostDelegate;
  }

  public static void injectDeepLinkHandler(final PaylaterApp paylaterApp,
      final DeepLinkHandler deepLinkHandler) {
    paylaterApp.deepLinkHandler = deepLinkHandler;
  }

  /**
   * EnumTypesHelper is resolved from this package. It is the same type that PaymentIntentInjector
   * assigns to PaymentIntentImpl.
   */
  public static void injectEnumTypesHelper(final PaylaterApp paylaterApp,
      final EnumTypesHelper enumTypesHelper) {
    paylaterApp.enumTypesHelper = enumTypesHelper;
  }

  public static void injectReCaptchaManager(final PaylaterApp paylaterApp,
      final GoogleReCaptchaManager reCaptchaManager) {
    paylaterApp.reCaptchaManager = reCaptchaManager;
  }

  public static void injectTrackingService(final PaylaterApp paylaterApp, final EventForwarder eventForwarder) {
    paylaterApp.eventForwarder = eventForwarder;
  }

  public static void injectWebService(final PaylaterApp paylaterApp, final WebService webService) {
    paylaterApp.webService = webService;
  }

  /**
   * Unlike the other setters, this method's name does not follow its field. It stores a
   * PaymentIntentHelper, the same type that KycLivenessActivityInjector assigns to eventHandler.
   */
  public static void injectNetworkService(final PaylaterApp paylaterApp, final PaymentIntentHelper paymentIntentHelper) {
    paylaterApp.paymentIntentHelper = paymentIntentHelper;
  }
}
