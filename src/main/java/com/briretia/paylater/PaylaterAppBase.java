/*
 * Application base that owns the app-wide dependency component through a ComponentHolder. It
 * injects PaylaterApp once during onCreate, with start-up timing recorded around that step.
 */
package com.briretia.paylater;

import com.briretia.commonbiz.application.BaseApplication;

import appmodule.ApplicationModule;

import componentmanagers.ComponentHolder;
import componentmanagers.ComponentProvider;

import componentsupport.ComponentOwner;
import dagger.hilt.internal.UnsafeCasts;

import io.sentry.android.core.performance.AppStartMetrics;

public abstract class PaylaterAppBase extends BaseApplication implements ComponentOwner {
    private final ComponentHolder componentHolder;

    private boolean injected = false;

    public final ComponentHolder getComponentHolder() {
        return this.componentHolder;
    }

    PaylaterAppBase() {
        // The provider builds a new component on each get call, with an ApplicationModule wrapping
        // this application. How often get is called is left to ComponentHolder.
        this.componentHolder = new ComponentHolder(new ComponentProvider() {
            @Override
            public Object get() {
                return PaylaterComponentFactory.builder().
                        applicationModule(new ApplicationModule(PaylaterAppBase.this))
                        .build();
            }
        });
    }

    protected void injectApplication() {
        if (!injected) {
            injected = true;
            ((PaylaterAppComponent) generatedComponent()).inject((PaylaterApp) UnsafeCasts.unsafeCast(this));
        }
    }

    @Override
    public final Object generatedComponent() {
        return this.getComponentHolder().generatedComponent();
    }

    @Override
    public void onCreate() {
        // Injection comes before super.onCreate, so BaseApplication's onCreate runs with the
        // injected fields already set. It sits between the two AppStartMetrics calls that bracket
        // application creation.
        AppStartMetrics.onApplicationCreate(this);
        injectApplication();
        super.onCreate();
        AppStartMetrics.onApplicationPostCreate(this);
    }
}
