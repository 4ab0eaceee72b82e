/*
 * Declares the single method that injects members into a KYCOfflineWebViewActivity.
 */
package com.briretia.paylater.widget.webview.ui;

public interface KYCOfflineWebViewActivityComponent {
    void inject(KYCOfflineWebViewActivity activity);
}
