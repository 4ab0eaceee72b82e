/*
 * Static setters that each store one dependency on a matching DebugActivity field, so an injection
 * routine can fill the activity after construction. The methods keep no state and check nothing: a
 * null argument leaves the field null, and a repeated call replaces the earlier value.
 */
package com.briretia.paylater.moudle.debug;

import com.briretia.commonbiz.user.UserRepo;
import com.briretia.commonbiz.utils.data_collect.DeviceInfoService;
import com.briretia.paylater.EnumTypesHelper;
import com.briretia.paylater.deeplink.DeepLinkHandler;
import com.briretia.paylater.weboffline.WebOfflineViewModel;

import callback.CallbackHandle;

import app.card.data.TrackerService;

/**
 * The class holds only static methods and is abstract, so callers use the methods directly and
 * never create an instance.
 */
public abstract class DebugActivityMembersInjector implements Ra.a_2 {
  public static void injectDeepLinkHandler(DebugActivity instance, DeepLinkHandler deepLinkHandler) {
    instance.deepLinkHandler = deepLinkHandler;
  }

  public static void injectDeviceInfoService(DebugActivity instance,
      DeviceInfoService deviceInfoService) {
    instance.deviceInfoService = deviceInfoService;
  }

  public static void injectEnumTypesHelper(DebugActivity instance,
      EnumTypesHelper enumTypesHelper) {
    instance.enumTypesHelper = enumTypesHelper;
  }

  public static void injectTrackerService(DebugActivity instance, TrackerService trackerService) {
    instance.trackerService = trackerService;
  }

  /**
   * The parameter is named sessionService but has the type CallbackHandle, and it is stored in the
   * activity's sessionService field.
   */
  public static void injectSessionService(DebugActivity instance, CallbackHandle sessionService) {
    instance.sessionService = sessionService;
  }

  public static void injectUserRepo(DebugActivity instance, UserRepo userRepo) {
    instance.userRepo = userRepo;
  }

  public static void injectWebOfflineViewModel(DebugActivity instance,
      WebOfflineViewModel webOfflineViewModel) {
    instance.webOfflineViewModel = webOfflineViewModel;
  }
}
