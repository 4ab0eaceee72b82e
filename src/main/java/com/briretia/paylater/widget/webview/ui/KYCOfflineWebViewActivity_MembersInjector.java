/*
 * Two static setters that write a method-call handler and a KYC submission response handler
 * straight into a KYCOfflineWebViewActivity's fields. Each overwrites any earlier value and
 * accepts null unchecked.
 */
package com.briretia.paylater.widget.webview.ui;

import com.briretia.commonbiz.flutter.AtomeMethodCallHandler;
import com.briretia.paylater.moudle.kyc.KycSubmissionResponseHandler;

public abstract class KYCOfflineWebViewActivity_MembersInjector implements Ra.a_2 {
  public static void injectMethodCallHandler(KYCOfflineWebViewActivity instance,
      AtomeMethodCallHandler methodCallHandler) {
    instance.methodCallHandler = methodCallHandler;
  }

  public static void injectKycSubmissionResponseHandler(KYCOfflineWebViewActivity instance,
      KycSubmissionResponseHandler kycSubmissionResponseHandler) {
    instance.kycSubmissionResponseHandler = kycSubmissionResponseHandler;
  }
}
