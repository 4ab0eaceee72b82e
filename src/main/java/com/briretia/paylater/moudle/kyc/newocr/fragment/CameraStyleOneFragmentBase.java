/*
 * Gives an MVI fragment its dependency-injection setup: a component manager created once under a
 * lock, a wrapped Context built on first attach, and a member injection that does work only on the
 * first call. Both onAttach overloads build the wrapper and then call inject(), and the Activity
 * overload first checks that a reattach targets the same activity. getContext returns the wrapper,
 * the layout inflater is cloned with a context from Za.f_2.c, and the view-model factory goes
 * through Ya.a_2.b.
 */
package com.briretia.paylater.moudle.kyc.newocr.fragment;

import Va.a_2;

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

import com.briretia.commonbiz.mvi.base.AbstractMviFragment;
import com.briretia.commonbiz.mvi.base.AbstractMviViewModel;
import com.briretia.commonbiz.mvi.base.UiAction;
import com.briretia.commonbiz.mvi.base.UiEvent;
import com.briretia.commonbiz.mvi.base.ViewState;

/**
 * Hilt base class of {@link CameraStyleOneFragment}.
 */
public abstract class CameraStyleOneFragmentBase<VB extends ViewDataBinding, STATE extends ViewState, ACTION extends UiAction, EVENT extends UiEvent, VM extends AbstractMviViewModel> extends AbstractMviFragment<VB, STATE, ACTION, EVENT, VM> implements c_2 {

    private volatile Za.f_2 componentManagerField;

    private final Object lock = new Object();

    private ContextWrapper contextWrapper;
    /**
     * Computed once from the host Context by a_2.a; it decides whether getContext still returns
     * the wrapper after the fragment has no host.
     */
    private boolean useContextFallback;
    private boolean injected = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ensureContextWrapper();
        inject();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ContextWrapper contextWrapperContext = contextWrapper;
        // The condition given to d_2.c holds on first attach, when no wrapper exists yet, or when
        // Za.f_2.d of the existing wrapper is this same activity; reattaching to a different
        // activity makes it false.
        d_2.c(
                contextWrapperContext == null || Za.f_2.d(contextWrapperContext) == activity,
                "onAttach called multiple times with different Context! Hilt Fragments"
                        + " should not be retained.");
        ensureContextWrapper();
        inject();
    }

    private void ensureContextWrapper() {
        if (contextWrapper == null) {
            // Uses super.getContext() because the overridden getContext calls back into this
            // method, which would recurse while the wrapper is still null.
            contextWrapper = Za.f_2.b(super.getContext(), this);
            useContextFallback = a_2.a(super.getContext());
        }
    }

    /**
     * Component Management.
     */
    public final Za.f_2 componentManager() {
        if (componentManagerField == null) {
            synchronized (lock) {
                if (componentManagerField == null) {
                    componentManagerField = createComponentManager();
                }
            }
        }
        return componentManagerField;
    }

    /**
     * Creates the component manager.
     */
    protected Za.f_2 createComponentManager() {
        return new Za.f_2(this);
    }

    /**
     * Injects this fragment's members once.
     */
    protected void inject() {
        if (!injected) {
            injected = true;
            ((CameraStyleOneFragmentComponent) generatedComponent())
                    .inject((CameraStyleOneFragment) e_2.a(this));
        }
    }

    @Override
    public final Object generatedComponent() {
        return componentManager().generatedComponent();
    }

    @Override
    public Context getContext() {
        // Example: before the first attach the flag is still false and super.getContext() is null,
        // so null comes back; once the flag is true, the wrapper is returned even without a host.
        if (super.getContext() == null && !useContextFallback) {
            return null;
        }
        ensureContextWrapper();
        return contextWrapper;
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return Ya.a_2.b(this, super.getDefaultViewModelProviderFactory());
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);
        return inflater.cloneInContext(Za.f_2.c(inflater, this));
    }
}
