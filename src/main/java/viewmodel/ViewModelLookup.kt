/*
 * Looks a view model up in an activity's store, made the first time by the component that
 * injects the activity, or the application's when the activity is not injected (as the tab host
 * is not); a view model no component knows comes from the activity's own factory.
 */
package viewmodel

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import componentsupport.ComponentOwner
import viewmodelsupport.ViewModelFactories

fun <T : ViewModel> FragmentActivity.getViewModel(type: Class<T>): T {
    val component = ((this as? ComponentOwner) ?: (application as? ComponentOwner))?.generatedComponent()
    val factory = component?.let { ViewModelFactories.getComponentFactory(it, defaultViewModelProviderFactory) }
        ?: defaultViewModelProviderFactory
    return ViewModelProvider(this, factory)[type]
}
