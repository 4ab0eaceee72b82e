package com.briretia.commonbiz.cache

import android.content.Context
import com.blankj.utilcode.util.BarUtils
import com.briretia.commonbiz.network.ApiService
import com.briretia.commonbiz.network.GlobalConfig
import com.briretia.core.network.ApiFactory
import com.briretia.commonbiz.network.OTPChannel
import com.briretia.commonbiz.network.ToolbarConfig
import com.briretia.core.network.vo.Resource
import com.briretia.core.network.vo.Status
import com.briretia.core.network.vo.asFlowResource
import com.briretia.core.utils.JsonUtils
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * The server-side app configuration (api/global-config): [load] reads the copy saved by the last
 * [fetch], [fetch] asks the backend again and saves the answer. Also keeps the window's bottom
 * inset, measured once by the splash.
 */
class GlobalConfigUtil(context: Context, private val apiFactory: ApiFactory) {
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    @Volatile
    private var globalConfig: GlobalConfig? = null

    fun getGlobalConfig(): GlobalConfig? = globalConfig

    fun load() {
        globalConfig = JsonUtils.fromJson(preferences.getString(KEY_CONFIG, null), GlobalConfig::class.java)
    }

    fun fetch() {
        GlobalScope.launch {
            flow { emit(apiFactory.create(ApiService::class.java).getGlobalConfig()) }
                .asFlowResource()
                .collect { resource ->
                    val config = resource.data
                    if (resource.status == Status.SUCCESS && config != null) {
                        globalConfig = config
                        preferences.edit().putString(KEY_CONFIG, JsonUtils.toJson(config)).apply()
                    }
                }
        }
    }

    /** Whether the switch [key] puts this user in [branch]; [default] while the backend names none. */
    fun isBranch(key: String, branch: String, default: Boolean): Boolean =
        globalConfig?.branchFlags?.get(key)?.let { it == branch } ?: default

    /** [request], then the global config fetched again once it has succeeded. */
    fun <T> withGlobalConfig(request: Flow<Resource<T>>): Flow<Resource<T>> =
        request.onEach { if (it.status == Status.SUCCESS) fetch() }

    fun setOtpChannels(channels: List<OTPChannel>?) {
        globalConfig = (globalConfig ?: GlobalConfig()).copy(otpChannels = channels)
    }

    fun getToolbarConfig(): ToolbarConfig? = globalConfig?.toolbarConfig

    /** The status bar's height in pixels. */
    fun getStatusBarHeight(): Int = BarUtils.getStatusBarHeight()

    fun setBottomInset(bottomInset: Int) {
        preferences.edit().putInt(KEY_BOTTOM_INSET, bottomInset).apply()
    }

    companion object {
        const val PREFERENCES = "global_config"
        const val KEY_CONFIG = "config"
        const val KEY_BOTTOM_INSET = "bottomInset"
    }
}
