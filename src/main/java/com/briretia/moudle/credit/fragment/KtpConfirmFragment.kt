package com.briretia.moudle.credit.fragment

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.briretia.commonbiz.network.ApplicationInfo
import com.briretia.commonbiz.network.PhotoResponse
import com.briretia.core.analytics.AnalyticsLocation
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.network.vo.onError
import com.briretia.core.network.vo.onFinally
import com.briretia.core.network.vo.onSuccess
import com.briretia.core.utils.ActivityUtils
import com.briretia.core.utils.getDrawable
import com.briretia.core.utils.setDebouncedClick
import com.briretia.moudle.credit.viewmodel.KtpViewModel
import com.briretia.paylater.moudle.kyc.ProcessKycResultHandle
import com.briretia.paylater.moudle.kyc.personalinfo.normal.KycViewModel
import databinding.KtpConfirmBinding
import drawable.DrawableUtils
import factory.AppViewModelFactory
import id.co.shopintar.R
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import proto.ActionOuterClass.Action
import proto.Page

class KtpConfirmFragment : BaseBindingFragment<KtpConfirmBinding>() {

    private val ktpViewModel: KtpViewModel by activityViewModels()
    private val kycViewModel: KycViewModel by activityViewModels()

    lateinit var analytics: AppViewModelFactory
    lateinit var processKycResultHandle: ProcessKycResultHandle

    override fun onBindBinding(binding: KtpConfirmBinding) {
        binding.viewModel = ktpViewModel
        setContentContainer(binding.contentContainer)
    }
    override fun getLayoutId() = R.layout.fragment_ktp_confirm

    private var photoPath: String? = ""
    private var icNumberPrefilled = false

    override fun getAnalyticsLocation() = AnalyticsLocation(Page.PageName.IdPhotoUpload)

