package com.briretia.paylater.moudle.splash.ui.viewmodel;

import logging.ConditionLogger;
import callback.CallbackHandle;

import dagger.internal.Factory;

/** Creates {@link SplashViewModel} instances. */
public abstract class SplashViewModel_Factory implements Factory {

    /**
     * Only calls the constructor. Members such as webOfflineViewModel are set afterwards by
     * SplashViewModel_MembersInjector.
     */
    public static SplashViewModel newInstance(ConditionLogger conditionLogger, CallbackHandle callbackHandle) {
        return new SplashViewModel(conditionLogger, callbackHandle);
    }


}
