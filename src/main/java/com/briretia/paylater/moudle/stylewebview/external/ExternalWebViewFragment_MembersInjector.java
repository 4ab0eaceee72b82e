/*
 * Assigns ExternalWebViewFragment's deepLinkHandler field directly. The field must be reachable
 * from this package, and the value is stored without checks.
 */
package com.briretia.paylater.moudle.stylewebview.external;

import Ra.a_2;

import com.briretia.paylater.deeplink.DeepLinkHandler;

/** Sets the injected members of {@link ExternalWebViewFragment}. */
public abstract class ExternalWebViewFragment_MembersInjector implements a_2 {

  public static void injectDeepLinkHandler(
      ExternalWebViewFragment instance, DeepLinkHandler deepLinkHandler) {
    instance.deepLinkHandler = deepLinkHandler;
  }
}
