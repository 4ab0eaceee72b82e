/*
 * Injects NotificationPermissionDialog's dependencies the first time it attaches, by casting the
 * application to ComponentOwner and its component to the injector interface below. The same
 * component backs the view-model factory, which wraps the fragment's default factory. The cast of
 * this to NotificationPermissionDialog requires every subclass to be that dialog.
 */
package com.briretia.commonbiz.widget

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import com.briretia.commonbiz.mvvm.base.BaseBottomSheetDialogFragment
import componentsupport.ComponentOwner
import viewmodelsupport.ViewModelFactories

/**
 * What Hilt generates for [NotificationPermissionDialog]: the application's component injects it
 * when it is attached (any screen may show it) and builds its view model.
 */
abstract class Hilt_NotificationPermissionDialog : BaseBottomSheetDialogFragment() {
    private var injected = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // onAttach can run again when the fragment is re-attached; the flag limits injection to
        // the first call and is set before injecting.
        if (injected) return
        injected = true
        ((requireActivity().application as ComponentOwner).generatedComponent() as NotificationPermissionDialog_GeneratedInjector)
            .injectNotificationPermissionDialog(this as NotificationPermissionDialog)
    }

    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = ViewModelFactories.getComponentFactory(
            (requireActivity().application as ComponentOwner).generatedComponent(), super.defaultViewModelProviderFactory
        )
}

interface NotificationPermissionDialog_GeneratedInjector {
    fun injectNotificationPermissionDialog(notificationPermissionDialog: NotificationPermissionDialog)
}
