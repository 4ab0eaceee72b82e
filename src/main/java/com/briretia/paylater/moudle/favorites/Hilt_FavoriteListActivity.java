/*
 * Base for FavoriteListActivity that injects its fields once through FavoriteListComponent, using
 * a component manager created lazily under a lock. A listener registered in the constructor
 * triggers the injection. onCreate runs after the superclass onCreate and may store a handle that
 * receives view-model creation extras. onDestroy calls a() on that handle when one exists.
 */
package com.briretia.paylater.moudle.favorites;

import Za.g_2;

import android.content.Context;
import android.os.Bundle;

import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.lifecycle.ViewModelProvider;

import com.briretia.commonbiz.mvvm.base.BaseActivity;

public abstract class Hilt_FavoriteListActivity extends BaseActivity implements bb.c_2 {
  private g_2 componentHandle;

  // Generated Component holder state.
  private volatile Za.a_2 cachedComponentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  Hilt_FavoriteListActivity() {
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
    return Ya.a_2.a(
        this,
        super.getDefaultViewModelProviderFactory());
  }

  protected void inject() {
    if (!injected) {
      // The activity is passed through bb.e_2.a and then cast to FavoriteListActivity, so the
      // instance must actually be a FavoriteListActivity or the cast throws ClassCastException.
      injected = true;
      ((FavoriteListComponent) generatedComponent()).injectFavoriteListActivity((FavoriteListActivity) bb.e_2.a(this));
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
    // Skipped when onCreate found no bb.b_2 application, since no handle was stored then.
    if (componentHandle != null) {
      componentHandle.a();
    }
  }
}
