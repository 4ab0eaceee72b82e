/*
 * Bridges a WebView file chooser request to FileChooserFragment on whichever activity is on top
 * when the handler is built. launchChooser() shows the fragment with resultCallback. That callback
 * forwards the chosen Uri array to filePathCallback and then removes the fragment from the same
 * activity.
 */
package com.briretia.paylater.widget.webview.ui;

import android.app.Activity;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.fragment.app.FragmentActivity;

public final class FileChooserHandler {
    private final WebChromeClient.FileChooserParams fileChooserParams;
    private final ValueCallback filePathCallback;
    private final ValueCallback resultCallback;
    private final FragmentActivity hostActivity;

    public FileChooserHandler(ValueCallback filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        this.filePathCallback = filePathCallback;
        this.fileChooserParams = fileChooserParams;
        Activity act = com.blankj.utilcode.util.ActivityUtils.getTopActivity();
        // If the top activity is missing or not a FragmentActivity, hostActivity stays null and
        // launchChooser() returns false without showing anything.
        this.hostActivity = act instanceof FragmentActivity ? (FragmentActivity) act : null;
        this.resultCallback = (ValueCallback<Uri[]>) it -> {
            ValueCallback callback = filePathCallback;
            if (callback != null) {
                callback.onReceiveValue(it);
            }
            // Removal runs even when no filePathCallback was given.
            FileChooserFragment.Companion.remove(this.hostActivity);
        };

    }

    /**
     * 启动 webview 选择文件
     *
     * @return true 成功 false 失败
     */
    public final boolean launchChooser() {
        if (hostActivity != null) {
            FileChooserFragment.Companion.show(hostActivity, this.resultCallback, this.fileChooserParams);
            return true;
        } else {
            return false;
        }
    }

}
