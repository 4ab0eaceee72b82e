/*
 * Shows a web page inside a bottom-sheet dialog whose height is fixed at the screen height minus 48 dp. The
 * static show entry packs tag, url and canDragClose into the arguments, and the lifecycle
 * callbacks read them back: onCreateView inflates the binding, and onViewCreated wires the back
 * key, the optional drag area and the web view. Sheet dragging is switched off while a finger is
 * on the drag area and switched back on when it lifts. On detach an empty result is posted under
 * "REQUEST_KEY_ON_DETACH", so listeners learn that the sheet has gone; a page that closes with a
 * token (the web captcha) has it posted under "REQUEST_KEY_CF_RESULT" first.
 */
package com.briretia.paylater.moudle.web

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.os.bundleOf
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.setFragmentResult
import androidx.fragment.app.viewModels
import databinding.DialogWebViewBinding
import com.briretia.commonbiz.R
import com.briretia.core.utils.DimensionUtils
import com.briretia.core.utils.setVisible
import com.briretia.paylater.widget.webview.ui.vm.WebViewModel
import com.briretia.paylater.widget.webview2.Argument
import com.briretia.paylater.widget.webview2.UiThemeMapper
import com.briretia.paylater.widget.webview2.WebViewBridge
import com.briretia.paylater.widget.webview2.WebViewHost
import com.briretia.paylater.widget.webview2.bridge.HostBridgeCallback
import com.briretia.paylater.widget.webview2.bridge.JsBridgeCallback
import com.briretia.paylater.widget.webview2.bridge.JsBridgeFactory
import com.briretia.paylater.widget.webview2.config.DefaultWebViewConfig
import com.briretia.paylater.widget.webview2.config.IWebViewConfig
import com.blankj.utilcode.util.ScreenUtils
import com.google.android.material.bottomsheet.BottomSheetBehavior
import javax.inject.Inject
import timber.log.Timber
import com.briretia.paylater.widget.webview2.WebViewProvider

class DefaultWebViewDialogFragment : Hilt_DefaultWebViewDialogFragment() {
    /**
     * Must be injected before setupWebView runs, because createWebViewConfig reads it when the web
     * view builds its config.
     */
    @Inject
    lateinit var jsBridgeFactory: JsBridgeFactory
    private val viewModel: WebViewModel by viewModels()
    /**
     * Set in onCreateView; every later use is a null-safe call, so if inflation yields null the
     * web view setup is skipped.
     */
    private var binding: DialogWebViewBinding? = null

