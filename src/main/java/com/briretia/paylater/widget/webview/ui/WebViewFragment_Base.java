package com.briretia.paylater.widget.webview.ui;

import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.internal.Preconditions;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.ViewModelProvider;

import componentsupport.ComponentOwner;
import dagger.hilt.internal.UnsafeCasts;

import viewmodelsupport.ViewModelFactories;

import com.briretia.paylater.widget.webview.common.AbstractWebFragment;

public abstract class WebViewFragment_Base<B extends ViewDataBinding> extends AbstractWebFragment<B> implements ComponentOwner {

  private volatile FragmentComponentManager fragmentComponentManager;

  private final Object componentLock = new Object();

  private boolean injected = false;

  private ContextWrapper contextWrapper;

  private boolean wrapsParentContext;

  /**
   * One attach runs both overloads, because Fragment.onAttach(Context) calls onAttach(Activity)
   * when a host activity exists. The injected flag limits injection to one run.
   */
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
    // The condition holds on the first attach, or when the activity of the existing wrapper is this same
    // activity.
    Preconditions.checkState(
        wrapper == null || FragmentComponentManager.findActivity(wrapper) == activity,
        "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
    ensureContextWrapper();
    injectIfNeeded();
  }

  private void ensureContextWrapper() {
    // The wrapper and wrapsParentContext are set together from the first attach context, and later
    // calls keep them.
    if (contextWrapper == null) {
      contextWrapper = FragmentComponentManager.createContextWrapper(super.getContext(), this);
      wrapsParentContext = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
    }
  }

  /** Lazily creates the component manager, guarded by componentLock. */
  public final FragmentComponentManager fragmentComponentManager() {
    // Double-checked locking. The volatile field makes the manager fully visible across threads.
    if (fragmentComponentManager == null) {
      synchronized (componentLock) {
        if (fragmentComponentManager == null) {
          fragmentComponentManager = createComponentManager();
        }
      }
    }
    return fragmentComponentManager;
  }

  protected FragmentComponentManager createComponentManager() {
    return new FragmentComponentManager(this);
  }

  protected void injectIfNeeded() {
    if (!injected) {
      injected = true;
      ((WebViewFragmentComponent) generatedComponent()).inject((WebViewFragment) UnsafeCasts.unsafeCast(this));
    }
  }

  @Override
  public final Object generatedComponent() {
    // The app has one component (PaylaterAppComponent), which the host activity owns; it injects
    // the fragment too.
    return ((ComponentOwner) requireActivity()).generatedComponent();
  }

  @Override
  public Context getContext() {
    // Returns null while detached when wrapsParentContext is false. Otherwise it hands out the
    // wrapper rather than the base context.
    if (super.getContext() == null && !wrapsParentContext) {
      return null;
    }
    ensureContextWrapper();
    return contextWrapper;
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    return ViewModelFactories.getActivityFactory(requireActivity(), super.getDefaultViewModelProviderFactory());
  }

  /**
   * GetLayoutInflater hook for adding inflater interceptors
   *
   * @param savedInstanceState saved instance state
   * @return a LayoutInflator cloned from a super.onGetLayoutInflater
   */
  @Override
  public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
    LayoutInflater baseLayoutInflater = super.onGetLayoutInflater(savedInstanceState);
    // The clone makes views inflated by this fragment use the context wrapper of the fragment.
    return baseLayoutInflater
        .cloneInContext(FragmentComponentManager.createContextWrapper(baseLayoutInflater, this));
  }


}
