/*
 * Base fragment that injects dependencies into ExternalWebViewFragment and supplies it with a
 * wrapped context. Both onAttach overloads build that context once in initContext() and then run
 * injectFragment(), which a flag limits to one call. The component used for injection comes from a
 * manager created lazily under a lock. getContext() returns the wrapped context, and
 * onGetLayoutInflater() clones the parent inflater into the context f_2.c returns.
 */
package com.briretia.paylater.moudle.stylewebview.external;

import Za.f_2;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.ViewModelProvider;

import bb.c_2;
import bb.d_2;
import bb.e_2;

import com.briretia.paylater.widget.webview.common.AbstractWebFragment;

public abstract class BaseExternalWebViewFragment<B extends ViewDataBinding> extends AbstractWebFragment<B> implements c_2 {
  private ContextWrapper componentContext;

  /**
   * Read from super.getContext() at the same moment componentContext is built; getContext() uses
   * it to decide whether to answer null.
   */
  private boolean hasHiltContext;

  private volatile f_2 componentManagerInstance;

  private final Object componentLock = new Object();

  private boolean injected = false;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    initContext();
    injectFragment();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // The condition holds on the first attach, when componentContext is still null, or when
    // f_2.d(componentContext) returns this same activity.
    d_2.c(
        componentContext == null || f_2.d(componentContext) == activity,
            "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");

    initContext();
    // injectFragment may already have run from the other overload, in which case its flag makes
    // this call a no-op.
    injectFragment();
  }

  private void initContext() {
    if (componentContext == null) {
      componentContext = f_2.b(super.getContext(), this);
      hasHiltContext = Va.a_2.a(super.getContext());
    }
  }

  /**
   * Returns the generated component used to inject into the fragment.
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
  public final f_2 componentManager() {
    if (componentManagerInstance == null) {
      synchronized (componentLock) {
        if (componentManagerInstance == null) {
          componentManagerInstance = createComponentManager();
        }
      }
    }
    return componentManagerInstance;
  }

  protected f_2 createComponentManager() {
    return new f_2(this);
  }

  /**
   * Injects the fragment if it has not yet been injected.
   */
  protected void injectFragment() {
    if (!injected) {
      // The flag is set first, so injection happens at most once even if it throws. The casts need
      // an ExternalWebViewComponent and an ExternalWebViewFragment.
      injected = true;
      ((ExternalWebViewComponent) generatedComponent()).injectExternalWebViewFragment((ExternalWebViewFragment) e_2.a(this));
    }
  }

  @Override
  public Context getContext() {
    // Without a base context, return null unless the flag read in initContext() is set.
    if (super.getContext() == null && !hasHiltContext) {
      return null;
    }
    // Example: with no base context but hasHiltContext set true by an earlier initContext(), this
    // skips the null return and gives back the stored componentContext.
    initContext();
    return componentContext;
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    return Ya.a_2.b(this, super.getDefaultViewModelProviderFactory());
  }

  @Override
  public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
    LayoutInflater parentInflater = super.onGetLayoutInflater(savedInstanceState);
    // cloneInContext returns a new inflater, leaving the parent inflater unchanged.
    return parentInflater.cloneInContext(f_2.c(parentInflater, this));
  }
}
