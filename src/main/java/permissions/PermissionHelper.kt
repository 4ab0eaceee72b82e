package permissions

import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import com.briretia.commonbiz.permission.BasePermission
import com.briretia.commonbiz.permission.Option
import com.briretia.commonbiz.widget.DisplayStyle
import com.briretia.commonbiz.widget.UIConfig
import com.briretia.commonbiz.widget.requestWithSettingsFallback

/**
 * Asks for the permission an [Option] names and answers [callback] with it once the user has
 * answered (at once when it is already granted); the caller reads the outcome with
 * `isAuthorized`. When the user turned it down for good (no rationale left to show) and the option
 * asks for guidance, the permission's settings prompt offers the app's settings page.
 */
object PermissionHelper {
    fun request(activity: FragmentActivity, option: Option, callback: (BasePermission) -> Unit) {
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
            val setting = permission.setting
            val deniedForGood = !permission.isAuthorized(activity) &&
                permission.permission.none { activity.shouldShowRequestPermissionRationale(it) }
            if (deniedForGood && option.needGuild && setting != null) {
                val config = UIConfig(
                    DisplayStyle.DIALOG,
                    setting.title,
                    setting.contents.joinToString("\n"),
                    setting.positiveText,
                    setting.negativeText,
                )
                requestWithSettingsFallback(activity, permission.permission, config, null) {}
            }
            callback(permission)
        }
        launcher.launch(permission.permission)
    }
}
