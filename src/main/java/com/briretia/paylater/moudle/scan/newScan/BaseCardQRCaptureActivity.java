/*
 * Base activity that injects dependencies into the card QR capture screen. The constructor
 * registers a listener that calls inject() once a context is available. inject() takes its
 * component from a manager that is created lazily under a lock. onCreate gets a handle from that
 * manager only when the application is a bb.b_2, and onDestroy calls a() on that handle if it was
 * set.
 */
package com.briretia.paylater.moudle.scan.newScan;

import Za.g_2;

import android.content.Context;
import android.os.Bundle;

import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.lifecycle.ViewModelProvider;

import com.briretia.commonbiz.mvi.base.AbstractMviActivity;

public abstract class BaseCardQRCaptureActivity extends AbstractMviActivity implements bb.c_2 {
  private g_2 lifecycleHandle;

  /**
   * Volatile, so a thread that passes the unlocked null check sees a fully built manager and not a
   * partly constructed one.
   */
  private volatile Za.a_2 componentManagerInstance;

  private final Object componentLock = new Object();

  private boolean injected = false;

  BaseCardQRCaptureActivity() {
    super();
    registerInjectionListener();
  }

  private void registerInjectionListener() {
    addOnContextAvailableListener(new OnContextAvailableListener() {
      @Override
      public void onContextAvailable(Context context) {
        inject();
      }
    });
  }

  private void initComponentLifecycle() {
    // Only set up the holder when the application provides a generated component.
    if (getApplication() instanceof bb.b_2) {
      lifecycleHandle = componentManager().b();
      if (lifecycleHandle.b()) {
        lifecycleHandle.c(getDefaultViewModelCreationExtras());
      }
    }
  }

  /**
   * Returns the generated component used to inject into the activity.
   *
   * @see #componentManager()
   */
  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  /**
   * Returns the component manager, creating it once on first use.
   */
  public final Za.a_2 componentManager() {
    if (componentManagerInstance == null) {
      synchronized (componentLock) {
        // Rechecked under the lock so two threads that both saw null don't each create a manager.
        if (componentManagerInstance == null) {
          componentManagerInstance = createComponentManager();
        }
      }
    }
    return componentManagerInstance;
  }

  protected Za.a_2 createComponentManager() {
    return new Za.a_2(this);
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    return Ya.a_2.a(
        this, super.getDefaultViewModelProviderFactory());
  }

  protected void inject() {
    if (!injected) {
      // The flag is set before the call, so later calls do nothing even if this one throws.
      injected = true;
      ((CardQRCaptureComponent) generatedComponent()).injectCardQRCaptureActivity(
          (CardQRCaptureActivity) bb.e_2.a(this));
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initComponentLifecycle();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Stays null when the application is not a bb.b_2, because onCreate then never assigns it.
    if (lifecycleHandle != null) {
      lifecycleHandle.a();
    }
  }
}
