/*
 * Looks a view model up in an activity's store, made by the activity's factory (the app
 * component's view models for the app's screens) the first time.
 */
package viewmodel

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

fun <T : ViewModel> FragmentActivity.getViewModel(type: Class<T>): T = ViewModelProvider(this)[type]
