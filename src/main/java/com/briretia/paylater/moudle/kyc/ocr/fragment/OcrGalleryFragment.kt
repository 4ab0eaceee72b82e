package com.briretia.paylater.moudle.kyc.ocr.fragment

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.setFragmentResult
import androidx.fragment.app.viewModels
import com.briretia.commonbiz.R
import com.briretia.commonbiz.user.IcPhoto
import com.briretia.core.analytics.track
import com.briretia.core.bridge.BridgeManager
import com.briretia.core.bridge.bean.IDType
import com.briretia.core.network.exception.AtomeHttpException
import com.briretia.core.utils.drawableResId
import com.briretia.core.utils.gone
import com.briretia.core.utils.onClick
import com.briretia.core.utils.resString
import com.briretia.core.utils.visible
import com.briretia.core.utils.visibleIf
import com.briretia.core.view.CommonPopup
import com.briretia.paylater.deeplink.toArrayList
import com.briretia.paylater.moudle.kyc.newocr.vm.OcrPageViewModel
import com.briretia.paylater.moudle.kyc.ocr.OcrModuleViewModel
import com.briretia.paylater.moudle.kyc.personalinfo.normal.KycViewModel
import databinding.FragmentOcrGalleryBinding
import image.DrawableUtils
import picker.PickerBottomSheet
import proto.ActionOuterClass
import timber.log.Timber

class OcrGalleryFragment : OcrBaseFragment<FragmentOcrGalleryBinding>() {

    private var pickerSheet: PickerBottomSheet? = null
    private lateinit var frontPhotoLauncher: ActivityResultLauncher<Array<String>>
    private lateinit var backPhotoLauncher: ActivityResultLauncher<Array<String>>
    private var frontPhotoUri: Uri? = null
    private var backPhotoUri: Uri? = null
    /**
     * This is the fallback type until onCreate reads the arguments.
     */
    private var idType: IDType = IDType("UNK", "")
    private var isRetake = false
    private val kycViewModel by activityViewModels<KycViewModel>()
    private val ocrPageViewModel by activityViewModels<OcrPageViewModel>()
    private val ocrModuleViewModel by viewModels<OcrModuleViewModel>()

    override fun initViewBinding(binding: FragmentOcrGalleryBinding) {
        track(
            ActionOuterClass.Action.EnterSubPage,
            params = mapOf("subPage" to "UploadPhoto")
        )
        updatePhotoLabels()

        dataBinding.includeFront.layoutUpload.onClick {
            // Only JPEG and PNG documents can be picked. Both JPEG MIME spellings are listed.
            frontPhotoLauncher.launch(arrayOf("image/jpeg", "image/jpg", "image/png"))
            track(
                ActionOuterClass.Action.TakeUploadPhotoClick,
                params = mapOf(
                    "side" to "front",
                    "IDType" to idType.type
                )
            )
        }

        dataBinding.includeBack.layoutUpload.onClick {
            backPhotoLauncher.launch(arrayOf("image/jpeg", "image/jpg", "image/png"))
            track(
                ActionOuterClass.Action.TakeUploadPhotoClick,
                params = mapOf(
                    "side" to "back",
                    "IDType" to idType.type
                )
            )
        }

        dataBinding.includeFront.btnRetake.onClick {
            // The cached URL is nulled first, so restorePhotoState no longer sees the front as
            // done, even when clearFrontPhoto below keeps the photo because retake is not allowed.
            kycViewModel.userInfoForBuryPoint?.userInfo?.icFrontPhoto?.url = null
            it.visibility = View.GONE
            ocrModuleViewModel.faceVerified = false
            ocrModuleViewModel.frontReady = true
            clearFrontPhoto()
            ocrModuleViewModel.postStep(9)
            frontPhotoLauncher.launch(arrayOf("image/jpeg", "image/jpg", "image/png"))
            track(
                ActionOuterClass.Action.RetakeClick,
                params = mapOf(
                    "side" to "front",
                    "IDType" to idType.type
                )
            )
        }

        dataBinding.includeBack.btnRetake.onClick {
            kycViewModel.userInfoForBuryPoint?.userInfo?.icBackPhoto?.url = null
            it.visibility = View.GONE
            // The back retake resets analysisEnabled where the front retake resets faceVerified,
            // and then waits in step 10.
            ocrModuleViewModel.analysisEnabled = false
            ocrModuleViewModel.backReady = true
            clearBackPhoto()
            ocrModuleViewModel.postStep(10)
            backPhotoLauncher.launch(arrayOf("image/jpeg", "image/jpg", "image/png"))
            track(
                ActionOuterClass.Action.RetakeClick,
                params = mapOf(
                    "side" to "back",
                    "IDType" to idType.type
                )
            )
        }

        // 上传， 进行OCR
        dataBinding.btnNext.onClick {
            track(ActionOuterClass.Action.NextClick)
            goNext()
        }
    }

