/*
 * Shows a bottom sheet of share channels for a ShareConfig, first in a text/link mode and, after
 * the SHARE_IMAGE channel is tapped, in an image mode that shows the share image above its own
 * channel row. The companion's show packs the config and a result key into the arguments, onCreate
 * reads them back, and onViewCreated binds the views and then renders text mode. Each channel
 * group becomes one horizontal RecyclerView. A tap is tracked, reported to the parent page as a
 * fragment result, and then either switches mode, saves the image in a coroutine, or hands off to
 * ShareExecutor and dismisses. shareMode is the shared state read by the analytics params and by
 * the divider logic.
 */
package com.briretia.paylater.share.ui

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.briretia.commonbiz.R
import com.briretia.commonbiz.mvvm.base.BaseBottomSheetDialogFragment
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.utils.RoundedBorderTransformation
import com.briretia.core.utils.StringUtils
import com.briretia.core.utils.ToastType
import com.briretia.core.utils.ToastUtils
import com.briretia.paylater.share.executor.ShareTargetType
import com.briretia.paylater.utils.loadImage
import com.blankj.utilcode.util.ScreenUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.FitCenter
import androidx.core.view.updateLayoutParams
import shareexecutor.ShareExecutor
import sharemodel.ShareChannel
import sharemodel.ShareConfig
import kotlinx.coroutines.launch
import proto.ActionOuterClass
import timber.log.Timber

/**
 * Bottom sheet whose whole content depends on the ShareConfig argument, and which reports channel
 * taps through the fragment result API rather than through callbacks.
 */
class ShareBottomSheetDialog : BaseBottomSheetDialogFragment() {

    companion object {
        /**
         * Bundle key under which show stores the Parcelable config and onCreate reads it back.
         */
        private const val ARG_CONFIG = "ARG_CONFIG"
        private const val ARG_RESULT_REQUEST_KEY = "ARG_RESULT_REQUEST_KEY"
        /**
         * Fragment tag used when the dialog is added to the FragmentManager.
         */
        private const val TAG = "ShareBottomSheetDialog"

        /**
         * Show the share bottom sheet.
         * @param fragmentManager FragmentManager to add the dialog to
         * @param config ShareConfig containing share data and configuration
         * @param resultRequestKey FragmentResult request key used to notify the parent page.
         */
        fun show(
            fragmentManager: FragmentManager,
            config: ShareConfig,
            resultRequestKey: String = "SHARE_CHANNEL_CLICK_REQUEST_KEY",
        ) {
            // Only skip if state is already saved or destroyed.
            if (fragmentManager.isStateSaved || fragmentManager.isDestroyed) {
                Timber.w("ShareBottomSheetDialog show skipped: fragmentManager is state saved or destroyed")
                return
            }
            // show commits a fragment transaction, so an IllegalStateException raised there is
            // caught and logged instead of reaching the caller.
            try {
                ShareBottomSheetDialog().apply {
                    arguments = Bundle().apply {
                        // ShareConfig must be Parcelable; onCreate reads it back with the same
                        // key, and dismisses the sheet if the value is absent.
                        putParcelable(ARG_CONFIG, config)
                        putString(ARG_RESULT_REQUEST_KEY, resultRequestKey)
                    }
                }.show(fragmentManager, TAG)
            } catch (e: IllegalStateException) {
                Timber.e(e, "ShareBottomSheetDialog show failed")
            }
        }
    }

    /**
     * Display mode of the bottom sheet.
     */
    private enum class ShareMode {
        /**
         * Text/link panel, reported to analytics as "TEXT_LINK".
         */
        DEFAULT,
        IMAGE,
    }

    // Configuration passed from caller
    private lateinit var config: ShareConfig

    /** FragmentResult request key used to notify the parent page on channel click. */
    private var resultRequestKey = "SHARE_CHANNEL_CLICK_REQUEST_KEY"

    // UI components
    private lateinit var tvTitle: TextView
    private lateinit var glivBonusImage: ImageView
    private lateinit var nsvShareImageContainer: NestedScrollView
    private lateinit var ivShareImage: ImageView
    private lateinit var llChannelsContainer: LinearLayout
    /**
     * Built lazily, so no saver exists until the first SAVE_IMAGE tap reads this property inside
     * the save coroutine.
     */
    private val imageSaver: ShareImageGallerySaver by lazy { createImageSaver() }

