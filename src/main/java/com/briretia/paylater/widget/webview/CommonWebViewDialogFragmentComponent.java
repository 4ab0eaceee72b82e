/*
 * Declares the single method through which a CommonWebViewDialogFragment receives its injected
 * members.
 */
package com.briretia.paylater.widget.webview;

public interface CommonWebViewDialogFragmentComponent {
    void inject(CommonWebViewDialogFragment fragment);
}
