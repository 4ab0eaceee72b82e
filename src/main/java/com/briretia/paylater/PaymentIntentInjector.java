/*
 * Static setters that assign dependencies to PaymentIntentImpl fields one at a time. They work
 * separately from the UserRepo that PaymentIntentFactory passes to the constructor.
 */
package com.briretia.paylater;

import com.briretia.commonbiz.cache.GlobalConfigUtil;
import com.briretia.paylater.moudle.kyc.BnplKycEvaluator;

import dagger.MembersInjector;

import com.briretia.core.network.ApiFactory;

public abstract class PaymentIntentInjector implements MembersInjector {
  /**
   * Whatever the name suggests, this method only stores the ApiFactory in the apiFactory field.
   */
  public static void injectPaymentCallback(final PaymentIntentImpl paymentIntentImpl,
      final ApiFactory apiFactory) {
    paymentIntentImpl.apiFactory = apiFactory;
  }

  public static void injectKycEvaluator(final PaymentIntentImpl paymentIntentImpl,
      final BnplKycEvaluator kycEvaluator) {
    paymentIntentImpl.kycEvaluator = kycEvaluator;
  }

  public static void injectEnumTypesHelper(final PaymentIntentImpl paymentIntentImpl,
      final EnumTypesHelper enumTypesHelper) {
    paymentIntentImpl.enumTypesHelper = enumTypesHelper;
  }

  public static void injectGlobalConfig(final PaymentIntentImpl paymentIntentImpl,
      final GlobalConfigUtil globalConfigUtil) {
    paymentIntentImpl.globalConfigUtil = globalConfigUtil;
  }
}
