/*
 * Static setter that stores the given view model in OfflineDebugActivity's offlineDebugViewModel
 * field, with no checks.
 */
package com.briretia.paylater.moudle.debug.offline;

import com.briretia.paylater.weboffline.OfflineDebugViewModel;

public abstract class OfflineDebugActivityMembersInjector implements Ra.a_2 {
  public static void injectViewModel(OfflineDebugActivity instance,
      OfflineDebugViewModel viewModel) {
    instance.offlineDebugViewModel = viewModel;
  }
}