    override fun initData() {
        // Retake stays enabled unless the OCR module's icFrontPhotoPath field is present and
        // marked not editable.
        val enable1 = kycViewModel.creditModules?.find { it.module == "OCR" } ?.fields?.find { it.name == "icFrontPhotoPath" }?.editable ?: true
        photoPath = kycViewModel.burryPointInfo?.userInfo?.icFrontPhoto?.path

        val ictext = kycViewModel.burryPointInfo?.userInfo?.icNumber
        icNumberPrefilled = !ictext.isNullOrBlank()

        binding.etNik.setText(kycViewModel.burryPointInfo?.userInfo?.icNumber)
        binding.etName.setText(kycViewModel.burryPointInfo?.userInfo?.fullName)
        val imagePath = kycViewModel.burryPointInfo?.userInfo?.icFrontPhoto?.url
        DrawableUtils.loadImage(binding.iv, imagePath, 12, R.drawable.bg_ktp_placeholder)
        // The setText calls above run before any TextWatcher is added. This explicit call is the
        // only thing that sets the initial button state, and the clear buttons keep their layout
        // visibility.
        updateNextButtonState()
        ktpViewModel.photoResponse.observe(this, Observer { data ->
            applyOcrResult(data)
        })

        binding.btnSubmit.setDebouncedClick{
            // Must be set before submitForm(). Otherwise checkIdNumberValid() tests an empty
            // string and blocks submission for a user whose NIK was not prefilled.
            icNumberPrefilled = true
            submitForm()
            AnalyticsTracker.track(
                action = Action.NextClick,
            )
        }
        binding.btnRetake.isEnabled = enable1
        binding.btnRetake.setDebouncedClick{
            // 触发重新拍照
            ktpViewModel.submitEnabled.postValue(true)
            AnalyticsTracker.track(
                action = Action.RetakeClick,
                params = mapOf("IDType" to "KTP", "side" to "front")
            )
        }
        binding.iv.setDebouncedClick{
            ktpViewModel.submitEnabled.postValue(true)
        }
        binding.btnNameClear.setDebouncedClick{
            binding.etName.setText(null)
        }
        binding.btnNikClear.setDebouncedClick{
            binding.etNik.setText(null)
        }

        binding.etName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // 输入变化时更新按钮状态
                updateNextButtonState()
                // 根据是否有输入显示/隐藏清除按钮
                binding.btnNameClear.visibility = if (s.isNullOrBlank()) View.GONE else View.VISIBLE
            }
        })

        binding.etNik.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                checkIdNumberValid()
                // 输入变化时更新按钮状态
                updateNextButtonState()
                // 根据是否有输入显示/隐藏清除按钮
                binding.btnNikClear.visibility = if (s.isNullOrBlank()) View.GONE else View.VISIBLE
            }
        })

        binding.etNik.setOnFocusChangeListener { v, hasFocus ->
            AnalyticsTracker.track(
                action = if (hasFocus) Action.InputFocus else Action.InputBlur,
                location = currentAnalyticsLocation(),
                params = mapOf("field" to "idNum"),
            )
        }
        // A second watcher, used only for analytics. It records the length, never the typed value.
        binding.etNik.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                AnalyticsTracker.track(
                    action = Action.InputChange,
                    location = currentAnalyticsLocation(),
                    params = mapOf("field" to "idNum", "length" to s?.length.toString()),
                )
            }
        })

        binding.etName.setOnFocusChangeListener { v, hasFocus ->
            AnalyticsTracker.track(
                action = if (hasFocus) Action.InputFocus else Action.InputBlur,
                location = currentAnalyticsLocation(),
                params = mapOf("field" to "fullName"),
            )
        }
        // Logs only the name's length, not its text.
        binding.etName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                AnalyticsTracker.track(
                    action = Action.InputChange,
                    location = currentAnalyticsLocation(),
                    params = mapOf("field" to "fullName", "length" to s?.length.toString()),
                )
            }
        })
    }

    /**
     * Validate user-entered idNumber, show an error UI if
     * it is filled but not 16 digits.
     */
    private fun checkIdNumberValid(): Boolean {
        // Until a NIK is prefilled or submit is pressed, the empty string makes this return false
        // and the error stays hidden, so typing never shows an error early.
        val idNumber = if (icNumberPrefilled) binding.etNik.text.toString() else ""
        // The whole text must be exactly 16 digits. "3171234567890001" passes; 15 or 17 digits,
        // spaces or dashes fail.
        val isValid = Regex("\\d{16}").matches(idNumber)
        if (icNumberPrefilled) {
            // An empty field hides the error but still returns false, because "" does not match.
            if (isValid || binding.etNik.text.isNullOrEmpty()) {
                binding.errorNik.visibility = View.INVISIBLE
                binding.etNik.setBackground(
                    getDrawable(R.drawable.selector_edittext)
                )
            } else {
                binding.errorNik.visibility = View.VISIBLE
                binding.etNik.setBackground(
                    getDrawable(R.drawable.selector_edittext_error)
                )
            }
        } else {
            binding.errorNik.visibility = View.INVISIBLE
            binding.etNik.setBackground(
                getDrawable(R.drawable.selector_edittext)
            )
        }
        return isValid
    }

    private fun submitForm() {
        val idNumber = binding.etNik.text.toString()
        val fullName = binding.etName.text.toString()
        // Only empty text is rejected here. Whitespace-only text passes this check, while
        // isFormFilled() rejects blank text.
        if (idNumber.isEmpty() || fullName.isEmpty()) {
            return
        }
        if (!checkIdNumberValid()) {
            // 错误提示已通过 checkIdNumberValid 显示
            return
        }

        // 检查照片路径
        if (photoPath.isNullOrEmpty()) {
            // Returns with no feedback; the submit button is normally already disabled when no
            // photo path is held.
            return
        }

        // 调用API
        submitKtpInfo(idNumber, fullName)
    }

    private fun applyOcrResult(data: PhotoResponse?) {
        // Set before the setText calls, because their watchers read photoPath in isFormFilled(). A
        // null response clears the path and disables submit.
        photoPath = data?.path
        // This replaces whatever the user typed, and it fires the NIK watchers, so validation,
        // button state and an InputChange event all follow.
        binding.etNik.setText(data?.ocrResult?.idNumber)
        binding.etName.setText(data?.ocrResult?.fullName)
        ktpViewModel.ktpPhoto.value?.also {
            DrawableUtils.loadImage(binding.iv, it.second, 12, R.drawable.img_ktp_placeholder)
        }
    }

    private fun updateNextButtonState() {
        val enabled = isFormFilled()
        binding.btnSubmit.isEnabled = enabled
    }

    private fun isFormFilled(): Boolean {
        val idInput = binding.etNik.text.toString()
        val nameInput = binding.etName.text.toString()
        return !photoPath.isNullOrBlank() && idInput.isNotBlank() && nameInput.isNotBlank()
    }

    private fun submitKtpInfo(idNumber: String, fullName: String) {
        val param = ApplicationInfo(
            fullName = fullName,
            idNumber = idNumber,
            submitModules = kycViewModel.submitModules,
            creditApplicationId = kycViewModel.burryPointInfo?.creditApplicationId,
            icFrontPhotoPath = photoPath,
        )

        // Tied to the fragment's lifecycle, so the request is cancelled if the fragment is
        // destroyed first.
        lifecycleScope.launch {
            kycViewModel.submitCreditApplication(param)
                .onSuccess { result ->
                    result?.let {
                        processKycResultHandle.handleSuccess(
                            viewModel = kycViewModel,
                            result = it,
                            onSuccess = {
                                kycViewModel.creditApplicationResult.postValue(result)
                            },
                        )
                    }
                }
                .onError { error, location, isRetry ->
                    processKycResultHandle.handleError(kycViewModel, error, location, isRetry)
                }
                .onFinally { ActivityUtils.hideLoading() }
                .collect()
        }
    }

    /**
     * A blank path counts as no photo, the same rule that isFormFilled() uses.
     */
    fun hasPhotoPath(): Boolean {
        return !photoPath.isNullOrBlank()
    }
}
