/*
 * Lets the user pick photos of the front and, where the ID type has one, the back of an ID
 * document from device storage, preview them, and send them on for OCR or straight back to the
 * host screen. Each picked Uri goes through a preview dialog and then to a picked-photo handler,
 * while a step number from the fragment-scoped OcrModuleViewModel drives which views each side
 * shows. Photo paths and URLs are kept in that view model and mirrored into the activity-scoped
 * KycViewModel cache, so a new instance can rebuild the finished state. Changing the ID type or
 * hitting an error wipes both sides. The final outcome goes to the parent fragment manager as a
 * fragment result.
 */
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
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.bridge.BridgeManager
import com.briretia.core.bridge.bean.IDType
import com.briretia.core.network.exception.AtomeHttpException
import com.briretia.core.utils.gone
import com.briretia.core.utils.clickWithDebounce
import com.briretia.core.utils.resString
import com.briretia.core.utils.toResId
import com.briretia.core.utils.visible
import com.briretia.core.utils.visibleIf
import com.briretia.core.view.CommonPopup
import com.briretia.paylater.deeplink.toPickerOptions
import com.briretia.paylater.moudle.kyc.newocr.vm.OcrPageViewModel
import com.briretia.paylater.moudle.kyc.ocr.OcrModuleViewModel
import com.briretia.paylater.moudle.kyc.KycViewModel
import databinding.FragmentOcrGalleryBinding
import app.image.loadInto
import picker.PickerBottomSheet
import proto.ActionOuterClass
import timber.log.Timber

class OcrGalleryFragment : BaseBindingFragment2<FragmentOcrGalleryBinding>() {

    /**
     * Kept so a second tap while the sheet is visible does not stack another picker on top.
     */
    private var pickerSheet: PickerBottomSheet? = null
    /**
     * Both launchers are assigned in onCreate; the click listeners in initViewBinding assume they
     * already exist.
     */
    private lateinit var frontPhotoLauncher: ActivityResultLauncher<Array<String>>
    private lateinit var backPhotoLauncher: ActivityResultLauncher<Array<String>>
    /**
     * Set by the photo callbacks once a preview is accepted; step 4 and step 8 prefer this local
     * Uri over the stored URL when drawing the photo.
     */
    internal var frontPhotoUri: Uri? = null
    internal var backPhotoUri: Uri? = null
    /**
     * Read from arguments in onCreate, or replaced from the picker; every analytics event, label,
     * placeholder and submit check uses the current value.
     */
    internal var idType: IDType = IDType("UNK", "")
        private set
    /**
     * True when the host asks for a fresh attempt; initData then wipes both sides before restoring
     * state.
     */
    private var isRetake = false
    private val kycViewModel by activityViewModels<KycViewModel>()
    private val ocrPageViewModel by activityViewModels<OcrPageViewModel>()
    /**
     * Scoped to this fragment, unlike the two activity-scoped models, so its paths and URLs are
     * rebuilt from KycViewModel in restorePhotoState.
     */
    internal val ocrModuleViewModel by viewModels<OcrModuleViewModel>()

