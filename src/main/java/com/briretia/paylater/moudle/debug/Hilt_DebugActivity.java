/*
 * Base for DebugActivity that gets the activity's dependencies from a lazily built component
 * manager and injects them once a context is available. The constructor registers a listener that
 * calls inject(). inject() casts generatedComponent() to DebugComponent and hands it the activity.
 * In onCreate, the activity keeps a handle from the manager, and onDestroy calls a() on that
 * handle.
 */
package com.briretia.paylater.moudle.debug;

import Za.g_2;

import android.content.Context;
import android.os.Bundle;

import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.lifecycle.ViewModelProvider;

import com.briretia.commonbiz.mvvm.base.BaseActivity;

public abstract class Hilt_DebugActivity extends BaseActivity implements bb.c_2 {
  private g_2 componentHandle;

  // Generated Component holder state.
  private volatile Za.a_2 cachedComponentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  Hilt_DebugActivity() {
    registerContextListener();
  }

  private void registerContextListener() {
    addOnContextAvailableListener(new OnContextAvailableListener() {
      @Override
      public void onContextAvailable(Context context) {
        inject();
      }
    });
  }

  private void setUpComponentHandle() {
    if (getApplication() instanceof bb.b_2) {
      componentHandle = componentManager().b();
      if(componentHandle.b()) {
        componentHandle.c(getDefaultViewModelCreationExtras());
      }
    }
  }

  public final Za.a_2 componentManager() {
    // Double-checked locking: once the field is set, the volatile read skips the lock, and the
    // second check inside the lock keeps two racing threads from each creating a manager.
    if (cachedComponentManager == null) {
      synchronized (componentManagerLock) {
        if (cachedComponentManager == null) {
          cachedComponentManager = createComponentManager();
        }
      }
    }
    return cachedComponentManager;
  }

  protected Za.a_2 createComponentManager() {
    return new Za.a_2(this);
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    return Ya.a_2.a(
        this,
        super.getDefaultViewModelProviderFactory());
  }

  protected void inject() {
    if (!injected) {
      injected = true;
      ((DebugComponent) generatedComponent()).injectDebugActivity((DebugActivity) bb.e_2.a(this));
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setUpComponentHandle();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (componentHandle != null) {
      componentHandle.a();
    }
  }
}
