/*
 * Shows and edits the name and ID number (NIK) from a KTP card photo, then submits them with the
 * photo path as a credit application. Fields start from the user info held by the KYC view model
 * and are overwritten whenever the KTP view model publishes an OCR result. Text watchers keep the
 * error state, clear buttons and submit button in step with the inputs, and separate watchers send
 * analytics. photoPath and icNumberPrefilled are shared by all the helpers: a missing path blocks
 * submission, and NIK validation only takes effect once icNumberPrefilled is true.
 */
package com.briretia.moudle.credit.fragment

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.briretia.commonbiz.network.ApplicationInfo
import com.briretia.commonbiz.network.PhotoResponse
import com.briretia.core.analytics.AnalyticsLocation
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.network.vo.onError
import com.briretia.core.network.vo.onSuccess
import com.briretia.core.utils.LoadingUtils
import com.briretia.core.utils.clickWithDebounce
import com.briretia.core.utils.getDrawableById
import com.briretia.moudle.credit.viewmodel.KtpViewModel
import com.briretia.paylater.moudle.kyc.ProcessKycResultHandle
import com.briretia.paylater.moudle.kyc.KycViewModel
import com.briretia.paylater.utils.loadImage
import dagger.hilt.android.AndroidEntryPoint
import databinding.KtpConfirmBinding
import id.co.shopintar.R
import javax.inject.Inject
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.launch
import proto.ActionOuterClass.Action
import proto.Page

@AndroidEntryPoint
class KtpConfirmFragment : Hilt_KtpConfirmFragment() {

    /**
     * Both view models are scoped to the host activity, so OCR results and application state are
     * shared with the other screens of the same activity.
     */
    private val ktpViewModel: KtpViewModel by activityViewModels()
    private val kycViewModel: KycViewModel by activityViewModels()

    lateinit var analytics: ViewModelProvider.Factory
    @Inject
    lateinit var processKycResultHandle: ProcessKycResultHandle

    override fun initViewBinding(binding: KtpConfirmBinding) {
        binding.viewModel = ktpViewModel
    }
    override fun getLayoutId() = R.layout.fragment_ktp_confirm

    /**
     * Set from saved user info in initData or from an OCR result; while it is null or blank the
     * submit button stays disabled and submitForm stops before calling the API.
     */
    private var photoPath: String? = ""
    /**
     * Turns NIK validation on: while false, checkIdNumberValid hides the error and returns false,
     * so it only becomes true when a non-blank NIK was saved or submit is pressed.
     */
    private var icNumberPrefilled = false

    override fun getAnalyticsPage() = AnalyticsLocation(Page.PageName.IdPhotoUpload)