    override fun initData() {
        initIdTypeLayout()
        // The order matters. A retake clears the cached photos before restorePhotoState reads
        // them, and showTypePickerIfNeeded needs the paths and URLs that restorePhotoState loads.
        if (isRetake) {
            clearPhotos()
            ocrModuleViewModel.postStep(0)
        }
        restorePhotoState()
        showTypePickerIfNeeded()

        ocrModuleViewModel.stepStatus.observe(this) {
            // 界面显示
            updateViewsForState(it)
            Timber.tag("OcrModuleViewModel").a("Status->:$it")
        }
        // A failed upload resets both sides, not just the side that failed.
        ocrModuleViewModel.uploadFailed.observe(this) {
            clearPhotos()
            ocrModuleViewModel.postStep(0)
        }
        // This bundle must match the one goNext builds when analysis is off, because the parent
        // gets the same request key and arguments on either path.
        ocrModuleViewModel.analysisResult.observe(this) { data ->
            kycViewModel.updateOcrResult(data)
            savePhotosToState()
            val args = Bundle()
            args.putBoolean("fragment_action_next", true)
            args.putSerializable("arg_id_type", idType)
            args.putString("icPhotoSource", "UPLOAD_FROM_GALLERY")
            setFragmentResult("ocr_fragment_request_gallery", args)
        }
        ocrModuleViewModel.errorEvent.observe(this) { (throwable, message) ->
            handleError(throwable, message)
        }
        ocrModuleViewModel.submitEnabled.observe(this) { enabled ->
            dataBinding.btnNext.isEnabled = enabled
        }
        ocrModuleViewModel.processing.observe(this) { }

        updateComplianceViews()
    }

