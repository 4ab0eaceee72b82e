/*
 * Gives CommonWebViewDialogFragment a wrapped context and one-time injection. Either onAttach
 * overload builds the wrapper with f_2.b from the parent context, then injects through the
 * component of a lazily created f_2 manager. The Activity overload first rejects a re-attach to a
 * different activity. getContext() and the layout inflater both hand out contexts from f_2 instead
 * of the raw parent context.
 */
package com.briretia.paylater.widget.webview;

import Za.f_2;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.lifecycle.ViewModelProvider;

import bb.d_2;
import bb.e_2;

import com.briretia.commonbiz.mvvm.base.BaseDialogFragment;

public abstract class CommonWebViewDialogFragment_Base extends BaseDialogFragment implements bb.c_2 {

  /**
   * Volatile for the double-checked creation in fragmentComponentManager().
   */
  private volatile f_2 fragmentComponentManager;

  private final Object componentLock = new Object();

  private boolean injected = false;

  private ContextWrapper contextWrapper;

  /**
   * When true, getContext() keeps returning the stored wrapper after the parent context becomes
   * null.
   */
  private boolean wrapsParentContext;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    ensureContextWrapper();
    injectIfNeeded();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    ContextWrapper wrapper = contextWrapper;
    // Passes on the first attach, when no wrapper exists yet, or when f_2.d of the existing
    // wrapper is this same activity object.
    d_2.c(
        wrapper == null || f_2.d(wrapper) == activity,
        "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
    ensureContextWrapper();
    injectIfNeeded();
  }

  private void ensureContextWrapper() {
    // Only the first call builds the wrapper and reads Va.a_2.a; later calls keep both values.
    if (contextWrapper == null) {
      contextWrapper = f_2.b(super.getContext(), this);
      wrapsParentContext = Va.a_2.a(super.getContext());
    }
  }

  /** Lazily creates the component manager, guarded by componentLock. */
  public final f_2 fragmentComponentManager() {
    if (fragmentComponentManager == null) {
      synchronized (componentLock) {
        if (fragmentComponentManager == null) {
          fragmentComponentManager = createComponentManager();
        }
      }
    }
    return fragmentComponentManager;
  }

  protected f_2 createComponentManager() {
    return new f_2(this);
  }

  protected void injectIfNeeded() {
    if (!injected) {
      injected = true;
      ((CommonWebViewDialogFragmentComponent) generatedComponent())
          .inject((CommonWebViewDialogFragment) e_2.a(this));
    }
  }

  @Override
  public final Object generatedComponent() {
    return fragmentComponentManager().generatedComponent();
  }

  @Override
  public Context getContext() {
    // Example: after detach, super.getContext() is null, so this returns null unless
    // wrapsParentContext was true.
    if (super.getContext() == null && !wrapsParentContext) {
      return null;
    }
    ensureContextWrapper();
    return contextWrapper;
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    return Ya.a_2.b(this, super.getDefaultViewModelProviderFactory());
  }

  /**
   * GetLayoutInflater hook for adding inflater interceptors
   * @param savedInstanceState saved instance state
   * @return a LayoutInflator cloned from a super.onGetLayoutInflater
   */
  @Override
  public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
    LayoutInflater baseLayoutInflater = super.onGetLayoutInflater(savedInstanceState);
    return baseLayoutInflater
        .cloneInContext(f_2.c(baseLayoutInflater, this));
  }

}