    override fun initData() {
        // Retake is allowed unless the OCR module's icFrontPhotoPath field is marked not editable;
        // if the module, the field or its flag is missing, it defaults to true.
        val retakeEnabled = kycViewModel.creditApplicationModules?.find { it.module == "OCR" } ?.fields?.find { it.name == "icFrontPhotoPath" }?.editable ?: true
        // The user the last submit answered with, as the backend sent it (a JSON object).
        val userInfo = kycViewModel.userInfoForBuryPoint?.userInfo
        val icFrontPhoto = userInfo?.get("icFrontPhoto") as? Map<*, *>
        photoPath = icFrontPhoto?.get("path") as? String

        val ictext = userInfo?.get("icNumber") as? String
        icNumberPrefilled = !ictext.isNullOrBlank()

        // These setText calls run before any text watcher is attached, so prefilled values are
        // neither validated nor tracked.
        dataBinding.etNik.setText(ictext)
        dataBinding.etName.setText(userInfo?.get("fullName") as? String)
        val imagePath = icFrontPhoto?.get("url") as? String
        if (imagePath != null) dataBinding.iv.loadImage(imagePath)
        // Called by hand because the watchers that would normally refresh the button are not
        // registered yet.
        updateNextButtonState()
        // Tied to the fragment's lifecycle, so a result that arrives later replaces whatever was
        // prefilled.
        ktpViewModel.photoResponse.observe(this, Observer { data ->
            applyOcrResult(data)
        })

        dataBinding.btnSubmit.clickWithDebounce {
            // Must be set before submitForm, otherwise checkIdNumberValid would test an empty
            // string, fail, and silently block submission when no NIK was saved.
            icNumberPrefilled = true
            submitForm()
            AnalyticsTracker.track(
                action = Action.NextClick,
            )
        }
        dataBinding.btnRetake.isEnabled = retakeEnabled
        dataBinding.btnRetake.clickWithDebounce {
            // 触发重新拍照
            ktpViewModel.submitEnabled.postValue(true)
            AnalyticsTracker.track(
                action = Action.RetakeClick,
                params = mapOf("IDType" to "KTP", "side" to "front")
            )
        }
        dataBinding.iv.clickWithDebounce {
            ktpViewModel.submitEnabled.postValue(true)
        }
        dataBinding.btnNameClear.clickWithDebounce {
            // Setting null fires the watchers below, which hide this clear button and disable
            // submit.
            dataBinding.etName.setText(null)
        }
        dataBinding.btnNikClear.clickWithDebounce {
            dataBinding.etNik.setText(null)
        }

        dataBinding.etName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // 输入变化时更新按钮状态
                updateNextButtonState()
                // 根据是否有输入显示/隐藏清除按钮
                dataBinding.btnNameClear.visibility = if (s.isNullOrBlank()) View.GONE else View.VISIBLE
            }
        })

        dataBinding.etNik.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Validation runs before the button refresh so the error state and the button
                // reflect the same text.
                checkIdNumberValid()
                // 输入变化时更新按钮状态
                updateNextButtonState()
                // 根据是否有输入显示/隐藏清除按钮
                dataBinding.btnNikClear.visibility = if (s.isNullOrBlank()) View.GONE else View.VISIBLE
            }
        })

        dataBinding.etNik.setOnFocusChangeListener { v, hasFocus ->
            AnalyticsTracker.track(
                action = if (hasFocus) Action.InputFocus else Action.InputBlur,
                location = pageInfo,
                params = mapOf("field" to "idNum"),
            )
        }
        // A second watcher on the same field, used only for analytics; s?.length.toString() sends
        // "null" when s is null.
        dataBinding.etNik.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                AnalyticsTracker.track(
                    action = Action.InputChange,
                    location = pageInfo,
                    params = mapOf("field" to "idNum", "length" to s?.length.toString()),
                )
            }
        })

        dataBinding.etName.setOnFocusChangeListener { v, hasFocus ->
            AnalyticsTracker.track(
                action = if (hasFocus) Action.InputFocus else Action.InputBlur,
                location = pageInfo,
                params = mapOf("field" to "fullName"),
            )
        }
        dataBinding.etName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                AnalyticsTracker.track(
                    action = Action.InputChange,
                    location = pageInfo,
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
        // Before icNumberPrefilled is set, an empty string is tested, so the result is false
        // whatever the user typed.
        val idNumber = if (icNumberPrefilled) dataBinding.etNik.text.toString() else ""
        val isValid = Regex("\\d{16}").matches(idNumber)
        if (icNumberPrefilled) {
            // An empty field is not flagged as an error, but it still returns false. For example,
            // "320123456789012" (15 digits) shows the error, and 16 digits clears it.
            if (isValid || dataBinding.etNik.text.isNullOrEmpty()) {
                dataBinding.errorNik.visibility = View.INVISIBLE
                dataBinding.etNik.setBackground(
                    getDrawableById(R.drawable.selector_edittext)
                )
            } else {
                dataBinding.errorNik.visibility = View.VISIBLE
                dataBinding.etNik.setBackground(
                    getDrawableById(R.drawable.selector_edittext_error)
                )
            }
        } else {
            dataBinding.errorNik.visibility = View.INVISIBLE
            dataBinding.etNik.setBackground(
                getDrawableById(R.drawable.selector_edittext)
            )
        }
        return isValid
    }

    private fun submitForm() {
        val idNumber = dataBinding.etNik.text.toString()
        val fullName = dataBinding.etName.text.toString()
        // Guards run in order: blank inputs, then an invalid NIK (which shows its error), then a
        // missing photo path; only when all pass is the API called.
        if (idNumber.isEmpty() || fullName.isEmpty()) {
            return
        }
        if (!checkIdNumberValid()) {
            // 错误提示已通过 checkIdNumberValid 显示
            return
        }

        // 检查照片路径
        if (photoPath.isNullOrEmpty()) {
            return
        }

        // 调用API
        submitKtpInfo(idNumber, fullName)
    }

    private fun applyOcrResult(data: PhotoResponse?) {
        // A null response clears photoPath and both fields, which disables submit through the
        // watchers.
        photoPath = data?.path
        dataBinding.etNik.setText(data?.ocrResult?.idNumber)
        dataBinding.etName.setText(data?.ocrResult?.fullName)
        // The bitmap held as the second element of ktpPhoto replaces any image loaded from the URL
        // in initData.
        ktpViewModel.ktpPhoto.value?.also {
            dataBinding.iv.setImageBitmap(it.second)
        }
    }

    private fun updateNextButtonState() {
        val enabled = isFormFilled()
        dataBinding.btnSubmit.isEnabled = enabled
    }

    private fun isFormFilled(): Boolean {
        val idInput = dataBinding.etNik.text.toString()
        val nameInput = dataBinding.etName.text.toString()
        // Uses isNotBlank, so whitespace-only input leaves the button disabled.
        return !photoPath.isNullOrBlank() && idInput.isNotBlank() && nameInput.isNotBlank()
    }

    private fun submitKtpInfo(idNumber: String, fullName: String) {
        val param = ApplicationInfo(
            fullName = fullName,
            idNumber = idNumber,
            submitModules = kycViewModel.submitModules(),
            creditApplicationId = kycViewModel.userInfoForBuryPoint?.creditApplicationId,
            icFrontPhotoPath = photoPath,
        )

        // Runs in lifecycleScope, so the request is cancelled if the fragment is destroyed. A null
        // success result is ignored. Errors go to the shared handler, and onCompletion hides the
        // loading indicator on success, error or cancellation. collect() is the terminal call that
        // consumes the flow.
        lifecycleScope.launch {
            kycViewModel.submitCreditApplication(param)
                .onSuccess { result ->
                    result?.let {
                        // The handler also receives a callback that posts the result to
                        // creditApplicationResult on the shared KYC view model.
                        processKycResultHandle.handleSuccess(
                            processViewModel = kycViewModel,
                            result = it,
                            onSuccessNotTracked = {
                                kycViewModel.creditApplicationResult.postValue(result)
                            },
                        )
                    }
                }
                .onError { error, location, isRetry ->
                    processKycResultHandle.handleError(kycViewModel, error, location, isRetry)
                }
                .onCompletion { LoadingUtils.hideLoading() }
                .collect()
        }
    }

    /**
     * True once a path has come from saved user info or an OCR result, and not cleared since.
     */
    fun hasPhotoPath(): Boolean {
        return !photoPath.isNullOrBlank()
    }
}