    // State
    private var isImageOverflowing = false
    /**
     * True while a gallery save coroutine is running; saveShareImage drops further save taps until
     * it is reset.
     */
    private var isSaving = false
    /**
     * Current panel mode; buildShareChannelParams, buildSharePanelParams and
     * updateDividerVisibility all read it, so it must be set before any of them runs.
     */
    private var shareMode = ShareMode.DEFAULT

    /**
     * Caps the sheet's maximum height at the screen height. The cap is skipped when the activity
     * is gone, finishing or destroyed, or when the reported height is not positive.
     */
    override fun setupBottomSheet(bottomSheet: FrameLayout) {
        val activity = activity ?: return
        if (!activity.isFinishing && !activity.isDestroyed) {
            val screenHeight = ScreenUtils.getScreenHeight()
            if (screenHeight > 0) {
                // Material 1.4 (the version built here) has no BottomSheetBehavior.maxHeight, so
                // the sheet's frame itself is capped.
                if (bottomSheet.height > screenHeight) bottomSheet.updateLayoutParams { height = screenHeight }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A dialog recreated from saved state dismisses itself at once instead of rebuilding its
        // panel.
        if (savedInstanceState != null) {
            dismissAllowingStateLoss()
            return
        }
        // On API 33 and above the typed getParcelable overload is used; older releases fall back
        // to the deprecated untyped call.
        val parsedConfig = arguments?.let { args ->
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                args.getParcelable(ARG_CONFIG, ShareConfig::class.java)
            } else {
                @Suppress("DEPRECATION")
                args.getParcelable<ShareConfig>(ARG_CONFIG)
            }
        }
        // Without a readable config there is nothing to render, so the sheet closes.
        if (parsedConfig == null) {
            dismissAllowingStateLoss()
            return
        }
        config = parsedConfig
        // A missing key falls back to the same default that show uses.
        resultRequestKey = arguments?.getString(ARG_RESULT_REQUEST_KEY)
            ?: "SHARE_CHANNEL_CLICK_REQUEST_KEY"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.dialog_share_bottom_sheet, container, false)

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        // A sheet that is already dismissing has no config, so it renders nothing.
        if (!::config.isInitialized) return
        // initViews must run first, because showTextMode writes to the lateinit views it assigns.
        initViews(view)
        showTextMode()
    }