    override fun initViewBinding(binding: FragmentOcrGalleryBinding) {
        AnalyticsTracker.track(
            ActionOuterClass.Action.EnterSubPage,
            params = mapOf("subPage" to "UploadPhoto")
        )
        // Runs before the click listeners are set, using the idType already read in onCreate.
        updatePhotoLabels()

        dataBinding.includeFront.layoutUpload.clickWithDebounce {
            // The document picker is limited to JPEG and PNG MIME types; a cancelled pick returns
            // a null Uri, which the launcher callback ignores.
            frontPhotoLauncher.launch(arrayOf("image/jpeg", "image/jpg", "image/png"))
            AnalyticsTracker.track(
                ActionOuterClass.Action.TakeUploadPhotoClick,
                params = mapOf(
                    "side" to "front",
                    "IDType" to idType.type
                )
            )
        }

        dataBinding.includeBack.layoutUpload.clickWithDebounce {
            backPhotoLauncher.launch(arrayOf("image/jpeg", "image/jpg", "image/png"))
            AnalyticsTracker.track(
                ActionOuterClass.Action.TakeUploadPhotoClick,
                params = mapOf(
                    "side" to "back",
                    "IDType" to idType.type
                )
            )
        }

        dataBinding.includeFront.btnRetake.clickWithDebounce {
            // Writes back a copy of the cached front photo with its url cleared, so the entry no
            // longer counts as finished. clearFrontPhoto below then removes it outright when the
            // type allows a front retake.
            kycViewModel.getFrontPhoto()?.let { kycViewModel.getIcPhotoCache()?.put("icFrontPhoto", it.copy(url = null)) }
            it.visibility = View.GONE
            ocrModuleViewModel.setFaceVerified(false)
            // Paired with restorePhotoState, which sets this false when a finished front is
            // restored.
            ocrModuleViewModel.setFrontReady(true)
            clearFrontPhoto()
            // Resets the front views to the waiting layout before the picker opens, so a cancelled
            // pick leaves an empty slot rather than the old photo.
            ocrModuleViewModel.postStep(9)
            frontPhotoLauncher.launch(arrayOf("image/jpeg", "image/jpg", "image/png"))
            AnalyticsTracker.track(
                ActionOuterClass.Action.RetakeClick,
                params = mapOf(
                    "side" to "front",
                    "IDType" to idType.type
                )
            )
        }

        dataBinding.includeBack.btnRetake.clickWithDebounce {
            // Same sequence as the front retake, but for the back side, its cache key and step 10.
            kycViewModel.getBackPhoto()?.let { kycViewModel.getIcPhotoCache()?.put("icBackPhoto", it.copy(url = null)) }
            it.visibility = View.GONE
            ocrModuleViewModel.setAnalysisEnabled(false)
            ocrModuleViewModel.setBackReady(true)
            clearBackPhoto()
            ocrModuleViewModel.postStep(10)
            backPhotoLauncher.launch(arrayOf("image/jpeg", "image/jpg", "image/png"))
            AnalyticsTracker.track(
                ActionOuterClass.Action.RetakeClick,
                params = mapOf(
                    "side" to "back",
                    "IDType" to idType.type
                )
            )
        }

        // 上传， 进行OCR
        dataBinding.btnNext.clickWithDebounce {
            AnalyticsTracker.track(ActionOuterClass.Action.NextClick)
            goNext()
        }
    }

    /**
     * Order matters: the ID type row is built first, an optional wipe comes next, then saved
     * photos are restored, and only then does the type picker decide whether to open.
     */
    override fun initData() {
        initIdTypeLayout()
        if (isRetake) {
            clearPhotos()
            // Step 0 puts both sides back in the waiting layout.
            ocrModuleViewModel.postStep(0)
        }
        restorePhotoState()
        showTypePickerIfNeeded()

        // The observer is tied to the fragment, not its view, so updateViewsForState can run
        // whenever a step is posted.
        ocrModuleViewModel.getStepStatus().observe(this) {
            // 界面显示
            updateViewsForState(it)
            Timber.tag("OcrModuleViewModel").d("Status->:$it")
        }
        // Any upload failure discards both sides and returns the whole screen to the waiting
        // state.
        ocrModuleViewModel.getUploadFailed().observe(this) {
            clearPhotos()
            ocrModuleViewModel.postStep(0)
        }
        // Reached after ocrAnalysis in goNext succeeds. It persists the photos and builds the same
        // result bundle as the no-analysis branch of goNext, so both places must use the same
        // keys.
        ocrModuleViewModel.getAnalysisResult().observe(this) { data ->
            kycViewModel.updateOcrInfo(data)
            savePhotosToState()
            val args = Bundle()
            args.putBoolean("fragment_action_next", true)
            args.putSerializable("fragment_argument_id_type", idType)
            args.putString("icPhotoSource", "UPLOAD_FROM_GALLERY")
            setFragmentResult("fragment_request_key_camera_gallery", args)
        }
        ocrModuleViewModel.getErrorEvent().observe(this) { (throwable, message) ->
            handleError(throwable, message)
        }
        ocrModuleViewModel.getSubmitEnabled().observe(this) { enabled ->
            dataBinding.btnNext.isEnabled = enabled
        }
        ocrModuleViewModel.getProcessing().observe(this) { }

        updateComplianceViews()
    }

