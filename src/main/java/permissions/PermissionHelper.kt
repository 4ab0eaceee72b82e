package permissions

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import com.briretia.commonbiz.permission.BasePermission
import com.briretia.commonbiz.permission.Option

/**
 * Asks for the permission an [Option] names and answers [callback] with it once the user has
 * answered (at once when it is already granted); the caller reads the outcome with
 * `isAuthorized`.
 */
object PermissionHelper {
    fun request(activity: ComponentActivity, option: Option, callback: (BasePermission) -> Unit) {
        val permission = option.permission
        if (permission.isAuthorized(activity)) {
            callback(permission)
            return
        }
        var launcher: androidx.activity.result.ActivityResultLauncher<Array<String>>? = null
        launcher = activity.activityResultRegistry.register(
            "permission_" + permission.permission.joinToString(),
            ActivityResultContracts.RequestMultiplePermissions(),
        ) {
            launcher?.unregister()
            callback(permission)
        }
        launcher.launch(permission.permission)
    }
}
