/*
 * Static setter that stores the given KycSubmissionResponseHandler in
 * OcrReviewOfflineFragment.responseHandler as passed, null included, replacing any earlier value.
 */
package com.briretia.paylater.moudle.kyc.ocr.fragment;

import com.briretia.paylater.moudle.kyc.KycSubmissionResponseHandler;

import Ra.a_2;

/**
 * Sets the injected fields of {@link OcrReviewOfflineFragment}.
 */
public abstract class OcrReviewOfflineFragmentMembersInjector implements a_2 {
    public static void injectResponseHandler(OcrReviewOfflineFragment instance,
            KycSubmissionResponseHandler responseHandler) {
        instance.responseHandler = responseHandler;
    }
}
