/*
 * Runs runtime permission requests through a headless fragment that is added to a FragmentManager
 * for each request. requestPermissions maps a permission name to system permissions, reports
 * NotSupported when the name maps to nothing or fails the isPermissionDeclared check, and tailors
 * the choice-dialog config for some names. requestPermission then replaces any earlier instance by
 * tag, adds the new one synchronously, sets its callbacks and calls checkPermissionOrRequest.
 * handlePermissionRequest either reports Authorized, falls back to settings after a "don't ask
 * again" denial, shows a choice dialog or launches the system request. Results from the launcher
 * registered in onAttach reach the caller through permissionStatusCallback.
 */
package com.briretia.commonbiz.widget

import com.briretia.commonbiz.permission.PermissionStatus
import android.content.Context
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.briretia.commonbiz.R
import com.briretia.commonbiz.cache.PermissionCache
import com.blankj.utilcode.util.PermissionUtils
import com.briretia.core.utils.ResourceUtils
import com.briretia.core.view.CommonPopup
import drawable.DrawableUtils
import timber.log.Timber

class RequestPermissionsFragment : Fragment() {
    /**
     * Set by requestPermission after the fragment is added, and cleared in onDestroy so that
     * results arriving after destruction are dropped.
     */
    private var permissionStatusCallback: ((PermissionStatus) -> Unit)? = null
    private var permissionLauncher: ActivityResultLauncher<Array<String>>? = null
    private var goSettingsAction: (() -> Unit)? = null
    private var settingsDialogAction: (() -> Unit)? = null
    /**
     * Handles the bottom sheet's result. A true "isAllowRequestLocationPermission" runs
     * goSettingsAction and then the system request. A false or missing value, since getBoolean
     * defaults to false, reports NotDetermined. The listener is cleared first so the same key is
     * handled only once.
     */
    private fun handleSettingsResult(permissions: Array<String>, permissionStatusAction: (PermissionStatus) -> Unit, requestKey: String, bundle: Bundle) {
        val isAllowRequestLocationPermission = bundle.getBoolean("isAllowRequestLocationPermission")
        childFragmentManager.clearFragmentResultListener(requestKey)
        if (isAllowRequestLocationPermission) {
            goSettingsAction?.invoke()
            launchSystemRequest(permissions)
        } else {
            permissionStatusAction(PermissionStatus.NotDetermined)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registration has to happen before the fragment is started. Doing it in onAttach, which
        // commitNow runs before checkPermissionOrRequest, means launchSystemRequest finds a
        // non-null launcher.
        permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            handlePermissionResults(result)
        }
    }

    override fun onDestroy() {
        permissionStatusCallback = null
        super.onDestroy()
    }

    fun checkPermissionOrRequest(
        permissions: Array<String>,
        withChoiceDialog: Boolean,
        choiceDialogUIConfig: UIConfig?,
        goSettingUIConfig: UIConfig,
        checkExtraEnable: (() -> Boolean)?
    ) {
        // If the fragment is not attached, nothing is reported, and the caller's callback never
        // fires.
        if (!isAdded) return
        handlePermissionRequest(permissions, withChoiceDialog, choiceDialogUIConfig, goSettingUIConfig, checkExtraEnable) { status ->
            notifyPermissionStatus(status)
        }
    }

    /**
     * Uses a non-cancelable popup. Confirming launches the system request, whose outcome arrives
     * through handlePermissionResults rather than through permissionStatusAction. Cancelling
     * reports NotDetermined.
     */
    private fun showAllowRequestPermissionDialog(
        permissions: Array<String>,
        config: UIConfig,
        permissionStatusAction: (PermissionStatus) -> Unit,
    ) {
        CommonPopup.Builder(requireContext())
            .setTitle(config.title)
            .setContent(config.desc)
            .setConfirmText(config.positiveButton)
            .setCancelable(false)
            .setCancelText(config.negativeButton)
            .setOnConfirmListener {
                launchSystemRequest(permissions)
            }.setOnCancelListener {
                permissionStatusAction(PermissionStatus.NotDetermined)
            }
            .show(requireContext())
    }
    private fun showAllowRequestPermissionSpecialPopup(
        permissions: Array<String>,
        config: UIConfig,
        permissionStatusAction: (PermissionStatus) -> Unit,
    ) {
        // The first lambda launches the system request and the second reports NotDetermined.
        PermissionDisclosureDialog.newInstance(requireActivity()).show(
            { launchSystemRequest(permissions) },
            { permissionStatusAction(PermissionStatus.NotDetermined) }
        )
    }

