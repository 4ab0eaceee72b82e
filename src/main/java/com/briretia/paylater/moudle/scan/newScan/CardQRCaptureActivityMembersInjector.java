/*
 * Writes a CardQRCaptureActivity's globalConfigUtil field by direct assignment, so that field must
 * be visible from this package.
 */
package com.briretia.paylater.moudle.scan.newScan;

import com.briretia.commonbiz.cache.GlobalConfigUtil;

import Ra.a_2;

/** Sets the injected members of {@link CardQRCaptureActivity}. */
public abstract class CardQRCaptureActivityMembersInjector implements a_2 {

    public static void injectGlobalConfig(CardQRCaptureActivity instance, GlobalConfigUtil globalConfigUtil) {
        instance.globalConfigUtil = globalConfigUtil;
    }
}
