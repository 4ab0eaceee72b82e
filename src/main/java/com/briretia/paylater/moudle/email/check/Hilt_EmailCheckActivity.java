/*
 * Base for EmailCheckActivity that injects its fields through EmailCheckComponent and manages a
 * per-activity handle. The constructor registers a context listener that runs inject() once. A
 * lazily created, lock-guarded manager supplies both the component and, in onCreate, the handle.
 * onDestroy calls a() on the handle after the superclass has finished its own teardown.
 */
package com.briretia.paylater.moudle.email.check;

import Za.g_2;

import android.content.Context;
import android.os.Bundle;

import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.lifecycle.ViewModelProvider;

import com.briretia.commonbiz.mvvm.base.BaseActivity;

public abstract class Hilt_EmailCheckActivity extends BaseActivity implements bb.c_2 {
  private g_2 componentHandle;

  // Generated Component holder state.
  private volatile Za.a_2 cachedComponentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  Hilt_EmailCheckActivity() {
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
    if (cachedComponentManager == null) {
      synchronized (componentManagerLock) {
        // This check repeats the one outside the lock because another thread may have created the
        // manager while this one waited for componentManagerLock.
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
    // inject() can be reached again through the context callback, and this guard turns every call
    // after the first into a no-op.
    if (!injected) {
      injected = true;
      ((EmailCheckComponent) generatedComponent()).injectEmailCheckActivity((EmailCheckActivity) bb.e_2.a(this));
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
