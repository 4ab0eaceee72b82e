/*
 * Gives WebViewActivity one-time injection. The constructor registers a context-available listener
 * that calls inject(), which takes the component from a lazily created ComponentManager and hands
 * the activity to it. onCreate later reuses that manager to get a ComponentHandle when the
 * application is a ComponentOwner, and onDestroy releases the handle.
 * getDefaultViewModelProviderFactory() passes the superclass factory through
 * ViewModelFactories.getActivityFactory.
 */
package com.briretia.paylater.widget.webview.ui;

import componentmanagers.ComponentHandle;
import componentmanagers.ComponentManager;

import componentsupport.ComponentManagerHolder;
import componentsupport.ComponentOwner;
import dagger.hilt.internal.UnsafeCasts;

import viewmodelsupport.ViewModelFactories;

import android.content.Context;
import android.os.Bundle;

import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.lifecycle.ViewModelProvider;

import com.briretia.commonbiz.mvvm.base.BaseActivity;

public abstract class WebViewActivity_Base extends BaseActivity implements ComponentManagerHolder {

  private ComponentHandle lifecycleHelper;

  /**
   * Volatile so a thread passing the unlocked null check in componentManager() sees a fully built
   * manager.
   */
  private volatile ComponentManager componentManager;

  private final Object componentLock = new Object();

  /**
   * Flipped before the component call, so the listener and any subclass call together inject at
   * most once.
   */
  private boolean injected = false;

  WebViewActivity_Base() {
    registerInjectListener();
  }

  private void registerInjectListener() {
    addOnContextAvailableListener(
        new OnContextAvailableListener() {
          @Override
          public void onContextAvailable(Context context) {
            inject();
          }
        });
  }

  private void attachComponentExtras() {
    // lifecycleHelper stays null unless the application is a ComponentOwner, so onDestroy must check it
    // before use.
    if (getApplication() instanceof ComponentOwner) {
      lifecycleHelper = componentManager().getComponentHandle();
      // initialize() runs only when shouldInitialize() returns true, and it receives the default
      // ViewModel creation extras.
      if (lifecycleHelper.shouldInitialize()) {
        lifecycleHelper.initialize(getDefaultViewModelCreationExtras());
      }
    }
  }

  /** Lazily creates the component manager, guarded by componentLock. */
  public final ComponentManager componentManager() {
    if (componentManager == null) {
      synchronized (componentLock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  /**
   * Overridable; componentManager() calls it at most once per activity under componentLock.
   */
  protected ComponentManager createComponentManager() {
    return new ComponentManager(this);
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    return ViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
  }

  protected void inject() {
    if (!injected) {
      injected = true;
      ((WebViewActivityComponent) generatedComponent()).inject((WebViewActivity) UnsafeCasts.unsafeCast(this));
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    attachComponentExtras();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // release() is skipped when onCreate never assigned the handle.
    if (lifecycleHelper != null) {
      lifecycleHelper.release();
    }
  }
}
