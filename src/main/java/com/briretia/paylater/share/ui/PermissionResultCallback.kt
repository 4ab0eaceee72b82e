/*
 * Resumes a suspended permission request once its matching result arrives. Results whose reference
 * id differs from the stored one are ignored, as are results that arrive after the continuation
 * has finished. Otherwise, whether the result's permission is authorized decides between GRANTED
 * and DENIED.
 */
package com.briretia.paylater.share.ui

import android.content.Context
import com.briretia.commonbiz.permission.Result
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class PermissionResultCallback(
    private val reference: AtomicReference<String>,
    private val continuation: CancellableContinuation<ShareImageGallerySaver.PermissionResult>,
    private val context: Context,
) : (Result) -> Unit {
    override fun invoke(result: Result) {
        if (result.referenceId != reference.get() || !continuation.isActive) {
            return
        }
        val permissionResult = if (result.perm.isAuthorized(context)) {
            ShareImageGallerySaver.PermissionResult.GRANTED
        } else {
            ShareImageGallerySaver.PermissionResult.DENIED
        }
        continuation.resume(permissionResult)
    }
}
