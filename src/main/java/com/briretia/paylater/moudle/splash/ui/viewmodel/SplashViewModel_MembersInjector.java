/*
 * Sets SplashViewModel's webOfflineViewModel field by direct assignment, so that field has to be
 * accessible from this package. The value is stored as given.
 */
package com.briretia.paylater.moudle.splash.ui.viewmodel;

import com.briretia.paylater.weboffline.WebOfflineViewModel;

import Ra.a_2;

/** Sets the injected members of {@link SplashViewModel}. */
public abstract class SplashViewModel_MembersInjector implements a_2 {
    public static void injectWebOfflineViewModel(SplashViewModel instance, WebOfflineViewModel webOfflineViewModel) {
        instance.webOfflineViewModel = webOfflineViewModel;
    }
}
