/*
 * Declares the single method that injects members into a WebViewActivity.
 */
package com.briretia.paylater.widget.webview.ui;

public interface WebViewActivityComponent {
    void inject(WebViewActivity activity);
}