    // Steps: -1/0 reset both sides, 2/6 analysing front/back, 4/8 front/back done, 9/10 waiting for front/back.
    private fun updateViewsForState(step: Int) {
        when (step) {
            -1, 0 -> {
                // Reset is done by drawing both waiting states, so the front and back reset views
                // always match states 9 and 10.
                updateViewsForState(9)
                updateViewsForState(10)
            }
            9 -> {
                dataBinding.includeFront.layoutUpload.isEnabled = true
                dataBinding.includeFront.btnRetake.visibility = View.GONE
                dataBinding.includeFront.progressBar.visibility = View.GONE
                dataBinding.includeFront.viewMask.visibility = View.VISIBLE
                dataBinding.includeFront.layoutDone.visibility = View.GONE
                dataBinding.includeFront.ivDone.visibility = View.GONE
                dataBinding.includeFront.ivPhoto.setImageResource(getFrontPlaceholderRes())
                dataBinding.includeFront.ivUpload.visibility = View.VISIBLE
                dataBinding.includeFront.tvUploadHint.visibility = View.VISIBLE
            }
            4 -> {
                dataBinding.includeFront.layoutUpload.isEnabled = false
                dataBinding.includeFront.progressBar.visibility = View.GONE
                dataBinding.includeFront.viewMask.visibility = View.GONE
                dataBinding.includeFront.ivDone.visibility = View.VISIBLE
                dataBinding.includeFront.btnRetake.visible()
                dataBinding.includeFront.layoutDone.visibility = View.VISIBLE
                DrawableUtils.loadImage(
                    dataBinding.includeFront.ivPhoto,
                    frontPhotoUri ?: ocrModuleViewModel.frontUrl,
                    getFrontPlaceholderRes()
                )
                // This overrides the visible() call above, so retake is shown only when
                // canRetakeFront allows it for the current ID type.
                dataBinding.includeFront.btnRetake.visibleIf(ocrPageViewModel.canRetakeFront(idType.type))
                dataBinding.includeFront.ivUpload.visibility = View.GONE
                dataBinding.includeFront.tvUploadHint.visibility = View.GONE
            }
            10 -> {
                dataBinding.includeBack.layoutUpload.isEnabled = true
                dataBinding.includeBack.btnRetake.visibility = View.GONE
                dataBinding.includeBack.progressBar.visibility = View.GONE
                dataBinding.includeBack.viewMask.visibility = View.VISIBLE
                dataBinding.includeBack.layoutDone.visibility = View.GONE
                dataBinding.includeBack.ivDone.visibility = View.GONE
                dataBinding.includeBack.ivPhoto.setImageResource(getBackPlaceholderRes())
                dataBinding.includeBack.ivUpload.visibility = View.VISIBLE
                dataBinding.includeBack.tvUploadHint.visibility = View.VISIBLE
            }
            8 -> {
                dataBinding.includeBack.layoutUpload.isEnabled = false
                dataBinding.includeBack.progressBar.visibility = View.GONE
                dataBinding.includeBack.viewMask.visibility = View.GONE
                dataBinding.includeBack.ivDone.visibility = View.VISIBLE
                dataBinding.includeBack.btnRetake.visibleIf(ocrPageViewModel.canRetakeBack(idType.type))
                dataBinding.includeBack.layoutDone.visibility = View.VISIBLE
                DrawableUtils.loadImage(
                    dataBinding.includeBack.ivPhoto,
                    backPhotoUri ?: ocrModuleViewModel.backUrl,
                    getBackPlaceholderRes()
                )
                dataBinding.includeBack.tvUploadHint.visibility = View.GONE
                dataBinding.includeBack.ivUpload.visibility = View.GONE
            }
            2 -> {
                dataBinding.includeFront.layoutUpload.isEnabled = false
                dataBinding.includeFront.progressBar.visibility = View.VISIBLE
                dataBinding.includeFront.viewMask.visibility = View.VISIBLE
                dataBinding.includeFront.btnRetake.visibility = View.GONE
                dataBinding.includeFront.tvUploadHint.visibility = View.GONE
                dataBinding.includeFront.ivUpload.visibility = View.GONE
                dataBinding.includeFront.ivDone.visibility = View.GONE
            }
            6 -> {
                // back
                dataBinding.includeBack.layoutUpload.isEnabled = false
                dataBinding.includeBack.progressBar.visibility = View.VISIBLE
                dataBinding.includeBack.viewMask.visibility = View.VISIBLE
                dataBinding.includeBack.ivDone.visibility = View.GONE
                dataBinding.includeBack.btnRetake.visibility = View.GONE
                dataBinding.includeBack.tvUploadHint.visibility = View.GONE
                dataBinding.includeBack.ivUpload.visibility = View.GONE
            }
        }
    }

    private fun showTypePickerIfNeeded() {
        // The picker opens on its own only when there is a real choice and no side has both a path
        // and a URL yet.
        if (ocrPageViewModel.idTypes.size < 2) return
        val frontDone = !ocrModuleViewModel.frontPath.isNullOrEmpty() && !ocrModuleViewModel.frontUrl.isNullOrEmpty()
        val backDone = !ocrModuleViewModel.backPath.isNullOrEmpty() && !ocrModuleViewModel.backUrl.isNullOrEmpty()
        val hasCompletedPhoto = frontDone || backDone
        if (!hasCompletedPhoto) {
            showIdTypePicker()
        }
    }