    private fun showPermissionDialog(
        permissions: Array<String>,
        config: UIConfig,
        permissionStatusAction: (PermissionStatus) -> Unit,
    ) {
        // BOTTOM_SHEET goes through the fragment-result flow, SPECIAL_PUP_UP through the
        // disclosure dialog, and any other type through CommonPopup.
        when (config.type) {
            DisplayStyle.BOTTOM_SHEET -> showPermissionFragment(permissions, config, permissionStatusAction)
            DisplayStyle.SPECIAL_PUP_UP -> showAllowRequestPermissionSpecialPopup(permissions, config, permissionStatusAction)
            else -> showAllowRequestPermissionDialog(permissions, config, permissionStatusAction)
        }
    }

    private fun notifyPermissionStatus(status: PermissionStatus) {
        permissionStatusCallback?.invoke(status)
    }

    /**
     * One previously requested permission is enough to return true.
     */
    private fun hasRequestedPermission(vararg permissions: String): Boolean {
        return permissions.any {
            PermissionCache.isRequested(it)
        }
    }

    /**
     * Every returned key is marked as requested so that later calls can tell a first request from
     * a "don't ask again" denial. For example, {CAMERA=true, RECORD_AUDIO=false} gives
     * NotAuthorized, and an empty map, as when the request is cancelled, also gives NotAuthorized.
     */
    private fun handlePermissionResults(result: Map<String, Boolean>) {
        result.keys.forEach {
            PermissionCache.markRequested(it)
        }
        val deniedPermissions = result.filterNot { it.value }
        // Authorized only when something was returned and nothing was denied.
        if (result.isNotEmpty() && deniedPermissions.keys.isEmpty()) {
            notifyPermissionStatus(PermissionStatus.Authorized)
        } else {
            notifyPermissionStatus(PermissionStatus.NotAuthorized)
        }
    }

