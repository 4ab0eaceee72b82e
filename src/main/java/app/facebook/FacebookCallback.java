/*
 * Three-way outcome contract: a result object, a cancellation, or an SDK error.
 */
package app.facebook;

import com.facebook.FacebookException;

public interface FacebookCallback {
    void onSuccess(Object result);

    void onCancel();

    void onError(FacebookException error);
}