    private fun initIdTypeLayout() {
        val ocrIDs = ocrPageViewModel.idTypes
        if (ocrIDs.size > 1) {
            dataBinding.layoutIdTypeColumn.root.visible()
            val configField = ocrPageViewModel.idTypeField
            dataBinding.layoutIdTypeColumn.tvSelect.isEnabled = configField?.editable ?: true
            dataBinding.layoutIdTypeColumn.tvIdType.text = idType.displayName
            dataBinding.layoutIdTypeColumn.tvSelect.onClick {
                showIdTypePicker()
            }
        } else {
            dataBinding.layoutIdTypeColumn.root.gone()
        }
    }

    private fun showIdTypePicker() {
        val displayNames = ocrPageViewModel.idTypes.map { it.displayName }
        // An open sheet is not stacked again when the type is reselected or the picker is
        // reopened.
        if (pickerSheet?.isVisible == true) return
        pickerSheet = PickerBottomSheet.newInstance(
            displayNames.toArrayList(),
            idType.displayName,
            R.string.personal_info_idtype_title.resString(),
        )
        PickerBottomSheet.setOnItemSelectedListener(
            childFragmentManager,
            this,
            object : PickerBottomSheet.OnItemSelectedListener {
                override fun onItemSelected(position: Int, data: String) {
                    // Picking the type that is already selected keeps the photos. A real change
                    // clears both sides, because those photos belong to the old type.
                    if (data == idType.displayName) return
                    dataBinding.layoutIdTypeColumn.tvIdType.text = data
                    idType =
                        ocrPageViewModel.idTypes.firstOrNull { it.displayName == data } ?: idType
                    updateBackVisibility()
                    updatePhotoLabels()
                    clearPhotos()
                    ocrModuleViewModel.postStep(0)
                }
            }
        )
        pickerSheet?.show(childFragmentManager, "PickerBottomSheet")
    }

    private fun updateBackVisibility() {
        // The back card is hidden entirely for types without a back side.
        dataBinding.includeBack.root.visibility = if (idType.hasBack) View.VISIBLE else View.GONE
    }

    private fun restorePhotoState() {
        val frontPhoto = kycViewModel.userInfoForBuryPoint?.userInfo?.icFrontPhoto
        val backPhoto = kycViewModel.userInfoForBuryPoint?.userInfo?.icBackPhoto
        ocrModuleViewModel.frontPath = frontPhoto?.path
        ocrModuleViewModel.frontUrl = frontPhoto?.url
        ocrModuleViewModel.backPath = backPhoto?.path
        ocrModuleViewModel.backUrl = backPhoto?.url
        val frontDone = !ocrModuleViewModel.frontPath.isNullOrEmpty() && !ocrModuleViewModel.frontUrl.isNullOrEmpty()
        val backDone = !ocrModuleViewModel.backPath.isNullOrEmpty() && !ocrModuleViewModel.backUrl.isNullOrEmpty()
        if (frontDone) {
            ocrModuleViewModel.frontReady = false
            ocrModuleViewModel.postStep(4)
        }
        // The back is restored only for types that have a back side. Otherwise its cached photo is
        // ignored.
        if (idType.hasBack && backDone) {
            ocrModuleViewModel.backReady = false
            ocrModuleViewModel.postStep(8)
        }
        updateBackVisibility()
        // This runs after the restore, so the submit button reflects the restored photos.
        ocrModuleViewModel.updateSubmitState(idType)
    }

    private fun clearFrontPhoto() {
        // The photo is dropped only when this ID type allows a retake. The submit state is
        // recomputed either way.
        if (ocrPageViewModel.canRetakeFront(idType.type)) {
            kycViewModel.userInfoForBuryPoint?.userInfo?.icFrontPhoto = null
            ocrModuleViewModel.resetFront()
        }
        ocrModuleViewModel.updateSubmitState(idType)
    }

