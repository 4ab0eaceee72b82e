/*
 * Registers a context-available listener for KYCOfflineWebViewActivity. Its inject() override
 * takes the component from bb.e_2.a(this) as a bb.c_2 instead of owning a manager, then passes the
 * activity to it.
 */
package com.briretia.paylater.widget.webview.ui;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

public abstract class KYCOfflineWebViewActivity_Base extends WebViewActivity {

  private boolean injected = false;

  KYCOfflineWebViewActivity_Base() {
    registerInjectListener();
  }

  private void registerInjectListener() {
    addOnContextAvailableListener(
        new OnContextAvailableListener() {
          @Override
          public void onContextAvailable(Context context) {
            inject();
          }
        });
  }

  @Override
  protected void inject() {
    // The flag keeps repeated calls from injecting twice.
    if (!injected) {
      injected = true;
      ((KYCOfflineWebViewActivityComponent) ((bb.c_2) bb.e_2.a(this)).generatedComponent())
          .inject((KYCOfflineWebViewActivity) bb.e_2.a(this));
    }
  }
}
