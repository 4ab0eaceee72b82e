/*
 * Adds dependency-injection plumbing to a WebViewFragment. Both onAttach overloads build a wrapped
 * Context once and then run inject(), whose flag lets only the first call inject. Unlike the
 * camera fragments it keeps no component manager: it takes the component from e_2.a(this) cast to
 * c_2 and passes it the fragment cast to OcrReviewOfflineFragment. getContext and the layout
 * inflater are served through the wrapper.
 */
package com.briretia.paylater.moudle.kyc.ocr.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import bb.c_2;
import bb.d_2;
import bb.e_2;

import com.briretia.paylater.widget.webview.ui.WebViewFragment;

import Va.a_2;

/**
 * Hilt base class of {@link OcrReviewOfflineFragment}.
 */
public abstract class OcrReviewOfflineFragmentBase extends WebViewFragment {
    private ContextWrapper contextWrapper;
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
        d_2.c(
                contextWrapperContext == null
                        || Za.f_2.d(contextWrapperContext) == activity,
                "onAttach called multiple times with different Context! Hilt Fragments"
                        + " should not be retained.");
        ensureContextWrapper();
        inject();
    }

    private void ensureContextWrapper() {
        if (contextWrapper == null) {
            contextWrapper = Za.f_2.b(super.getContext(), this);
            useContextFallback = a_2.a(super.getContext());
        }
    }

    /**
     * Injects this fragment's members once.
     */
    @Override
    protected void inject() {
        // This overrides the parent's inject(), and the flag turns every call after the first into
        // a no-op, whoever makes it.
        if (!injected) {
            injected = true;
            ((OcrReviewOfflineFragmentComponent) ((c_2) e_2.a(this)).generatedComponent())
                    .inject((OcrReviewOfflineFragment) e_2.a(this));
        }
    }

    @Override
    public Context getContext() {
        // With no host and the fallback flag false, which it is until the first attach, this
        // returns null instead of building a wrapper.
        if (super.getContext() == null && !useContextFallback) {
            return null;
        }
        ensureContextWrapper();
        return contextWrapper;
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);
        return inflater.cloneInContext(Za.f_2.c(inflater, this));
    }
}
