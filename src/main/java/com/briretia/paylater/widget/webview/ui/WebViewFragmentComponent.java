/*
 * Declares the single method that injects members into a WebViewFragment.
 */
package com.briretia.paylater.widget.webview.ui;

public interface WebViewFragmentComponent {
    void inject(WebViewFragment fragment);
}
