/*
 * Static setters that write each dependency straight into a field of OcrModuleActivity, so those
 * fields cannot be private. Each value is stored as passed, null included, and a later call
 * replaces an earlier one. No state is kept here, so callers never need an instance of this
 * abstract class.
 */
package com.briretia.paylater.moudle.kyc.newocr;

import com.briretia.commonbiz.cache.GlobalConfigUtil;
import com.briretia.commonbiz.flutter.AtomeMethodCallHandler;
import com.briretia.paylater.EnumTypesHelper;
import com.briretia.paylater.deeplink.DeepLinkHandler;

import Ra.a_2;

/**
 * Sets the injected fields of {@link OcrModuleActivity}.
 */
public abstract class OcrModuleActivityMembersInjector implements a_2 {
    /**
     * Nothing orders these setters; each touches only its own field.
     */
    public static void injectMethodCallHandler(OcrModuleActivity instance,
            AtomeMethodCallHandler methodCallHandler) {
        instance.methodCallHandler = methodCallHandler;
    }

    public static void injectDeepLinkHandler(OcrModuleActivity instance,
            DeepLinkHandler deepLinkHandler) {
        instance.deepLinkHandler = deepLinkHandler;
    }

    public static void injectEnumTypesHelper(OcrModuleActivity instance,
            EnumTypesHelper enumTypesHelper) {
        instance.enumTypesHelper = enumTypesHelper;
    }

    public static void injectGlobalConfigUtil(OcrModuleActivity instance,
            GlobalConfigUtil globalConfigUtil) {
        instance.globalConfigUtil = globalConfigUtil;
    }

    public static void injectEventTracker(OcrModuleActivity instance,
            y2.b_2 eventTracker) {
        instance.eventTracker = eventTracker;
    }
}
