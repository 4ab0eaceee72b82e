/*
 * Builds SplashViewModel from a FirebaseToken, an AppInstanceIdReporter and a remote config
 * service.
 */
package com.briretia.paylater.moudle.splash.ui.viewmodel;

import com.briretia.paylater.service.message.AppInstanceIdReporter;
import com.briretia.paylater.service.message.FirebaseToken;

import com.briretia.core.service.IRemoteConfigService;

import dagger.internal.Factory;

/** Creates {@link SplashViewModel} instances. */
public abstract class SplashViewModel_Factory implements Factory {

    /**
     * Only calls the constructor; SplashViewModel has no injected members.
     */
    public static SplashViewModel newInstance(FirebaseToken firebaseToken,
            AppInstanceIdReporter appInstanceIdReporter, IRemoteConfigService iRemoteConfigService) {
        // Arguments go to the constructor in the same order, and each call returns a new instance
        // with nothing cached.
        return new SplashViewModel(firebaseToken, appInstanceIdReporter, iRemoteConfigService);
    }


}
