/*
 * Base for DebugQRScanActivity that injects its dependencies once, through a component manager it
 * builds on first use and then reuses. Injection is triggered by a listener registered in the
 * constructor. The listener casts the component to DebugQRScanComponent. onCreate stores a handle
 * only for applications that implement bb.b_2, and onDestroy calls a() on it if one was stored.
 */
package com.briretia.paylater.moudle.debug;

import Za.g_2;

import android.content.Context;
import android.os.Bundle;

import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.lifecycle.ViewModelProvider;

import com.briretia.commonbiz.mvvm.base.BaseActivity;

public abstract class Hilt_DebugQRScanActivity extends BaseActivity implements bb.c_2 {
  private g_2 componentHandle;

  // Generated Component holder state.
  private volatile Za.a_2 cachedComponentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  Hilt_DebugQRScanActivity() {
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
      // The handle receives this activity's default view-model creation extras only when its b()
      // returns true.
      if(componentHandle.b()) {
        componentHandle.c(getDefaultViewModelCreationExtras());
      }
    }
  }

  public final Za.a_2 componentManager() {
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
    // The flag is set before the component call, so any later context callback on the same
    // instance returns without injecting again.
    if (!injected) {
      injected = true;
      ((DebugQRScanComponent) generatedComponent()).injectDebugQRScanActivity((DebugQRScanActivity) bb.e_2.a(this));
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