    private fun initViews(view: View) {
        tvTitle = view.findViewById(R.id.tv_share_title)
        glivBonusImage = view.findViewById(R.id.gliv_bonus_image)
        nsvShareImageContainer = view.findViewById(R.id.nsv_share_image_container)
        ivShareImage = view.findViewById(R.id.iv_share_image)
        llChannelsContainer = view.findViewById(R.id.ll_share_channels_container)

        // Re-checks whether the image overflows each time the scroll container is laid out, for
        // example after Glide fills the image view and its height changes.
        nsvShareImageContainer.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            updateDividerVisibility()
        }
    }

    // =========================================================================
    // Channel Resolution
    // =========================================================================

    /**
     * Resolve the [ShareTargetType] for a given channel code.
     *
     * Special cases:
     * - SAVE_IMAGE → IMAGE
     * - SHARE_IMAGE → IMAGE
     * - Other channels fall back to the current page mode (IMAGE or TEXT).
     */
    private fun resolveShareTargetType(code: String, imageMode: Boolean): ShareTargetType = when (code) {
        "SHARE_IMAGE" -> ShareTargetType.IMAGE
        "SAVE_IMAGE" -> ShareTargetType.IMAGE
        else -> if (imageMode) ShareTargetType.IMAGE else ShareTargetType.TEXT
    }

    /**
     * Create the gallery saver used for SAVE_IMAGE.
     */
    private fun createImageSaver(): ShareImageGallerySaver = ShareImageGallerySaver()

    /**
     * Show save result toast.
     */
    private fun showSaveResult(result: ShareImageGallerySaver.SaveResult) {
        // Every SaveResult other than SUCCESS shows the failure toast.
        when (result) {
            ShareImageGallerySaver.SaveResult.SUCCESS -> ToastUtils.show(
                StringUtils.getString(R.string.saved_successfully),
                ToastType.SUC,
            )

            else -> ToastUtils.show(
                StringUtils.getString(R.string.failed_to_save),
                ToastType.FAIL,
            )
        }
    }

    // =========================================================================
    // RecyclerView Adapter
    // =========================================================================

    private fun createChannelList(channels: List<ShareChannel>, imageMode: Boolean, lineNumber: Int): RecyclerView {
        val adapter = ShareChannelRowAdapter()
        adapter.setList(channels)
        // The click lambda looks up the tapped item by position and casts it to ShareChannel. It
        // also passes along this row's imageMode and lineNumber, so the handler knows which panel
        // and row the tap came from.
        adapter.setOnItemClickListener { _, _, pos ->
            onChannelSelected(adapter.getItem(pos) as ShareChannel, imageMode, lineNumber, pos)
        }

        // Each row scrolls horizontally without overscroll glow; SpacingItemDecoration pads the
        // first and last items at the edges.
        val recyclerView = RecyclerView(requireContext()).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            overScrollMode = RecyclerView.OVER_SCROLL_NEVER
            addItemDecoration(SpacingItemDecoration())
            this.adapter = adapter
        }

        // A RecyclerView created here is not yet attached, so it usually has no width. In that
        // case spacing is computed on the first layout pass, when its real width is known.
        if (recyclerView.isLaidOut && !recyclerView.isLayoutRequested) {
            // Already laid out — calculate and apply spacing immediately
            updateItemSpacing(recyclerView, adapter)
        } else {
            // Wait for next layout pass to get actual width
            recyclerView.addOnLayoutChangeListener(
                object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int,
                    ) {
                        // The listener removes itself before doing its work, so spacing is
                        // computed once per list rather than on every later layout.
                        v.removeOnLayoutChangeListener(this)
                        updateItemSpacing(recyclerView, adapter)
                    }
                },
            )
        }
        return recyclerView
    }

    // =========================================================================
    // Channel Selection Logic
    // =========================================================================

    /**
     * Handle channel selection. Routes to the appropriate handler based on channel type.
     */
    private fun onChannelSelected(channel: ShareChannel, imageMode: Boolean, lineNumber: Int, index: Int) {
        // The checks compare against false so that a null activity also returns: with activity
        // null, activity?.isFinishing is null, and null != false is true.
        if (!isAdded || activity?.isFinishing != false || activity?.isDestroyed != false) return
        // Tracking runs before any mode switch, so the shareType sent is the mode the tap happened
        // in.
        trackChannelClick(channel, lineNumber, index)

        val code = channel.code
        val targetType = resolveShareTargetType(code, imageMode)

        // Send result for all channels except SHARE_IMAGE.
        if (code != "SHARE_IMAGE") {
            sendChannelResult(code, targetType)
        }

        when (code) {
            "SHARE_IMAGE" -> {
                // The sheet stays open and is re-rendered in image mode.
                showImageMode()
                return
            }

            "SAVE_IMAGE" -> {
                // Dismissal happens inside saveShareImage: after the save finishes, or at once
                // when there is no image.
                saveShareImage()
                return
            }

            else -> {
                // Normal share channels
                ShareExecutor.execute(requireActivity(), code, config.content, if (imageMode) ShareTargetType.IMAGE else ShareTargetType.TEXT)
                // The sheet closes right after the share is handed to ShareExecutor.
                dismissAllowingStateLoss()
                return
            }
        }
    }

    /**
     * Works on a copy of config.params, so the caller's map is never changed. The fixed keys
     * overwrite any same-named keys from the caller. lineNumber and index are zero-based: the
     * third item of the second row gives "1" and "2".
     */
    private fun buildShareChannelParams(channel: ShareChannel, lineNumber: Int, index: Int): Map<String, String> {
        val eventParams = config.params.toMutableMap()
        eventParams["channel"] = channel.code
        eventParams["url"] = config.content.url
        eventParams["shareType"] = shareModeToString(shareMode)
        eventParams["lineNumber"] = lineNumber.toString()
        eventParams["index"] = index.toString()
        return eventParams
    }

    /**
     * Same copy-then-overwrite approach as the channel params, but with only shareType and url
     * added.
     */
    private fun buildSharePanelParams(): Map<String, String> {
        val eventParams = config.params.toMutableMap()
        eventParams["shareType"] = shareModeToString(shareMode)
        eventParams["url"] = config.content.url
        return eventParams
    }

    // =========================================================================
    // Image Mode
    // =========================================================================

    private fun updateDividerVisibility() {
        val scrollView = nsvShareImageContainer
        val scrollContent = scrollView.getChildAt(0)
        // Uses measured sizes, so results are only meaningful after a layout pass; a zero
        // container height counts as not overflowing.
        val containerHeight = nsvShareImageContainer.measuredHeight

        // Show divider only when in IMAGE mode AND image content is scrollable (overflows)
        val isScrollable = shareMode == ShareMode.IMAGE &&
            scrollContent != null &&
            containerHeight > 0 &&
            scrollContent.measuredHeight > containerHeight

        // The background is only changed when the overflow state flips, not on every layout. For
        // example, content 1200 px tall in an 800 px container in IMAGE mode turns the top-line
        // background on; switching back to DEFAULT clears it.
        if (isScrollable != isImageOverflowing) {
            isImageOverflowing = isScrollable
            if (isScrollable) {
                llChannelsContainer.setBackgroundResource(R.drawable.layer_white_top_line)
            } else {
                llChannelsContainer.background = null
            }
        }
    }

    // =========================================================================
    // Image Save
    // =========================================================================

    private fun saveShareImage() {
        // Drops repeat taps while an earlier save is still running.
        if (isSaving) return

        val imageUri = config.content.imageUri
        // Without an image URI there is nothing to save, so the failure toast is shown and the
        // sheet closes.
        if (imageUri == null) {
            ToastUtils.show(StringUtils.getString(R.string.failed_to_save), ToastType.FAIL)
            dismissAllowingStateLoss()
            return
        }

        isSaving = true
        // lifecycleScope ties the coroutine to this fragment, so it is cancelled if the fragment
        // is destroyed before the save returns.
        lifecycleScope.launch {
            val saver = imageSaver
            val result = saver.saveFromFragment(this@ShareBottomSheetDialog, imageUri)
            // Reset before the toast and dismissal, so a save that completes normally never leaves
            // the flag stuck.
            isSaving = false
            showSaveResult(result)
            dismissAllowingStateLoss()
        }
    }

    // =========================================================================
    // Result Callback
    // =========================================================================

    /**
     * Send a channel-click FragmentResult to the parent page.
     */
    private fun sendChannelResult(code: String, type: ShareTargetType) {
        // Delivered to the parent FragmentManager under resultRequestKey. The bundle carries the
        // channel code and the target type's enum name, such as "IMAGE".
        setFragmentResult(
            resultRequestKey,
            bundleOf(
                "RESULT_CHANNEL_CODE" to code,
                "RESULT_TARGET_TYPE" to type.name,
            ),
        )
    }

    // =========================================================================
    // UI Rendering
    // =========================================================================

    private fun populateChannels(groups: List<List<ShareChannel>>, imageMode: Boolean) {
        // Clears the previous rows, so switching from text to image mode replaces the channel
        // lists rather than appending to them.
        llChannelsContainer.removeAllViews()
        groups.forEachIndexed { i, group ->
            val recyclerView = createChannelList(group, imageMode, i)
            // Every row except the last gets a large bottom margin: with three groups, rows 0 and
            // 1 get spacing_large and row 2 gets 0.
            val isLastRow = i == groups.size - 1
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply {
                bottomMargin = if (isLastRow) 0 else resources.getDimensionPixelSize(R.dimen.spacing_large)
            }
            llChannelsContainer.addView(recyclerView, params)
        }
    }

    private fun showTextMode() {
        shareMode = ShareMode.DEFAULT
        tvTitle.setText(R.string.share_to_friends)
        bindTextContent()
        // Each inner list of channelGroups becomes one row, and its index is the lineNumber
        // reported in analytics.
        populateChannels(config.channelGroups, false)
        // A panel-display event fires each time a mode is rendered, so opening image mode records
        // a second display.
        trackPanelDisplay()
    }

    private fun bindTextContent() {
        val text = config.content.text
        // content.text is used as the source loaded into the bonus image view; when it is null or
        // empty that view is hidden and no load starts.
        glivBonusImage.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        // Text mode always hides the share image area, even if an image URI is present.
        nsvShareImageContainer.visibility = View.GONE
        ivShareImage.visibility = View.GONE
        if (!text.isNullOrEmpty()) {
            glivBonusImage.loadImage(text)
        }
    }

    private fun showImageMode() {
        shareMode = ShareMode.IMAGE
        tvTitle.setText(StringUtils.getString(R.string.share_image_with_friends))
        loadShareImage()
        // Image mode shows a single row built from imageChannels, so its lineNumber is always 0.
        populateChannels(listOf(config.imageChannels), true)
        trackPanelDisplay()
    }

    private fun loadShareImage() {
        // Same lifecycle guard as in onChannelSelected, so no views are changed or Glide loads
        // started once the fragment is detached or its activity is gone.
        if (!isAdded || activity?.isFinishing != false || activity?.isDestroyed != false) return
        glivBonusImage.visibility = View.GONE
        nsvShareImageContainer.visibility = View.VISIBLE
        ivShareImage.visibility = View.VISIBLE
        // With a null imageUri the image area is still shown, but nothing is loaded into it.
        config.content.imageUri?.let { imageUri ->
            val radius = resources.getDimension(R.dimen.corner_radius_normal)
            val strokeWidth = resources.getDimension(R.dimen.border_width_thin)
            val strokeColor = requireContext().getColor(R.color.tab_stroke)
            Glide.with(this)
                .load(imageUri)
                .transform(MultiTransformation(FitCenter(), RoundedBorderTransformation(radius, strokeWidth, strokeColor)))
                .into(ivShareImage)
        }
    }

    // =========================================================================
    // Spacing Item Decoration
    // =========================================================================

    /**
     * Updates item spacing for a single RecyclerView once its width is known.
     */
    private fun updateItemSpacing(recyclerView: RecyclerView, adapter: ShareChannelRowAdapter) {
        // A list with no width yet returns without changing anything; the layout listener calls
        // this again once a width exists.
        val width = recyclerView.width
        if (width <= 0) return
        val spacing = SpacingCalculator.calculate(
            availableWidth = width,
            normalSpacing = resources.getDimensionPixelSize(R.dimen.spacing_normal),
            smallSpacing = resources.getDimensionPixelSize(R.dimen.spacing_small),
        )
        // The adapter is only updated when the computed value is positive and differs from its
        // current spacing. The update is posted so it runs after the current layout pass rather
        // than inside it.
        if (spacing > 0 && adapter.getItemSpacing() != spacing) {
            recyclerView.post { adapter.setItemSpacing(spacing) }
        }
    }

    /**
     * An inner class, so it can read the fragment's resources; the two spacings are resolved once,
     * when the decoration is created.
     */
    private inner class SpacingItemDecoration : RecyclerView.ItemDecoration() {
        private val normalSpacing = resources.getDimensionPixelSize(R.dimen.spacing_normal)
        private val smallSpacing = resources.getDimensionPixelSize(R.dimen.spacing_small)

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State,
        ) {
            // Offsets depend only on position: with four items the left offsets are normal, small,
            // small, small and the right offsets are 0, 0, 0, normal.
            val position = parent.getChildAdapterPosition(view)
            val isFirst = position == 0
            val isLast = position == (parent.adapter?.itemCount ?: 0) - 1
            outRect.apply {
                left = if (isFirst) normalSpacing else smallSpacing
                right = if (isLast) normalSpacing else 0
            }
        }
    }

    // =========================================================================
    // Event Tracking
    // =========================================================================

    private fun trackChannelClick(channel: ShareChannel, lineNumber: Int, index: Int) {
        // Sent before the tap is handled, carrying the row and position from
        // buildShareChannelParams.
        AnalyticsTracker.track(
            ActionOuterClass.Action.ShareChannelClick,
            params = buildShareChannelParams(channel, lineNumber, index),
        )
    }

    private fun trackPanelDisplay() {
        AnalyticsTracker.track(
            ActionOuterClass.Action.SharePanelDisplay,
            params = buildSharePanelParams(),
        )
    }

    /**
     * Maps the panel mode to the shareType string sent in both analytics events.
     */
    private fun shareModeToString(mode: ShareMode): String = when (mode) {
        ShareMode.DEFAULT -> "TEXT_LINK"
        ShareMode.IMAGE -> "IMAGE"
    }
}
