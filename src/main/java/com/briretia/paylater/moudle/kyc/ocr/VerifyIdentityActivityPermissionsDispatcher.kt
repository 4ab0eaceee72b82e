/*
 * Routes VerifyIdentityActivity's camera actions through the CAMERA permission. Each
 * WithPermissionCheck call runs its action at once when the permission is held. Otherwise it asks
 * the system, first through the activity's rationale when the system wants one shown.
 * onRequestPermissionsResult then matches the answer by request code, either running the action or
 * reporting denial. A capture's side waits in one file-level request, shared by every instance of
 * the activity, until the answer arrives.
 */
package com.briretia.paylater.moudle.kyc.ocr

import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.PermissionUtils
import java.lang.ref.WeakReference

/*
 * What PermissionsDispatcher's processor generates for [VerifyIdentityActivity] (its camera
 * methods startCamera and capturePhoto need CAMERA; showRationaleForCamera, onCameraDenied and
 * onCameraNeverAskAgain answer the request). No annotation processor runs here, so it is written
 * by hand in the generated form.
 */

private const val REQUEST_STARTCAMERA = 0
/**
 * A separate code for captures lets the answer reach the branch that knows which side to shoot.
 */
private const val REQUEST_CAPTUREPHOTO = 1
private val PERMISSION_CAMERA = arrayOf("android.permission.CAMERA")

/** The capture waiting for the permission answer (the side it was for). */
private var pendingCapturePhoto: CapturePhotoPermissionRequest? = null

fun VerifyIdentityActivity.startCameraWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_CAMERA)) {
        startCamera()
    } else if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_CAMERA)) {
        showRationaleForCamera(CameraPermissionRequest(this, REQUEST_STARTCAMERA))
    } else {
        ActivityCompat.requestPermissions(this, PERMISSION_CAMERA, REQUEST_STARTCAMERA)
    }
}

fun VerifyIdentityActivity.capturePhotoWithPermissionCheck(isFront: Boolean) {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_CAMERA)) {
        capturePhoto(isFront)
    } else {
        // Stored before asking because the result carries only the request code and not the side.
        // A later call replaces any capture still waiting.
        pendingCapturePhoto = CapturePhotoPermissionRequest(this, isFront)
        if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_CAMERA)) {
            showRationaleForCamera(pendingCapturePhoto!!)
        } else {
            ActivityCompat.requestPermissions(this, PERMISSION_CAMERA, REQUEST_CAPTUREPHOTO)
        }
    }
}

/**
 * Request codes other than these two are ignored. A denial where the system no longer wants a
 * rationale is taken as never ask again.
 */
fun VerifyIdentityActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_STARTCAMERA -> when {
            PermissionUtils.verifyPermissions(*grantResults) -> startCamera()
            !PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_CAMERA) -> onCameraNeverAskAgain()
            else -> onCameraDenied()
        }
        REQUEST_CAPTUREPHOTO -> {
            when {
                PermissionUtils.verifyPermissions(*grantResults) -> pendingCapturePhoto?.grant()
                !PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_CAMERA) -> onCameraNeverAskAgain()
                else -> onCameraDenied()
            }
            // Cleared after any answer to the capture request, granted or not, so a later grant
            // cannot shoot a stale side.
            pendingCapturePhoto = null
        }
    }
}

/**
 * Holds the activity weakly, so a rationale that outlives the screen neither keeps it alive nor
 * acts on it. proceed and cancel then do nothing.
 */
private open class CameraPermissionRequest(target: VerifyIdentityActivity, private val requestCode: Int) : PermissionRequest {
    protected val weakTarget = WeakReference(target)

    override fun proceed() {
        // The request is made again with the stored code, so the answer reaches the matching
        // branch of onRequestPermissionsResult.
        val target = weakTarget.get() ?: return
        ActivityCompat.requestPermissions(target, PERMISSION_CAMERA, requestCode)
    }

    override fun cancel() {
        weakTarget.get()?.onCameraDenied()
    }
}

private class CapturePhotoPermissionRequest(target: VerifyIdentityActivity, private val isFront: Boolean) :
    CameraPermissionRequest(target, REQUEST_CAPTUREPHOTO) {
    /**
     * Called only when the permission is granted; the denial paths go to onCameraDenied or
     * onCameraNeverAskAgain instead.
     */
    fun grant() {
        weakTarget.get()?.capturePhoto(isFront)
    }
}
