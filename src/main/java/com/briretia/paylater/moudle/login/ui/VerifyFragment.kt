package com.briretia.paylater.moudle.login.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.setFragmentResultListener
import androidx.lifecycle.lifecycleScope
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.commonbiz.R
import com.briretia.commonbiz.cache.UserCache
import com.briretia.commonbiz.mvvm.base.FlowEngine
import com.briretia.commonbiz.network.OTPChannel
import com.briretia.core.analytics.AnalyticsPage
import com.briretia.core.analytics.AnalyticsStatus
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.network.vo.onError
import com.briretia.core.network.vo.onErrorWithExtra
import com.briretia.core.network.vo.onLoading
import com.briretia.core.network.vo.onSuccess
import com.briretia.core.utils.LoadingUtils
import com.briretia.core.utils.ResourceUtils
import com.briretia.core.utils.ToastType
import com.briretia.core.utils.ToastUtils
import com.briretia.paylater.challenge.IVSManager
import com.briretia.paylater.moudle.login.ui.viewmodel.VerifyViewModel
import com.briretia.paylater.utils.TrackingUtils
import databinding.FragmentVerifyBinding
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import proto.ActionOuterClass
import proto.EventOuterClass
import proto.Page
import whatsapp.WhatsAppOtpHelper

/**
 * The OTP page of [OTPVerifyActivity]: the code goes out through the channel the sign-in chose, the
 * right code (typed, or handed back by WhatsApp) signs the user in and opens the main screen; a
 * wrong one shows the backend's message.
 * When the backend wants the user verified first, the verification runs, and passing it signs in.
 */
class VerifyFragment : LoginBaseFragment<FragmentVerifyBinding>() {
    private val viewModel: VerifyViewModel by activityViewModels()

    private val channel: String?
        get() = (activity?.intent?.getSerializableExtra("otp_Channel") as? OTPChannel)?.type

    /** A code WhatsApp handed back (through WhatsAppCodeReceiverActivity) fills the field and signs in. */
    private val whatsAppCodeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val code = intent.getStringExtra(WhatsAppOtpHelper.EXTRA_CODE) ?: return
            binding.etOtp.setText(code)
            verify(code)
        }
    }

    override val pageInfo: AnalyticsPage
        get() = AnalyticsPage(Page.PageName.OTPVerification)

    override fun getLayoutId(): Int = R.layout.fragment_verify

    override fun initViewBinding(binding: FragmentVerifyBinding) {
        binding.tvPhone.text = ResourceUtils.getString(R.string.otp_sent_to, viewModel.getFullPhoneNumber())
        binding.btnVerify.setOnClickListener { verify(binding.etOtp.text.toString()) }
        binding.tvResend.setOnClickListener { sendOtp() }
    }

    override fun initData() {
        // A verification step or a new passcode that the sign-in needed has passed: sign-in is done.
        setFragmentResultListener(TAG) { _, bundle ->
            if (bundle.getBoolean("KEY_CHALLENGE_RESULT") || bundle.getBoolean("CreateSecurePasscodeSuccess")) {
                fetchUserInfo("False")
            }
        }
        ContextCompat.registerReceiver(
            requireContext(), whatsAppCodeReceiver, IntentFilter(WhatsAppOtpHelper.ACTION_CODE_RECEIVED),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        sendOtp()
    }

    override fun onDestroyView() {
        requireContext().unregisterReceiver(whatsAppCodeReceiver)
        super.onDestroyView()
    }

    private fun sendOtp() {
        // WhatsApp is told to expect the code, so it hands it back to the app.
        if (channel == "WA") WhatsAppOtpHelper.onSendOtp()
        lifecycleScope.launch {
            viewModel.sendOtp(channel)
                .onError { _, _, message -> showError(message) }
                .collect()
        }
    }

    private fun verify(otp: String) {
        lifecycleScope.launch {
            viewModel.login(otp)
                .onLoading { LoadingUtils.showLoading() }
                .onSuccess {
                    AnalyticsTracker.trackEvent(
                        ActionOuterClass.Action.SmsOtpVerifyResult,
                        status = AnalyticsStatus(EventOuterClass.StatusMessage.Status.Success),
                    )
                    it?.userId?.let { userId -> UserCache.getInstance().saveUserId(userId) }
                    fetchUserInfo(it?.isFirstLogin)
                }
                .onErrorWithExtra { _, code, message, extra ->
                    LoadingUtils.hideLoading()
                    AnalyticsTracker.trackEvent(
                        ActionOuterClass.Action.SmsOtpVerifyResult,
                        status = AnalyticsStatus(EventOuterClass.StatusMessage.Status.Failure, message, code),
                    )
                    val challenge = IVSManager.buildChallenge(extra)
                    if (challenge != null) {
                        FlowEngine.start(requireActivity(), challenge, bundleOf("scenario" to challenge.scenario))
                    } else {
                        showError(message)
                    }
                }
                .collect()
        }
    }

    private fun fetchUserInfo(isFirstLogin: String?) {
        lifecycleScope.launch {
            viewModel.userInfoFlow()
                .onSuccess {
                    LoadingUtils.hideLoading()
                    TrackingUtils.trackLogin(true, isFirstLogin = isFirstLogin, userId = it?.userId)
                    navigateToMain()
                    ToastUtils.showToastRes(R.string.login_success, ToastType.SUC)
                }
                .onError { _, code, message ->
                    LoadingUtils.hideLoading()
                    TrackingUtils.trackLogin(false, message, code, isFirstLogin)
                    showError(message)
                }
                .collect()
        }
    }

    /** Passes the pending deep link on; result 1 closes the sign-in screen below as well. */
    private fun navigateToMain() {
        val activity = activity ?: return
        ARouter.getInstance().build("/path/main")
            .withString("deepLink", activity.intent?.getStringExtra("deepLink"))
            .withString("EntrySourcePageName", activity.intent?.getStringExtra("EntrySourcePageName"))
            .navigation(activity)
        activity.setResult(1)
        activity.finish()
    }

    private fun showError(message: String?) {
        binding.tvError.text = message
    }

    companion object {
        const val TAG = "VerifyFragment"
    }
}
