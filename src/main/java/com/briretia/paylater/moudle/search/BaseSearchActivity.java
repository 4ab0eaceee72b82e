/*
 * Base activity that injects dependencies into SearchActivity through a lazily created
 * ComponentManager. The constructor registers a context-available listener that runs inject().
 * inject() casts the manager's component to SearchComponent and hands it this activity, and a flag
 * makes that happen once. onCreate takes a ComponentHandle from the manager when the application
 * is a ComponentOwner and initializes it when shouldInitialize() returns true. onDestroy releases
 * the handle.
 */
package com.briretia.paylater.moudle.search;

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

import com.briretia.commonbiz.mvvm.base.BaseMvvmActivity;

public abstract class BaseSearchActivity extends BaseMvvmActivity implements ComponentManagerHolder {
  private ComponentHandle lifecycleHandle;

  private volatile ComponentManager componentManagerInstance;

  private final Object componentLock = new Object();

  private boolean injected = false;

  /**
   * Package-private, so only classes in this package can extend it. The listener is registered
   * here so it exists before any context is attached.
   */
  BaseSearchActivity() {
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
    if (getApplication() instanceof ComponentOwner) {
      lifecycleHandle = componentManager().getComponentHandle();
      if (lifecycleHandle.shouldInitialize()) {
        lifecycleHandle.initialize(getDefaultViewModelCreationExtras());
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
  public final ComponentManager componentManager() {
    if (componentManagerInstance == null) {
      synchronized (componentLock) {
        if (componentManagerInstance == null) {
          // Only the first thread through the lock assigns the manager. The volatile field makes
          // that assignment visible to threads that never take the lock.
          componentManagerInstance = createComponentManager();
        }
      }
    }
    return componentManagerInstance;
  }

  /**
   * Called at most once per instance, from componentManager(). A subclass may override it to
   * supply its own manager.
   */
  protected ComponentManager createComponentManager() {
    return new ComponentManager(this);
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    return ViewModelFactories.getActivityFactory(
        this, super.getDefaultViewModelProviderFactory());
  }

  protected void inject() {
    if (!injected) {
      // The flag goes up before injection, so a second callback, or a retry after an exception,
      // does nothing. A component that is not a SearchComponent fails with ClassCastException.
      injected = true;
      ((SearchComponent) generatedComponent()).injectSearchActivity((SearchActivity) UnsafeCasts.unsafeCast(this));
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
    // Null when the application was not a ComponentOwner, since onCreate then skipped the
    // assignment.
    if (lifecycleHandle != null) {
      lifecycleHandle.release();
    }
  }
}
