/*
 * Base for KycLivenessActivity, built on AbstractMviActivity. It lazily creates a single
 * ComponentManager per instance and injects the activity through a KycLivenessComponent once the
 * context becomes available. It also ties a component handle to the activity's lifetime. The
 * constructor registers the injection listener, onCreate acquires and initializes the handle, and
 * onDestroy releases it.
 */
package com.briretia.liveness.kyc;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.lifecycle.ViewModelProvider;

import com.briretia.commonbiz.mvi.base.AbstractMviActivity;

import componentmanagers.ComponentHandle;
import componentmanagers.ComponentManager;

import componentsupport.ApplicationComponentProvider;
import componentsupport.ComponentOwner;
import dagger.hilt.internal.UnsafeCasts;

import viewmodelsupport.ViewModelFactories;

/**
 * Base Activity that provides Component caching and initialization.
 */
public abstract class KycLivenessBaseActivity extends AbstractMviActivity implements ComponentOwner {
  private volatile ComponentManager componentManagerInstance;
  private final Object componentLock = new Object();
  private ComponentHandle componentLifecycleHandle;
  private boolean injected = false;

  /**
   * The constructor only registers a listener; injection itself waits until the activity reports
   * that its context is available.
   */
  KycLivenessBaseActivity() {
    registerContextListener();
  }

  private void registerContextListener() {
    addOnContextAvailableListener(new OnContextAvailableListener() {
      @Override
      public void onContextAvailable(final Context context) {
        inject();
      }
    });
  }

  private void initComponentLifecycle() {
    final Application application = getApplication();
    // Without an ApplicationComponentProvider application the handle stays null, which is why
    // onDestroy checks it before releasing.
    if (application instanceof ApplicationComponentProvider) {
      componentLifecycleHandle = componentManager().getComponentHandle();
      if (componentLifecycleHandle.shouldInitialize()) {
        componentLifecycleHandle.initialize(getDefaultViewModelCreationExtras());
      }
    }
  }

  // Generated component getters
  public final ComponentManager componentManager() {
    if (componentManagerInstance == null) {
      synchronized (componentLock) {
        if (componentManagerInstance == null) {
          // This line is reached at most once per instance because of the inner null check under
          // the lock. The volatile field publishes the finished manager to other threads.
          componentManagerInstance = createComponentManager();
        }
      }
    }
    return componentManagerInstance;
  }

  protected ComponentManager createComponentManager() {
    return new ComponentManager(this);
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    return ViewModelFactories.create(this, super.getDefaultViewModelProviderFactory());
  }

  // Injection
  protected void inject() {
    if (!injected) {
      // The flag is marked before injection, so an inject call that throws is not attempted again.
      // Both casts must hold: the component must be a KycLivenessComponent and this instance a
      // KycLivenessActivity, or a ClassCastException follows.
      injected = true;
      final KycLivenessComponent rootComponent = (KycLivenessComponent) generatedComponent();
      rootComponent.inject((KycLivenessActivity) UnsafeCasts.unsafeCast(this));
    }
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initComponentLifecycle();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (componentLifecycleHandle != null) {
      componentLifecycleHandle.release();
    }
  }
}
