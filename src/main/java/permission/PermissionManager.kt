package permission

import android.Manifest
import com.blankj.utilcode.util.PermissionUtils

/**
 * Permission checks for the OCR camera pages, which cannot leave their NoPermission state until the
 * camera may be used.
 */
object PermissionManager {

    /** Whether the app currently holds the camera permission. */
    fun hasPermission(): Boolean = PermissionUtils.isGranted(Manifest.permission.CAMERA)
}