    /**
     * The grant state is read before the extra check. When checkExtraEnable returns false,
     * checkPermissionExtras has already reported a status, so this method adds nothing. True lets
     * the normal flow continue.
     */
    private fun handlePermissionRequest(
        permissions: Array<String>,
        withChoiceDialog: Boolean,
        choiceDialogUIConfig: UIConfig?,
        goSettingUIConfig: UIConfig,
        checkExtraEnable: (() -> Boolean)?,
        permissionStatusAction: (PermissionStatus) -> Unit,
    ) {
        try {
            val granted = PermissionUtils.isGranted(*permissions)
            if (checkExtraEnable != null && !checkExtraEnable()) {
                return
            }
            if (granted) {
                permissionStatusAction(PermissionStatus.Authorized)
                return
            }
            // The rationale check is limited to permissions asked before, because
            // shouldShowRequestPermissionRationale is also false before the first request. Without
            // the cache check, a first-time request would go straight to the settings fallback.
            if (hasRequestedPermission(*permissions)) {
                val shouldShowRequestPermission = permissions.any {
                    requireActivity().shouldShowRequestPermissionRationale(it)
                }

                // Already asked and no rationale is shown: the user chose "don't ask again"
                if (shouldShowRequestPermission.not()) {
                    requestWithSettingsFallback(requireActivity(), permissions, goSettingUIConfig, settingsDialogAction, permissionStatusAction)
                    return
                }
            }

            // A choice dialog appears only when the flag is set and a config exists; otherwise the
            // system request is launched directly.
            if (withChoiceDialog && choiceDialogUIConfig != null) {
                showPermissionDialog(permissions, choiceDialogUIConfig, permissionStatusAction)
            } else {
                launchSystemRequest(permissions)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            permissionStatusAction(PermissionStatus.NotSupported)
        }
    }

    private fun launchSystemRequest(permissions: Array<String>) {
        // If registration has not happened, the launcher is null and nothing is launched or
        // reported.
        permissionLauncher?.launch(permissions)
    }

    private fun showPermissionFragment(
        permissions: Array<String>,
        config: UIConfig,
        permissionStatusAction: (PermissionStatus) -> Unit,
    ) {
        RequestPermissionBottomSheet.show(childFragmentManager, config)
        // The listener is tied to this fragment's lifecycle, and only results posted to the child
        // manager under this key reach handleSettingsResult.
        childFragmentManager.setFragmentResultListener("KEY_REQUIRE_RESULT", this) { requestKey, bundle ->
            handleSettingsResult(permissions, permissionStatusAction, requestKey, bundle)
        }
    }

    companion object {
        private fun getOrDefaultConfig(config: UIConfig?): UIConfig = config ?: UIConfig.defaultConfig()

        /**
         * Returns true to let handlePermissionRequest continue, and false once it has reported a
         * status itself. With the location service check on, it reports Authorized when all
         * permissions are granted and the service is on. It takes the settings fallback when the
         * service is off. When the service is on but permissions are missing, it returns true.
         * Storage with the gallery plugin flag on API 29 (Q) or higher reports Authorized without
         * asking. Any Throwable ends as NotSupported.
         */
        private fun checkPermissionExtras(
            activity: FragmentActivity,
            systemPermission: Array<String>,
            extra: PermissionExtra?,
            goSettingConfig: UIConfig?,
            settingsDialogOnClick: (() -> Unit)?,
            permissionStatus: (PermissionStatus) -> Unit,
        ): Boolean {
            try {
                if (extra is LocationPermissionExtra) {
                    val isAllPermissionEnable = PermissionUtils.isGranted(*systemPermission)
                    if (extra.checkLocationServiceEnable) {
                        // A missing LocationManager cannot be checked, so it is reported as
                        // NotSupported.
                        val locationManager = ContextCompat.getSystemService(activity, LocationManager::class.java)
                            ?: run {
                                permissionStatus(PermissionStatus.NotSupported)
                                return false
                            }
                        val isLocationServiceEnabled = LocationManagerCompat.isLocationEnabled(locationManager)
                        if (isAllPermissionEnable && isLocationServiceEnabled) {
                            permissionStatus(PermissionStatus.Authorized)
                            return false
                        } else if (!isLocationServiceEnabled) {
                            // The caller's settings config is redirected to the location source
                            // screen; without a config, the default one is used unchanged.
                            requestWithSettingsFallback(
                                activity, systemPermission, goSettingConfig?.copy(settingsAction = Settings.ACTION_LOCATION_SOURCE_SETTINGS) ?: UIConfig.defaultConfig(), settingsDialogOnClick, permissionStatus
                            )
                            return false
                        }
                    }
                }
                if (extra is StoragePermissionExtra) {
                    if (extra.supportFlutterGalleryPlugin && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        permissionStatus(PermissionStatus.Authorized)
                        return false
                    }
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                permissionStatus(PermissionStatus.NotSupported)
                return false
            }
            return true
        }

        /**
         * The old instance's removal uses commit and is queued, while the add uses commitNow so
         * onAttach has run before checkPermissionOrRequest. Without that, isAdded would be false
         * and the request would end silently.
         */
        private fun requestPermission(
            permissions: Array<String>,
            manager: FragmentManager,
            withChoiceDialog: Boolean,
            choiceDialogUIConfig: UIConfig?,
            goSettingConfig: UIConfig?,
            checkExtraEnable: () -> Boolean,
            goSettingsAction: (() -> Unit)?,
            settingsDialogOnClick: (() -> Unit)?,
            permissionStatus: (PermissionStatus) -> Unit,
        ) {
            val tag = "RequestPermissionsFragment"
            manager.findFragmentByTag(tag)?.let {
                manager.beginTransaction().remove(it).commit()
            }
            val fragment = RequestPermissionsFragment()
            manager.beginTransaction().apply {
                add(fragment, tag)
                commitNow()
            }
            // Callbacks are set after the add but before the request starts, so no result can
            // arrive before they exist.
            fragment.permissionStatusCallback = { status ->
                Timber.d("request permission status = $status")
                permissionStatus(status)
            }
            fragment.goSettingsAction = goSettingsAction
            fragment.settingsDialogAction = settingsDialogOnClick
            fragment.checkPermissionOrRequest(permissions, withChoiceDialog, choiceDialogUIConfig, getOrDefaultConfig(goSettingConfig), checkExtraEnable)
        }

        /**
         * Only "location", "readSms" and "photo" get adjusted configs; any other name uses the
         * caller's config with no extra check.
         */
        fun requestPermissions(
            context: FragmentActivity,
            fragmentManager: FragmentManager = context.supportFragmentManager,
            permissionName: String,
            withChoiceDialog: Boolean,
            choiceDialogUIConfig: UIConfig?,
            goSettingConfig: UIConfig?,
            payload: Any? = null,
            goSettingsAction: (() -> Unit)? = null,
            settingsDialogOnClick: (() -> Unit)? = null,
            permissionStatus: (PermissionStatus) -> Unit,
        ) {
            val trackedPermissionStatus: (PermissionStatus) -> Unit = { status ->
                permissionStatus(status)
            }
            val systemPermission = permissionsFor(permissionName)
            // Both checks report NotSupported before any fragment is created.
            if (systemPermission.isEmpty()) {
                trackedPermissionStatus(PermissionStatus.NotSupported)
                return
            }
            if (!isPermissionDeclared(context, systemPermission)) {
                trackedPermissionStatus(PermissionStatus.NotSupported)
                return
            }
            var extra: PermissionExtra? = null
            var choiceConfig: UIConfig? = choiceDialogUIConfig

            when (permissionName) {
                "location" -> {
                    // A logo is added only when a config exists without one. A null config stays
                    // null, because null?.copy yields null, so no choice dialog is shown for
                    // location.
                    choiceConfig = if (choiceDialogUIConfig?.logo.isNullOrEmpty()) {
                        choiceDialogUIConfig?.copy(logo = DrawableUtils.getDrawable(R.drawable.svg_location))
                    } else {
                        choiceDialogUIConfig
                    }
                    // Setting an extra makes checkPermissionExtras run its location branch.
                    extra = LocationPermissionExtra(LocationType.COARSE, true)
                }
                "readSms" -> {
                    // Unlike location and photo, a null config here becomes a bottom-sheet config,
                    // so a dialog can still appear when withChoiceDialog is true.
                    choiceConfig = if (choiceDialogUIConfig == null) {
                        UIConfig(
                            DisplayStyle.BOTTOM_SHEET,
                            ResourceUtils.getString(R.string.permission_share_your_sms_info),
                            ResourceUtils.getString(R.string.request_sms_permission_desc),
                            ResourceUtils.getString(R.string.allow),
                            ResourceUtils.getString(R.string.no_thanks),
                            logo = DrawableUtils.getDrawable(R.drawable.svg_permission_sms),
                        )
                    } else {
                        if (choiceDialogUIConfig.logo.isNullOrEmpty()) {
                            choiceDialogUIConfig.copy(logo = DrawableUtils.getDrawable(R.drawable.svg_permission_sms))
                        } else {
                            choiceDialogUIConfig
                        }
                    }
                }
                "photo" -> {
                    choiceConfig = if (choiceDialogUIConfig?.logo.isNullOrEmpty()) {
                        choiceDialogUIConfig?.copy(logo = DrawableUtils.getDrawable(R.drawable.svg_permission_photo))
                    } else {
                        choiceDialogUIConfig
                    }
                    // Setting an extra makes checkPermissionExtras run its storage branch.
                    extra = StoragePermissionExtra()
                }
            }
            requestPermission(
                systemPermission,
                fragmentManager,
                withChoiceDialog,
                choiceConfig,
                goSettingConfig,
                {
                    // Evaluated inside handlePermissionRequest after the grant check, each time
                    // that method runs.
                    checkPermissionExtras(context, systemPermission, extra, goSettingConfig, settingsDialogOnClick, trackedPermissionStatus)
                },
                goSettingsAction,
                settingsDialogOnClick,
                trackedPermissionStatus,
            )
        }
    }
}
