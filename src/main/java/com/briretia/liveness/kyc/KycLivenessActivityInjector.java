/*
 * Static setters that each assign one dependency to a field of KycLivenessActivity. Each value is
 * passed through as is, null included.
 */
package com.briretia.liveness.kyc;

import com.briretia.commonbiz.cache.GlobalConfigUtil;
import com.briretia.commonbiz.flutter.AtomeMethodCallHandler;
import com.briretia.paylater.moudle.kyc.KycSubmissionResponseHandler;

import dagger.MembersInjector;

import app.card.data.PaymentIntentHelper;

public abstract class KycLivenessActivityInjector implements MembersInjector {
  public static void injectMethodCallHandler(final KycLivenessActivity kycLivenessActivity,
      final AtomeMethodCallHandler methodCallHandler) {
    kycLivenessActivity.atomeMethodCallHandler = methodCallHandler;
  }

  public static void injectGlobalConfig(final KycLivenessActivity kycLivenessActivity,
      final GlobalConfigUtil globalConfigUtil) {
    kycLivenessActivity.globalConfigUtil = globalConfigUtil;
  }

  public static void injectSubmissionResponseHandler(final KycLivenessActivity kycLivenessActivity,
      final KycSubmissionResponseHandler submissionResponseHandler) {
    kycLivenessActivity.submissionResponseHandler = submissionResponseHandler;
  }

  /**
   * The PaymentIntentHelper argument goes into the activity's eventHandler field. That field's
   * declared type must accept a PaymentIntentHelper for this to compile.
   */
  public static void injectEventHandler(final KycLivenessActivity kycLivenessActivity,
      final PaymentIntentHelper paymentIntentHelper) {
    kycLivenessActivity.eventHandler = paymentIntentHelper;
  }
}
