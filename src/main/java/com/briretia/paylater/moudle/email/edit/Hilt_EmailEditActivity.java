/*
 * Base for EmailEditActivity that wires its dependencies through EmailEditComponent. The steps run
 * in this order. The constructor registers the inject() listener. The first call to
 * componentManager() builds and caches the manager. onCreate takes a handle when the application
 * implements bb.b_2. onDestroy calls a() on any handle it holds. generatedComponent() and the
 * view-model factory both use the same cached manager.
 */
package com.briretia.paylater.moudle.email.edit;

import Za.g_2;

import android.content.Context;
import android.os.Bundle;

import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.lifecycle.ViewModelProvider;

import com.briretia.commonbiz.mvvm.base.BaseActivity;

public abstract class Hilt_EmailEditActivity extends BaseActivity implements bb.c_2 {
  private g_2 componentHandle;

  // Generated Component holder state.
  private volatile Za.a_2 cachedComponentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  Hilt_EmailEditActivity() {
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
    // The default factory is not returned directly: Ya.a_2.a receives this activity and the
    // superclass factory, and whatever it returns becomes the factory used for this activity's
    // view models.
    return Ya.a_2.a(
        this,
        super.getDefaultViewModelProviderFactory());
  }

  protected void inject() {
    if (!injected) {
      injected = true;
      ((EmailEditComponent) generatedComponent()).injectEmailEditActivity((EmailEditActivity) bb.e_2.a(this));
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
