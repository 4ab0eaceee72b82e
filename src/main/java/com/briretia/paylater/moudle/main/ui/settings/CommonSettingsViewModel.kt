package com.briretia.paylater.moudle.main.ui.settings

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import biometric.BiometricService
import com.briretia.commonbiz.network.ApiService
import com.briretia.commonbiz.network.BiometricsEnableRequest
import com.briretia.commonbiz.network.SendSecurePasscodeForgetStep1Request
import com.briretia.commonbiz.user.UserRepo
import com.briretia.core.data.SettingOptionsType
import com.briretia.core.network.ApiFactory
import com.briretia.core.network.vo.asFlowResource
import com.briretia.core.network.vo.onErrorWithExtra
import com.briretia.core.network.vo.onStart
import com.briretia.core.network.vo.onSuccess
import com.briretia.core.utils.DeviceInfoUtils
import com.briretia.paylater.challenge.ChallengeRepo
import com.briretia.paylater.challenge.IVSManager
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * The commands of the settings pages: logout, delete account, turning biometric login on and off,
 * changing and resetting the secure passcode, fetching the user again. Each runs against the
 * backend and tells the page what to show through [events] (the steps in this package); a
 * verification the backend asks for is handed to the page to run, and the page repeats the command
 * once it has passed. The page is named by the "SETTING_PAGE_ID" argument.
 */
class CommonSettingsViewModel(
    private val apiFactory: ApiFactory,
    private val userRepo: UserRepo,
    private val challengeRepo: ChallengeRepo,
    private val biometricService: BiometricService,
    private val savedStateHandle: SavedStateHandle,
) : ViewModel() {
    private val eventChannel = Channel<SettingsEvent>(Channel.UNLIMITED)

    val events: Flow<SettingsEvent> = eventChannel.receiveAsFlow()

    private val api get() = apiFactory.create(ApiService::class.java)

    fun sendEvent(settingsEvent: SettingsEvent) {
        eventChannel.trySend(settingsEvent)
    }

    fun settingOptionsType(): SettingOptionsType? =
        savedStateHandle.get<String>("SETTING_PAGE_ID")?.let { id -> SettingOptionsType.entries.firstOrNull { it.name == id } }

    /** The user as last fetched. */
    fun user() = userRepo.getUserInfo()

    /** Whether biometric login is on for this device. */
    fun isBiometricsEnabled() = biometricService.isEnabled()

    /** Fetches the user again and stores it. */
    fun reloadSettings() {
        viewModelScope.launch {
            userRepo.fetchUserInfo()
                .onStart { sendEvent(SettingsEvent.Loading(true)) }
                .onSuccess { user -> user?.let { fetchUserSuccess(it) } ?: sendEvent(SettingsEvent.Loading(false)) }
                .onErrorWithExtra { throwable, code, message, _ ->
                    fetchUserFailure(throwable ?: IllegalStateException(message), code, message)
                }
                .collect()
        }
    }

    /** Ends the session with the backend, whatever it answers, then on this device. */
    fun logout() {
        viewModelScope.launch {
            logoutLoading()
            runCatching { api.logout() }
            logoutComplete()
        }
    }

    /** Forgets the signed-in user and the session cookie on this device. */
    fun clearSession() {
        userRepo.clear()
        apiFactory.clearCookies()
    }

    fun tryDeleteAccount() {
        val settingPageId = settingOptionsType()?.name.orEmpty()
        viewModelScope.launch {
            flow { emit(api.deleteAccount()) }.asFlowResource()
                .onStart(TryDeleteAccountStart(this@CommonSettingsViewModel))
                // The account is gone: so is its session on this device.
                .onSuccess { clearSession() }
                .onSuccess(TryDeleteAccountSuccess(this@CommonSettingsViewModel))
                .onErrorWithExtra { throwable, code, message, extra ->
                    if (IVSManager.buildChallenge(extra) != null) {
                        TryDeleteAccountVerification(settingPageId, this@CommonSettingsViewModel)(extra, code, message)
                    } else {
                        TryDeleteAccountFailure(this@CommonSettingsViewModel)(throwable ?: IllegalStateException(message), code, message)
                    }
                }
                .onCompletion { cause -> TryDeleteAccountLoadingOff(this@CommonSettingsViewModel)(this, cause) }
                .collect()
        }
    }

    /** Step 1 of a new passcode: the current one is verified first. */
    fun changeSecurePasscode() {
        viewModelScope.launch {
            flow { emit(api.changeSecurePasscode()) }.asFlowResource()
                .onStart { securePasscodeChangeLoading() }
                .onSuccess { securePasscodeChangeSuccess() }
                .onErrorWithExtra { throwable, code, message, extra ->
                    if (IVSManager.buildChallenge(extra) != null) {
                        SecurePasscodeChangeStep1Verification(this@CommonSettingsViewModel)(extra, code, message)
                    } else {
                        SecurePasscodeChangeStep1Failure(this@CommonSettingsViewModel)(throwable ?: IllegalStateException(message), code, message)
                    }
                }
                .collect()
        }
    }

    /** A forgotten passcode: the backend asks for the verification the reset needs. */
    fun forgotPasscode() {
        val request = SendSecurePasscodeForgetStep1Request(userId = userRepo.getUserInfo()?.userId)
        viewModelScope.launch {
            challengeRepo.sendSecurePasscodeForgetStep1(request).asFlowResource()
                .onStart { forgotPasscodeStep1Loading() }
                .onSuccess { data -> data?.let { forgotPasscodeStep1Success(it) } ?: sendEvent(SettingsEvent.Loading(false)) }
                .onErrorWithExtra { _, code, message, extra ->
                    if (IVSManager.buildChallenge(extra) != null) forgotPasscodeStep1Ivs(extra) else forgotPasscodeStep1Error(code, message)
                }
                .collect()
        }
    }

    /** Biometric login on, step 1: the backend lets this user register a device key. */
    fun enableBiometricsStep1() {
        viewModelScope.launch {
            flow { emit(api.enableBiometricsFront()) }.asFlowResource()
                .onStart { startBiometricsEnableStep1() }
                .onSuccess { finishBiometricsEnableStep1() }
                .onErrorWithExtra { _, _, message, extra ->
                    if (IVSManager.buildChallenge(extra) != null) verifyBiometricsEnableStep1(extra) else failBiometricsEnableStep1(message)
                }
                .collect()
        }
    }

    /** Biometric login on, step 2: a new device key is made and its public half registered with the backend. */
    fun enableBiometricsStep2() {
        viewModelScope.launch {
            val publicKey = runCatching { biometricService.createKey() }.getOrElse { return@launch failBiometricsEnableStep2(it.message) }
            val request = BiometricsEnableRequest(DeviceInfoUtils.getDeviceId(), publicKey)
            flow { emit(api.enableBiometricsBack(request)) }.asFlowResource()
                .onStart { startBiometricsEnableStep2() }
                .onSuccess {
                    biometricService.enable()
                    finishBiometricsEnableStep2()
                }
                .onErrorWithExtra { _, _, message, _ ->
                    biometricService.disable()
                    failBiometricsEnableStep2(message)
                }
                .collect()
        }
    }

    /** Biometric login off: the backend forgets the device key, and so does this device. */
    fun disableBiometrics() {
        viewModelScope.launch {
            flow { emit(api.disableBiometrics()) }.asFlowResource()
                .onStart { startBiometricsSwitch() }
                .onSuccess {
                    biometricService.disable()
                    succeedBiometricsSwitch()
                }
                .onErrorWithExtra { _, code, message, _ -> failBiometricsSwitch(code, message) }
                .collect()
        }
    }
}
