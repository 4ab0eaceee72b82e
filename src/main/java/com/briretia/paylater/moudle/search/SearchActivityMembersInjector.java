/*
 * Static setters that write SearchActivity's deepLinkHandler and methodCallHandler fields
 * directly. Each call replaces whatever the field held, and both fields must be visible from this
 * package.
 */
package com.briretia.paylater.moudle.search;

import com.briretia.commonbiz.flutter.AtomeMethodCallHandler;
import com.briretia.paylater.deeplink.DeepLinkHandler;

import dagger.MembersInjector;

/** Sets the injected members of {@link SearchActivity}. */
public abstract class SearchActivityMembersInjector implements MembersInjector {

    public static void injectDeepLinkHandler(SearchActivity instance, DeepLinkHandler deepLinkHandler) {
        instance.deepLinkHandler = deepLinkHandler;
    }

    public static void injectMethodCallHandler(SearchActivity instance, AtomeMethodCallHandler methodCallHandler) {
        instance.methodCallHandler = methodCallHandler;
    }
}
