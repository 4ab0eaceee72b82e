/*
 * Wires dependency injection into an MVI activity through three pieces: a component manager built
 * lazily under a lock, a one-time member injection fired from the context-available listener the
 * constructor registers, and a lifecycle helper obtained in onCreate and released in onDestroy.
 * inject() casts the generated component to OcrModuleComponent and hands it the object e_2.a
 * returns for this, which must be an OcrModuleActivity or the cast fails. The helper is set up
 * only when the Application implements b_2, and the view-model factory is routed through Ya.a_2.a
 * with this activity.
 */
package com.briretia.paylater.moudle.kyc.newocr;

import Za.g_2;

import android.content.Context;
import android.os.Bundle;

import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.lifecycle.ViewModelProvider;

import bb.b_2;
import bb.c_2;
import bb.e_2;

import com.briretia.commonbiz.mvi.base.AbstractMviActivity;

/**
 * Hilt base class of {@link OcrModuleActivity}: holds its component manager and injects it.
 */
public abstract class OcrModuleActivityBase extends AbstractMviActivity implements c_2 {
    /**
     * Volatile, so a thread that reads a non-null value outside the lock also sees the fully built
     * manager.
     */
    private volatile Za.a_2 componentManagerField;
    private g_2 lifecycleHelper;

    private final Object lock = new Object();

    private boolean injected = false;

    /**
     * Runs {@link #inject()} as soon as a context is available.
     */
    OcrModuleActivityBase() {
        super();
        addContextListener();
    }

    private void addContextListener() {
        addOnContextAvailableListener(new OnContextAvailableListener() {
            @Override
            public void onContextAvailable(Context context) {
                inject();
            }
        });
    }

    private void initLifecycleHelper() {
        // The helper stays null when the Application is not a b_2, which is why onDestroy checks
        // it before releasing.
        if (getApplication() instanceof b_2) {
            lifecycleHelper = componentManager().b();
            if (lifecycleHelper.b()) {
                lifecycleHelper.c(getDefaultViewModelCreationExtras());
            }
        }
    }

    /**
     * Component Management.
     */
    public final Za.a_2 componentManager() {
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
    protected Za.a_2 createComponentManager() {
        return new Za.a_2(this);
    }

    @Override
    public final Object generatedComponent() {
        return componentManager().generatedComponent();
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return Ya.a_2.a(this, super.getDefaultViewModelProviderFactory());
    }

    /**
     * Injects this activity's members once.
     */
    protected void inject() {
        if (!injected) {
            // The flag is set before injecting, so any further call, from the listener or
            // elsewhere, returns without injecting again.
            injected = true;
            ((OcrModuleComponent) generatedComponent())
                    .inject((OcrModuleActivity) e_2.a(this));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLifecycleHelper();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (lifecycleHelper != null) {
            lifecycleHelper.a();
        }
    }
}