    // Steps: -1/0 reset both sides, 2/6 analysing front/back, 4/8 front/back done, 9/10 waiting for front/back.
    internal fun updateViewsForState(step: Int) {
        // Each step touches only one side's views, so front and back keep independent states. For
        // example, posting 4 and then 6 shows a finished front and a back under a progress bar.
        when (step) {
            -1, 0 -> {
                // Reset is done by drawing the two waiting states, 9 and 10, in turn.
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
                // A photo picked in this session wins. After a restore frontPhotoUri is null, so
                // the stored URL is loaded, with the placeholder for the current ID type as
                // fallback.
                dataBinding.includeFront.ivPhoto.loadInto(
                    frontPhotoUri ?: ocrModuleViewModel.getFrontUrl(),
                    getFrontPlaceholderRes()
                )
                // Whatever the earlier visible() call set, this line decides the retake button by
                // whether the current type allows a front retake.
                dataBinding.includeFront.btnRetake.visibleIf(ocrPageViewModel.isFrontRetakable(idType.type))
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
                dataBinding.includeBack.btnRetake.visibleIf(ocrPageViewModel.isBackRetakable(idType.type))
                dataBinding.includeBack.layoutDone.visibility = View.VISIBLE
                dataBinding.includeBack.ivPhoto.loadInto(
                    backPhotoUri ?: ocrModuleViewModel.getBackUrl(),
                    getBackPlaceholderRes()
                )
                dataBinding.includeBack.tvUploadHint.visibility = View.GONE
                dataBinding.includeBack.ivUpload.visibility = View.GONE
            }
            // The photo view is left as it is, so the picked image stays under the mask while the
            // progress bar runs.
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
        // With fewer than two ID types there is nothing to choose, so no picker opens.
        if (ocrPageViewModel.getIdTypes().size < 2) return
        // A side counts as finished only when both its path and its URL are non-empty; a path with
        // no URL, as left by a retake, does not.
        val frontDone = !ocrModuleViewModel.getFrontPath().isNullOrEmpty() && !ocrModuleViewModel.getFrontUrl().isNullOrEmpty()
        val backDone = !ocrModuleViewModel.getBackPath().isNullOrEmpty() && !ocrModuleViewModel.getBackUrl().isNullOrEmpty()
        val hasCompletedPhoto = frontDone || backDone
        // Opens the picker on entry only when no side is finished, so restored photos are never
        // wiped by a forced type choice.
        if (!hasCompletedPhoto) {
            showIdTypePicker()
        }
    }

    private fun initIdTypeLayout() {
        val ocrIDs = ocrPageViewModel.getIdTypes()
        if (ocrIDs.size > 1) {
            dataBinding.layoutIdTypeColumn.root.visible()
            val configField = kycViewModel.getIdTypeField()
            // A missing config field leaves the change button enabled; only an explicit editable =
            // false turns it off.
            dataBinding.layoutIdTypeColumn.tvChangeIdType.isEnabled = configField?.editable ?: true
            dataBinding.layoutIdTypeColumn.tvIdTypeName.text = idType.displayName
            dataBinding.layoutIdTypeColumn.tvChangeIdType.clickWithDebounce {
                showIdTypePicker()
            }
        } else {
            dataBinding.layoutIdTypeColumn.root.gone()
        }
    }

    private fun showIdTypePicker() {
        val displayNames = ocrPageViewModel.getIdTypes().map { it.displayName }
        if (pickerSheet?.isVisible == true) return
        // The picker lists display names and preselects the current one. The selected name is
        // later matched back to an IDType by display name.
        pickerSheet = PickerBottomSheet.newInstance(
            displayNames.toPickerOptions(),
            idType.displayName,
            R.string.personal_info_idtype_title.resString(),
        )
        PickerBottomSheet.setOnItemSelectedListener(
            childFragmentManager,
            this,
            object : PickerBottomSheet.OnItemSelectedListener {
                override fun onItemSelected(position: Int, data: String) {
                    // Choosing the type already in use keeps the current photos.
                    if (data == idType.displayName) return
                    dataBinding.layoutIdTypeColumn.tvIdTypeName.text = data
                    idType =
                        ocrPageViewModel.getIdTypes().firstOrNull { it.displayName == data } ?: idType
                    updateBackVisibility()
                    updatePhotoLabels()
                    // Photos belong to one ID type, so a new type drops both cached sides and both
                    // view model sides before the submit state is recomputed for it.
                    kycViewModel.getIcPhotoCache()?.remove("icFrontPhoto")
                    kycViewModel.getIcPhotoCache()?.remove("icBackPhoto")
                    ocrModuleViewModel.resetFront()
                    ocrModuleViewModel.resetBack()
                    ocrModuleViewModel.updateSubmitState(idType)
                    ocrModuleViewModel.postStep(0)
                }
            }
        )
        pickerSheet?.show(childFragmentManager, "PickerBottomSheet")
    }

    private fun updateBackVisibility() {
        // Types without a back side hide the whole back slot.
        dataBinding.includeBack.root.visibility = if (idType.hasBack) View.VISIBLE else View.GONE
    }

    /**
     * Copies the activity-level photo record into the fragment-scoped view model, then posts the
     * finished step for each complete side.
     */
    private fun restorePhotoState() {
        val frontPhoto = kycViewModel.getFrontPhoto()
        val backPhoto = kycViewModel.getBackPhoto()
        ocrModuleViewModel.setFrontPath(frontPhoto?.path)
        ocrModuleViewModel.setFrontUrl(frontPhoto?.url)
        ocrModuleViewModel.setBackPath(backPhoto?.path)
        ocrModuleViewModel.setBackUrl(backPhoto?.url)
        val frontDone = !ocrModuleViewModel.getFrontPath().isNullOrEmpty() && !ocrModuleViewModel.getFrontUrl().isNullOrEmpty()
        val backDone = !ocrModuleViewModel.getBackPath().isNullOrEmpty() && !ocrModuleViewModel.getBackUrl().isNullOrEmpty()
        if (frontDone) {
            ocrModuleViewModel.setFrontReady(false)
            ocrModuleViewModel.postStep(4)
        }
        // A finished back is restored only when the current type has a back. For example, a back
        // record with type hasBack = false is left in the waiting state.
        if (idType.hasBack && backDone) {
            ocrModuleViewModel.setBackReady(false)
            ocrModuleViewModel.postStep(8)
        }
        updateBackVisibility()
        ocrModuleViewModel.updateSubmitState(idType)
    }

    internal fun clearFrontPhoto() {
        // When the type does not allow a front retake, the cached photo and view model state are
        // kept, and only the submit state is recomputed.
        if (ocrPageViewModel.isFrontRetakable(idType.type)) {
            kycViewModel.getIcPhotoCache()?.remove("icFrontPhoto")
            ocrModuleViewModel.resetFront()
        }
        ocrModuleViewModel.updateSubmitState(idType)
    }

    internal fun clearBackPhoto() {
        if (ocrPageViewModel.isBackRetakable(idType.type)) {
            kycViewModel.getIcPhotoCache()?.remove("icBackPhoto")
            ocrModuleViewModel.resetBack()
        }
        ocrModuleViewModel.updateSubmitState(idType)
    }

    private fun clearPhotos() {
        clearFrontPhoto()
        clearBackPhoto()
    }

    private fun goNext() {
        // Analysis runs unless the module control sets ocrAnalysis to false; a null module or a
        // null control also counts as enabled.
        val ocrAnalysisEnable = kycViewModel.currentModule?.moduleControl?.ocrAnalysis != false
        if (ocrAnalysisEnable) {
            ocrModuleViewModel.ocrAnalysis(
                idType,
                getBusinessLine(),
                getCreditApplicationId()
            )
            // The result bundle is sent later by the analysis-result observer in initData, or an
            // error popup is shown through handleError.
            return
        }
        savePhotosToState()
        val args = Bundle()
        args.putBoolean("fragment_action_next", true)
        args.putSerializable("fragment_argument_id_type", idType)
        args.putString("icPhotoSource", "UPLOAD_FROM_GALLERY")
        setFragmentResult("fragment_request_key_camera_gallery", args)
    }

    private fun savePhotosToState() {
        // Holds only sides that have both a path and a URL, keyed as "icFrontPhoto" and
        // "icBackPhoto".
        val updates = mutableMapOf<String, Any>()
        if (!ocrModuleViewModel.getFrontPath().isNullOrEmpty() && !ocrModuleViewModel.getFrontUrl().isNullOrEmpty()) {
            updates["icFrontPhoto"] = IcPhoto(ocrModuleViewModel.getFrontPath(), ocrModuleViewModel.getFrontUrl())
        }
        if (!ocrModuleViewModel.getBackPath().isNullOrEmpty() && !ocrModuleViewModel.getBackUrl().isNullOrEmpty()) {
            updates["icBackPhoto"] = IcPhoto(ocrModuleViewModel.getBackPath(), ocrModuleViewModel.getBackUrl())
        }
        // With no finished side the existing cache is left untouched rather than emptied.
        if (updates.isEmpty()) return
        if (kycViewModel.getIcPhotoCache() == null) {
            // The first save hands this map over as the cache; later saves merge into it,
            // replacing entries with the same key.
            kycViewModel.setIcPhotoCache(updates)
        } else {
            kycViewModel.getIcPhotoCache()?.putAll(updates)
        }
    }

    internal fun getBusinessLine(): String? {
        // Both getters return null when KycViewModel has no user info.
        return kycViewModel.userInfoForBuryPoint?.businessLine
    }

    internal fun getCreditApplicationId(): String? {
        return kycViewModel.userInfoForBuryPoint?.creditApplicationId
    }

    private fun updatePhotoLabels() {
        // With no label pair the layout's default texts stay. The back label is set only when the
        // type has a back and the second label is not null.
        val labels = idType.photoLabel ?: return
        dataBinding.includeFront.tvPhotoLabel.text = labels.first
        if (idType.hasBack) {
            labels.second?.let { dataBinding.includeBack.tvPhotoLabel.text = it }
        }
    }

    /**
     * The placeholder pair belongs to the ID type, so the empty-slot image changes with the
     * selected type.
     */
    private fun getFrontPlaceholderRes(): Int =
        idType.placeholderDrawable?.first.toResId()

    private fun getBackPlaceholderRes(): Int =
        idType.placeholderDrawable?.second.toResId()

    private fun handleError(throwable: Throwable?, errorMsg: String?) {
        // For an AtomeHttpException the server message is shown, or a fixed OCR failure text when
        // the message is null or empty. The only button clears both sides.
        if (throwable is AtomeHttpException) {
            CommonPopup.Builder(requireContext())
                .setContent(if (errorMsg.isNullOrEmpty()) R.string.ocr_gallery_recoginze_failed.resString() else errorMsg)
                .setConfirmText(R.string.string_re_upload.resString())
                .setCancelable(false)
                .setOnConfirmListener {
                    clearPhotos()
                    // Views are redrawn directly as step 0 without posting a new step to the view
                    // model.
                    updateViewsForState(0)
                }.show(requireContext())
        } else {
            // Any other error is treated as a network problem: confirm calls goNext again with the
            // same photos, and cancel wipes both sides.
            CommonPopup.Builder(requireContext())
                .setContent(R.string.general_network_error_popup.resString())
                .setConfirmText(R.string.try_again.resString())
                .setCancelText(R.string.paylater_cancel.resString())
                .setCancelable(false)
                .setOnCancelListener {
                    clearPhotos()
                    updateViewsForState(0)
                }
                .setOnConfirmListener {
                    goNext()
                }.show(requireContext())
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_ocr_gallery

    /**
     * Launchers must be registered before the fragment reaches STARTED, which is why they are
     * created here and not in a click handler.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            idType =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    it.getSerializable("arg_id_type", IDType::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    it.getSerializable("arg_id_type") as IDType
                } ?: IDType("UNK", "")
            // Read from the same keys that newInstance writes.
            isRetake = it.getBoolean("fragment_argument_is_retake")
        }
        frontPhotoLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) {
                // A chosen file is first shown in a preview dialog; only a Uri the preview returns
                // reaches the front callback.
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
        // The preview reports its result on childFragmentManager, under its own key. This
        // fragment's result goes to the parent manager under "fragment_request_key_camera_gallery".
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
        OcrPhotoPreviewFragment.newInstance(uri).show(
            childFragmentManager,
            "OcrPhotoPreviewFragment"
        )
    }

    private fun updateComplianceViews() {
        // kycTipConfig gives a pair: whether to show the KYC tip, and the image resource for it.
        val checkBoxData = BridgeManager.getInstance().appBridge().kycTipConfig()
        val pageOcrConfig =
            BridgeManager.getInstance().getAppConfig().isComplianceShown(getBusinessLine() ?: "")
        // The divider is shown when either the tip or the compliance text is shown.
        dataBinding.dashLine.visibleIf(checkBoxData.first || pageOcrConfig)
        dataBinding.layoutKycTip.root.visibleIf(checkBoxData.first)
        dataBinding.layoutKycTip.ivKycTip.setImageResource(checkBoxData.second)
        dataBinding.tvCompliance.visibleIf(pageOcrConfig)
    }

    companion object {
        /**
         * Packs the ID type and retake flag under the argument keys that onCreate reads.
         */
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
     * Builds the handler for a front photo confirmed in the preview. A null Uri does nothing, and
     * a new photo drops the cached front entry and the face check before
     * OcrGalleryFragmentFrontPhotoPicked takes over.
     */
    private inline fun frontPhotoCallback(
        fragment: OcrGalleryFragment
    ): (Uri?) -> Unit = { uri ->
        if (uri != null) {
            fragment.frontPhotoUri = uri
            fragment.kycViewModel.getIcPhotoCache()?.remove("icFrontPhoto")
            fragment.ocrModuleViewModel.setFaceVerified(false)
            OcrGalleryFragmentFrontPhotoPicked(fragment)(uri)
        }
    }

    /**
     * Back-side counterpart of frontPhotoCallback: it stores the Uri, drops the cached back entry
     * and switches analysis off before OcrGalleryFragmentBackPhotoPicked takes over.
     */
    private inline fun backPhotoCallback(
        fragment: OcrGalleryFragment
    ): (Uri?) -> Unit = { uri ->
        if (uri != null) {
            fragment.backPhotoUri = uri
            fragment.kycViewModel.getIcPhotoCache()?.remove("icBackPhoto")
            fragment.ocrModuleViewModel.setAnalysisEnabled(false)
            OcrGalleryFragmentBackPhotoPicked(fragment)(uri)
        }
    }
}