    private fun clearBackPhoto() {
        if (ocrPageViewModel.canRetakeBack(idType.type)) {
            kycViewModel.userInfoForBuryPoint?.userInfo?.icBackPhoto = null
            ocrModuleViewModel.resetBack()
        }
        ocrModuleViewModel.updateSubmitState(idType)
    }

    private fun clearPhotos() {
        clearFrontPhoto()
        clearBackPhoto()
    }

    private fun goNext() {
        // Analysis is skipped only when ocrAnalysis is explicitly false. A null module,
        // moduleControl or flag counts as enabled.
        val ocrAnalysisEnable = kycViewModel.creditApplicationModule?.moduleControl?.ocrAnalysis != false
        if (ocrAnalysisEnable) {
            ocrModuleViewModel.runOcrAnalysis(
                idType,
                getBusinessLine(),
                getCreditApplicationId()
            )
            // The fragment result is sent later, by the analysisResult observer, once analysis
            // succeeds.
            return
        }
        savePhotosToState()
        val args = Bundle()
        args.putBoolean("fragment_action_next", true)
        args.putSerializable("arg_id_type", idType)
        args.putString("icPhotoSource", "UPLOAD_FROM_GALLERY")
        setFragmentResult("ocr_fragment_request_gallery", args)
    }

    private fun savePhotosToState() {
        val updates = mutableMapOf<String, Any>()
        if (!ocrModuleViewModel.frontPath.isNullOrEmpty() && !ocrModuleViewModel.frontUrl.isNullOrEmpty()) {
            updates["icFrontPhoto"] = IcPhoto(ocrModuleViewModel.frontPath, ocrModuleViewModel.frontUrl)
        }
        if (!ocrModuleViewModel.backPath.isNullOrEmpty() && !ocrModuleViewModel.backUrl.isNullOrEmpty()) {
            updates["icBackPhoto"] = IcPhoto(ocrModuleViewModel.backPath, ocrModuleViewModel.backUrl)
        }
        // Nothing is written when neither side has both a path and a URL, so an existing extraData
        // is never replaced by an empty map.
        if (updates.isEmpty()) return
        // Updates are merged so that keys from other steps stay in place. Existing icFrontPhoto
        // and icBackPhoto entries are overwritten.
        if (kycViewModel.extraData == null) {
            kycViewModel.extraData = updates
        } else {
            kycViewModel.extraData?.putAll(updates)
        }
    }

    private fun getBusinessLine(): String? {
        return kycViewModel.userInfoForBuryPoint?.businessLine
    }

    private fun getCreditApplicationId(): String? {
        return kycViewModel.userInfoForBuryPoint?.creditApplicationId
    }

    private fun updatePhotoLabels() {
        // Without labels for this type, the layout's own label text is left in place.
        val labels = idType.photoLabel ?: return
        dataBinding.includeFront.tvPhotoLabel.text = labels.first
        if (idType.hasBack) {
            // The back label changes only when the type has a back side and a second label is
            // given.
            labels.second?.let { dataBinding.includeBack.tvPhotoLabel.text = it }
        }
    }

    private fun getFrontPlaceholderRes(): Int =
        drawableResId(idType.placeholderDrawable?.first)

    private fun getBackPlaceholderRes(): Int =
        drawableResId(idType.placeholderDrawable?.second)

