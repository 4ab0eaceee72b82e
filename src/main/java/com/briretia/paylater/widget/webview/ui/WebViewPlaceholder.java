/*
 * Declares an abstract type with no members, so it cannot be instantiated directly.
 */
package com.briretia.paylater.widget.webview.ui;

public abstract class WebViewPlaceholder {

}
