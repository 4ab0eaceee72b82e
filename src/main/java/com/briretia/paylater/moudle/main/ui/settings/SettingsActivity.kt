/*
 * Binds each button to a view model command, then collects the view model's events while the page
 * is started and answers each one with loading, a toast, a popup, analytics, a verification or the
 * next step of a flow. Turning biometric login on runs as a chain: the confirmation dialog's
 * result starts step 1, and step 1 leads to step 2. A passed verification restarts the command
 * named by its FROM extra.
 */
package com.briretia.paylater.moudle.main.ui.settings

import androidx.activity.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.commonbiz.mvvm.base.BaseBindingActivity
import com.briretia.commonbiz.router.MessageType
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.utils.LoadingUtils
import com.briretia.core.utils.ToastType
import com.briretia.core.utils.ToastUtils
import com.briretia.core.view.showCommonPopup
import com.briretia.paylater.R
import com.briretia.paylater.challenge.IVSManager
import com.briretia.paylater.moudle.biometrics.BiometricsEnableBottomDialog
import databinding.ActivitySettingsBinding
import kotlinx.coroutines.launch

/**
 * The settings page the Me tab opens: the signed-in user, and the commands of
 * [CommonSettingsViewModel] (fetch the user again, biometric login on or off, change or reset the
 * secure passcode, delete the account, log out). A verification the backend asks for runs here;
 * once it passes, the command it guarded goes on.
 */
class SettingsActivity : BaseBindingActivity<ActivitySettingsBinding>() {
    private val viewModel: CommonSettingsViewModel by viewModels()

    override fun getLayoutId() = R.layout.activity_settings

    override fun initViewBinding(binding: ActivitySettingsBinding) {
        binding.settingsRefresh.setOnClickListener { viewModel.reloadSettings() }
        binding.settingsBiometrics.setOnClickListener {
            // Turning biometrics off goes straight to the backend. Turning it on first needs the
            // user's confirmation in the bottom dialog, whose result arrives at the listener
            // below.
            if (viewModel.isBiometricsEnabled()) viewModel.disableBiometrics() else BiometricsEnableBottomDialog.showIfAbsent(supportFragmentManager)
        }
        binding.settingsChangePasscode.setOnClickListener { viewModel.changeSecurePasscode() }
        binding.settingsForgotPasscode.setOnClickListener { viewModel.forgotPasscode() }
        binding.settingsDeleteAccount.setOnClickListener { viewModel.tryDeleteAccount() }
        binding.settingsLogout.setOnClickListener { viewModel.logout() }
        // A result without the confirmed flag reads as false and starts nothing.
        supportFragmentManager.setFragmentResultListener("BiometricsEnableBottomDialog", this) { _, result ->
            if (result.getBoolean("BiometricsEnableConfirmed")) viewModel.enableBiometricsStep1()
        }
        // Fills the page from the cached user and biometric flag, without fetching.
        showSettings()
    }

    override fun initData() {
        lifecycleScope.launch {
            // Collection stops when the page stops and resumes when it starts. The view model's
            // unlimited channel holds events sent in between, and each event reaches one
            // collector.
            repeatOnLifecycle(Lifecycle.State.STARTED) { viewModel.events.collect { onEvent(it) } }
        }
    }

    private fun showSettings() {
        // With no cached user, the id shows as empty.
        binding.settingsUser.text = viewModel.user()?.userId.orEmpty()
        binding.settingsBiometrics.setText(
            if (viewModel.isBiometricsEnabled()) R.string.settings_biometrics_on else R.string.settings_biometrics_off
        )
    }

    private fun onEvent(event: SettingsEvent) {
        when (event) {
            is SettingsEvent.Loading -> if (event.show) LoadingUtils.showLoading(this) else LoadingUtils.hideLoading(this)
            is SettingsEvent.Toast -> ToastUtils.showToast(event.message, event.toastType)
            is SettingsEvent.ShowMessages -> event.messages.forEach { (id, type) ->
                if (type == MessageType.MESSAGE_TYPE_IVS) IVSManager.run(this, id) { passed, extras -> if (passed) onVerified(extras.getString("FROM"), extras) }
            }
            is SettingsEvent.ActionResult -> AnalyticsTracker.trackAction(event.action, event.analytics, event.data)
            // For example, confirming the dialog runs step 1, and its Step1Done starts step 2.
            // Step2Done then shows the turned-on toast, and each of the three events also redraws
            // the labels.
            SettingsEvent.Done, SettingsEvent.BiometricsEnableStep1Done, SettingsEvent.BiometricsEnableStep2Done -> {
                if (event == SettingsEvent.BiometricsEnableStep1Done) viewModel.enableBiometricsStep2()
                if (event == SettingsEvent.BiometricsEnableStep2Done) ToastUtils.showToast(getString(R.string.biometrics_turned_on), ToastType.SUC)
                showSettings()
            }
            SettingsEvent.VerificationFailed -> ToastUtils.showToast(getString(R.string.verification_failed), ToastType.FAIL)
            SettingsEvent.UnableForget -> showCommonPopup(getString(R.string.unable_forget_passcode))
            is SettingsEvent.Blocked -> showCommonPopup(event.title, event.message.orEmpty())
            is SettingsEvent.ShowError -> showCommonPopup(event.title, event.message)
            // Leads on to creating the new passcode, marked as coming from a change.
            SettingsEvent.PasscodeChanged -> newPasscode("secure_password_change")
            SettingsEvent.UnpaidBills -> showCommonPopup(getString(R.string.delete_account_unpaid_bills))
        }
    }

    /** A verification passed: the command that asked for it (named by "FROM"; delete account names none) goes on. */
    private fun onVerified(from: String?, extras: android.os.Bundle) {
        // Only a verification run from ShowMessages reaches here. A FROM value not listed below
        // does nothing.
        when (from) {
            "BIOMETRICS_ENABLE" -> viewModel.enableBiometricsStep1()
            "CHANGE_SECURE_PASSCODE" -> viewModel.changeSecurePasscode()
            "FORGET_SECURE_PASSCODE" -> newPasscode("secure_password_forget")
            // For example, deleting the account asks for a verification; when it passes with no
            // FROM, the deletion is tried again.
            null -> viewModel.tryDeleteAccount()
        }
    }

    /** The user sets a new secure passcode, for the passcode change or reset [from]. */
    private fun newPasscode(from: String) {
        // The passcode screen is opened with request code 1, and the user id may be null when no
        // user is cached.
        ARouter.getInstance().build("/path/passcodeActivity")
            .withString("password_type", "secure_password_create")
            .withString("password_from", from)
            .withString("user_id", viewModel.user()?.userId)
            .navigation(this, 1)
    }
}