    private fun handleError(throwable: Throwable, errorMsg: String?) {
        // Server errors only offer a re-upload from scratch. Other errors can retry goNext with
        // the current photos, or cancel to reset.
        if (throwable is AtomeHttpException) {
            CommonPopup.Builder(requireContext())
                .setContent(if (errorMsg.isNullOrEmpty()) R.string.ocr_gallery_recoginze_failed.resString() else errorMsg)
                .setConfirmText(R.string.string_re_upload.resString())
                .setShowClose(false)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setOnConfirm {
                    clearPhotos()
                    // The views are reset directly. No step is posted to ocrModuleViewModel here.
                    updateViewsForState(0)
                }.show(requireContext())
        } else {
            CommonPopup.Builder(requireContext())
                .setContent(R.string.general_network_error_popup.resString())
                .setConfirmText(R.string.try_again.resString())
                .setCancelText(R.string.paylater_cancel.resString())
                .setShowClose(false)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setOnCancel {
                    clearPhotos()
                    updateViewsForState(0)
                }
                .setOnConfirm {
                    goNext()
                }.show(requireContext())
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_ocr_gallery

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments, idType stays at the default UNK type and isRetake stays false.
        arguments?.let {
            idType =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    it.getSerializable("arg_id_type", IDType::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    it.getSerializable("arg_id_type") as IDType
                } ?: IDType("UNK", "")
            isRetake = it.getBoolean("fragment_argument_is_retake")
        }
        // Launchers must be registered before the fragment starts. A cancelled document picker
        // returns null, which is ignored.
        frontPhotoLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) {
                showPhotoPreview(uri, frontPhotoCallback(this@OcrGalleryFragment))
            }
        }

        backPhotoLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) {
                showPhotoPreview(uri, backPhotoCallback(this@OcrGalleryFragment))
            }
        }
    }

    private fun showPhotoPreview(uri: Uri, callback: (Uri?) -> Unit) {
        // The preview reports its result on childFragmentManager. That manager is separate from
        // the parent manager that receives this fragment's own result under the same key.
        // Registering again replaces the listener, so only the side picked last gets the callback.
        childFragmentManager.setFragmentResultListener("ocr_fragment_request_gallery", this) { _, bundle ->
            callback(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    bundle.getParcelable("file_uri", Uri::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    bundle.getParcelable("file_uri")
                }
            )
        }
        // The preview opens only after the listener is in place, so its result cannot be missed.
        OcrPhotoPreviewFragment.newInstance(uri).show(
            childFragmentManager,
            "OcrPhotoPreviewFragment"
        )
    }

    private fun updateComplianceViews() {
        val checkBoxData = BridgeManager.instance().configBridge().kycTipConfig()
        val pageOcrConfig =
            BridgeManager.instance().configBridge().isComplianceShown(getBusinessLine() ?: "")
        // The dash line is shown when either the KYC tip or the compliance text is visible.
        dataBinding.dashLine.visibleIf(checkBoxData.first || pageOcrConfig)
        dataBinding.layoutKycTip.root.visibleIf(checkBoxData.first)
        dataBinding.layoutKycTip.ivKycTip.setImageResource(checkBoxData.second)
        dataBinding.tvCompliance.visibleIf(pageOcrConfig)
    }

    companion object {
        fun newInstance(idType: IDType, isRetake: Boolean): OcrGalleryFragment {
            val fragment = OcrGalleryFragment()
            val args = Bundle()
            args.putSerializable("arg_id_type", idType)
            args.putBoolean("fragment_argument_is_retake", isRetake)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * A null URI from the preview does nothing. Otherwise the cached front photo is dropped and
     * faceVerified is reset before the upload starts.
     */
    private inline fun frontPhotoCallback(
        fragment: OcrGalleryFragment
    ): (Uri?) -> Unit = { uri ->
        if (uri != null) {
            fragment.frontPhotoUri = uri
            fragment.kycViewModel.userInfoForBuryPoint?.userInfo?.icFrontPhoto = null
            fragment.ocrModuleViewModel.faceVerified = false
            fragment.ocrPageViewModel.uploadPhoto(uri, fragment.idType.type)
        }
    }

    /**
     * This mirrors the front callback, but for the back side it clears analysisEnabled instead of
     * faceVerified.
     */
    private inline fun backPhotoCallback(
        fragment: OcrGalleryFragment
    ): (Uri?) -> Unit = { uri ->
        if (uri != null) {
            fragment.backPhotoUri = uri
            fragment.kycViewModel.userInfoForBuryPoint?.userInfo?.icBackPhoto = null
            fragment.ocrModuleViewModel.analysisEnabled = false
            fragment.ocrPageViewModel.uploadPhoto(uri, fragment.idType.type)
        }
    }
}
