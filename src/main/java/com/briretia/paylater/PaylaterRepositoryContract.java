/*
 * Abstract class with no body that joins PaylaterAppComponent with a range of other interfaces.
 * These cover data collection, environment, analytics, app state, deep links, modules, liveness,
 * payment, web offline, data holders, scopes and component cleaning.
 */
package com.briretia.paylater;

import com.briretia.commonbiz.utils.data_collect.DataCollectListener;
import com.briretia.core.env.EnvProvider;
import com.briretia.paylater.deeplink.DeepLinkNavigator;
import com.briretia.paylater.moudle.contract.module.ModuleContract;
import com.briretia.paylater.moudle.kyc.liveness.LivenessFeature;
import com.briretia.paylater.moudle.paymentMethod.viewModel.PaymentMethodViewModelContract;
import com.briretia.paylater.moudle.paymentService.PaymentServiceContract;
import com.briretia.paylater.weboffline.WebOfflineContract;
import com.briretia.paylater.weboffline.WebOfflineProvider;

import appservices.AnalyticsListener;
import appservices.AnalyticsProvider;

import appstate.AppStateListener;

import componentmanagers.ComponentCleaner;
import componentmanagers.ScopedComponentManager;

import componentsupport.ComponentInjectable;

import dataholders.DataHolder;

/**
 * Because it implements PaylaterAppComponent, the type PaylaterAppBase casts its generated
 * component to before injecting, an instance of a concrete subclass passes that cast. Such a
 * subclass must also implement every abstract method of all the listed interfaces.
 */
public abstract class PaylaterRepositoryContract implements
        DataCollectListener,
        EnvProvider,
        AnalyticsProvider,
        AnalyticsListener,
        PaylaterAppComponent,
        AppStateListener,
        DeepLinkNavigator,
        ModuleContract,
        LivenessFeature,
        PaymentMethodViewModelContract,
        PaymentServiceContract,
        WebOfflineProvider,
        WebOfflineContract,
        DataHolder.Listener,
        ScopedComponentManager.ScopeListener,
        ComponentCleaner.CleanerListener,
        ComponentInjectable {
}