    companion object {
        private fun createWebViewConfig(
            fragment: DefaultWebViewDialogFragment,
            webViewHost: WebViewHost,
            webViewProvider: WebViewProvider,
        ): IWebViewConfig {
            // The web view supplies host and provider during setup, while the fragment contributes
            // its view model and injected bridge factory.
            return object : DefaultWebViewConfig(
                host = webViewHost,
                webViewProvider = webViewProvider,
                viewModel = fragment.viewModel,
                jsBridgeFactory = fragment.jsBridgeFactory
            ) {
                // The page's close with a token (the web captcha's answer) is the captcha step's result.
                override fun bridgeCallback(host: WebViewHost, viewModel: WebViewModel): JsBridgeCallback =
                    object : HostBridgeCallback(host, viewModel) {
                        override fun closePage(result: Bundle?) {
                            val token = (result?.getSerializable("value") as? Map<*, *>)?.get("token") as? String
                                ?: return super.closePage(result)
                            fragment.setFragmentResult("REQUEST_KEY_CF_RESULT", bundleOf("key_challenge_captcha_token" to token))
                            host.finish()
                        }
                    }
            }
        }

        fun show(
            fragmentManager: FragmentManager,
            tag: String,
            url: String,
            canDragClose: Boolean = false
        ) {
            try {
                // The tag is prefixed before lookup and show, so tag "help" is stored as
                // "CommonWebViewDialogFragment_help" and duplicates are checked under that name.
                val fragmentTag = "CommonWebViewDialogFragment_" + tag
                val fragment = fragmentManager.findFragmentByTag(fragmentTag)
                // Only an added and visible instance blocks a new sheet; an added but hidden one
                // with the same tag still lets another be shown.
                if (fragment != null && fragment.isAdded && fragment.isVisible) {
                    return
                }
                val bottomSheet = DefaultWebViewDialogFragment().apply {
                    this.arguments = bundleOf(
                        "tag" to tag,
                        "url" to url,
                        "canDragClose" to canDragClose
                    )
                }
                bottomSheet.show(fragmentManager, fragmentTag)
            } catch (e: Exception) {
                Timber.e(e)
            }
        }

        /**
         * Toggles dragging while the drag area is touched and forwards the event to the root layout.
         */
        private fun handleTouch(
            fragment: DefaultWebViewDialogFragment,
            v: View,
            event: MotionEvent
        ): Boolean {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    fragment.setDraggable(false)
                }

                MotionEvent.ACTION_MOVE -> {
                    fragment.setDraggable(false)
                }

                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    fragment.setDraggable(true)
                }
            }
            // Returning true consumes the whole gesture on the drag area, so the later MOVE, UP
            // and CANCEL events keep arriving here.
            fragment.binding?.rootLayout?.onTouchEvent(event)
            return true
        }

        private fun handleDialogKey(
            fragment: DefaultWebViewDialogFragment,
            dialog: DialogInterface,
            keyCode: Int,
            event: KeyEvent
        ): Boolean {
            // Only the key-up of back is consumed and routed to the bridge, so one press gives one
            // call; every other key returns false and keeps default dialog handling.
            return if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                fragment.requireActivity().onBackPressedDispatcher.onBackPressed()
                true
            } else {
                false
            }
        }
    }

    override fun isSwipeDismissEnabled(): Boolean {
        return true
    }

    override fun setupBottomSheet(bottomSheet: FrameLayout) {
        super.setupBottomSheet(bottomSheet)
        val minHeight = ScreenUtils.getScreenHeight() - DimensionUtils.dp2px(48)
        val params = bottomSheet.layoutParams
        params.height = minHeight
        val behavior = BottomSheetBehavior.from(bottomSheet)
        // Peek height equals the sheet height, so the sheet opens fully expanded rather than
        // partly collapsed.
        behavior.peekHeight = minHeight
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Dragging is enabled before the dialog is built, so the sheet starts out draggable.
        setDraggable(true)
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DataBindingUtil.inflate(
            inflater,
            R.layout.fragment_bottom_sheet_dialog_default_webview,
            container,
            false
        )
        binding?.setLifecycleOwner(this)

        // If the binding is null, an empty View is returned so the fragment still has a root.
        return binding?.rootLayout ?: View(inflater.context)
    }

    override fun onDetach() {
        super.onDetach()
        setFragmentResult("REQUEST_KEY_ON_DETACH", Bundle())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The drag area is made visible only when canDragClose is true; otherwise it keeps the
        // visibility the layout gives it.
        if (arguments?.getBoolean("canDragClose") == true) {
            binding?.dragArea?.setVisible(true)
        }
        requireDialog().setOnKeyListener { dialog, keyCode, event ->
            handleDialogKey(this, dialog, keyCode, event)
        }
        binding?.dragArea?.setOnTouchListener { v, event ->
            handleTouch(this, v, event)
        }

        binding?.let {
            // Missing arguments become an empty bundle, which then yields a blank URL in
            // setupWebView.
            val args = arguments ?: bundleOf()
            setupWebView(it, args)
        }
    }

    /**
     * When the bridge calls finish, only this sheet is dismissed and the hosting activity stays
     * open.
     */
    private val backPressCallback by lazy {
        object : WebViewBridge(requireActivity()) {
        override fun getLifecycleOwner() = this@DefaultWebViewDialogFragment

        override fun finish() {
            dismiss()
        }
        }
    }

    private fun setupWebView(binding: DialogWebViewBinding, args: Bundle) {
        val argument = Argument(
            loadURL = args.getString("url").orEmpty(),
            uiTheme = "HIDE_NAVIGATION",
        )
        // A blank or missing URL finishes the whole host activity, unless it is already finishing,
        // and the web view is never set up.
        if (argument.loadURL.isBlank()) {
            activity?.let {
                if (!it.isFinishing) {
                    it.finish()
                }
            }
            return
        }
        binding.webView.setup(
            backPressCallback,
            UiThemeMapper.from(argument.uiTheme),
            { host, provider -> createWebViewConfig(this, host, provider) }
        )
        // Loading must come after setup, because setup installs the theme and the config that load
        // relies on.
        binding.webView.loadArgument(argument)
    }
}
