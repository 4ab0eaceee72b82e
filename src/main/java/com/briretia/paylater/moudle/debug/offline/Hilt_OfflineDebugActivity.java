/*
 * Base for OfflineDebugActivity that injects its fields through OfflineDebugComponent the first
 * time a context becomes available. componentManager() creates one manager per activity and
 * returns that same manager on every later call. generatedComponent() and the onCreate handle
 * setup both use it. The activity's view-model factory is whatever Ya.a_2.a returns for this
 * activity and the superclass default.
 */
package com.briretia.paylater.moudle.debug.offline;

import Za.g_2;

import android.content.Context;
import android.os.Bundle;

import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.lifecycle.ViewModelProvider;

import com.briretia.commonbiz.mvvm.base.BaseActivity;

public abstract class Hilt_OfflineDebugActivity extends BaseActivity implements bb.c_2 {
  private g_2 componentHandle;

  // Generated Component holder state.
  private volatile Za.a_2 cachedComponentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  Hilt_OfflineDebugActivity() {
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
    // When the application does not implement bb.b_2, componentHandle stays null for the
    // activity's whole life, which is why onDestroy checks it before calling a().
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

  /**
   * Protected, so a subclass can override it to supply a different manager. The locking in
   * componentManager() ensures it is called at most once per instance.
   */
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
      ((OfflineDebugComponent) generatedComponent()).injectOfflineDebugActivity((OfflineDebugActivity) bb.e_2.a(this));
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
