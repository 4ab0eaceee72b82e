package com.briretia.commonbiz.cache

import android.content.Context
import android.content.SharedPreferences
import com.blankj.utilcode.util.Utils
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers

/**
 * App-wide values that outlive the process, kept in SharedPreferences: the last onboarding step
 * reached and, for each offline package kind (by its mode key), the version in use, the folder it
 * is served from and the online URL of the same files; the user script web pages get.
 */
class CommonCache private constructor(private val prefs: SharedPreferences) {

    /** The last onboarding step reached; -1 until one is recorded. */
    fun lastStep(): Int = prefs.getInt(KEY_LAST_STEP, -1)

    fun setLastStep(step: Int) {
        prefs.edit().putInt(KEY_LAST_STEP, step).apply()
    }

    /** The version of offline package [modeKey] in use, null before one is. */
    fun getOfflineVersion(modeKey: String): String? = prefs.getString("offline_version_$modeKey", null)

    fun setOfflineVersion(modeKey: String, version: String) {
        prefs.edit().putString("offline_version_$modeKey", version).apply()
    }

    val web: String? get() = getOfflineVersion("web")
    val contract: String? get() = getOfflineVersion("contract")
    val comm: String? get() = getOfflineVersion("comm")
    val copyWrite: String? get() = getOfflineVersion("copyWrite")

    fun setWebOfflinePath(path: String) = putString("offline_path_web", path)
    fun setWebOfflineUrl(url: String) = putString("offline_url_web", url)
    fun setContractOfflinePath(path: String) = putString("offline_path_contract", path)
    fun setContractOfflineUrl(url: String) = putString("offline_url_contract", url)
    fun setCopyWriteOfflinePath(path: String) = putString("offline_path_copyWrite", path)
    fun setCopyWriteOfflineUrl(url: String) = putString("offline_url_copyWrite", url)
    fun setCommOfflinePath(path: String) = putString("offline_path_comm", path)

    /** The online copy of the H5 package in use ("<cdn>/<version>/dist"), null before one is. */
    val webOfflineUrl: String? get() = prefs.getString("offline_url_web", null)
    val contractOfflineUrl: String? get() = prefs.getString("offline_url_contract", null)

    /** The folder of the shared (comm) package in use, null before one is. */
    val commOfflinePath: String? get() = prefs.getString("offline_path_comm", null)

    /** The user script web pages get (the backend's plugin script), empty before it is fetched. */
    var userJs: String
        get() = prefs.getString("user_js", null).orEmpty()
        set(value) = putString("user_js", value)

    /**
     * The legacy update's package types (h5, config, contract, common): the version in use ("" before
     * one is) and the folder it is served from. h5, contract and common are the web, contract and
     * comm modes' own records, so either update's install is the one pages get.
     */
    var h5Version: String
        get() = web.orEmpty()
        set(value) = setOfflineVersion("web", value)
    var h5Path: String?
        get() = prefs.getString("offline_path_web", null)
        set(value) = putString("offline_path_web", value.orEmpty())
    var configVersion: String
        get() = getOfflineVersion("config").orEmpty()
        set(value) = setOfflineVersion("config", value)
    var configPath: String?
        get() = prefs.getString("offline_path_config", null)
        set(value) = putString("offline_path_config", value.orEmpty())
    var contractVersion: String
        get() = contract.orEmpty()
        set(value) = setOfflineVersion("contract", value)
    var contractPath: String?
        get() = prefs.getString("offline_path_contract", null)
        set(value) = putString("offline_path_contract", value.orEmpty())
    var commonVersion: String
        get() = comm.orEmpty()
        set(value) = setOfflineVersion("comm", value)
    var commonPath: String?
        get() = commOfflinePath
        set(value) = putString("offline_path_comm", value.orEmpty())

    /** The version in use of legacy package type [type]; "" for none or an unknown type. */
    fun versionOf(type: String): String = when (type) {
        "h5" -> h5Version
        "config" -> configVersion
        "contract" -> contractVersion
        "common" -> commonVersion
        else -> ""
    }

    /** One package operation at a time: the legacy update's checks run on this context. */
    val offlineCoroutineContext: CoroutineContext = Dispatchers.IO.limitedParallelism(1)

    /** Whether the scan screen's guide was shown once already. */
    fun isScanGuideShown(): Boolean = prefs.getBoolean(KEY_SCAN_GUIDE_SHOWN, false)

    fun setScanGuideShown(shown: Boolean) {
        prefs.edit().putBoolean(KEY_SCAN_GUIDE_SHOWN, shown).apply()
    }

    /** The theme pack's checklist (JSON) the app holds as the newest; null when there is none. */
    fun getChecklistJson(): String? = prefs.getString(KEY_THEME_CHECKLIST, null)

    fun setChecklistJson(json: String?) {
        prefs.edit().putString(KEY_THEME_CHECKLIST, json).apply()
    }

    /**
     * The notification-permission sheet shows once per category ([category] null is a category of
     * its own): true until [markNotificationDialogShown] records it.
     */
    fun canShowNotificationDialog(category: String?): Boolean =
        !prefs.getBoolean(KEY_NOTIFICATION_DIALOG_SHOWN + category, false)

    fun markNotificationDialogShown(category: String?) {
        prefs.edit().putBoolean(KEY_NOTIFICATION_DIALOG_SHOWN + category, true).apply()
    }

    private fun putString(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    companion object {
        private const val PREFS_NAME = "common_cache"
        private const val KEY_LAST_STEP = "last_step"
        private const val KEY_SCAN_GUIDE_SHOWN = "scan_guide_shown"
        private const val KEY_THEME_CHECKLIST = "theme_checklist_json"
        private const val KEY_NOTIFICATION_DIALOG_SHOWN = "notification_dialog_shown_"

        @JvmStatic
        val instance: CommonCache by lazy {
            CommonCache(Utils.getApp().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE))
        }
    }
}
