/*
 * Declares the single method through which a CommonWebViewDialogActivity receives its injected
 * members.
 */
package com.briretia.paylater.widget.webview;

public interface CommonWebViewDialogActivityComponent {
    void inject(CommonWebViewDialogActivity activity);
}
