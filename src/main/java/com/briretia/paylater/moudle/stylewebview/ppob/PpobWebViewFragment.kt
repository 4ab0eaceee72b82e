package com.briretia.paylater.moudle.stylewebview.ppob

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope

import com.briretia.commonbiz.R
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.analytics.PageInfo
import com.briretia.core.deeplink.DeepLinkParseResult
import com.briretia.core.utils.gone
import com.briretia.core.utils.goneIf
import com.briretia.core.utils.invisible
import com.briretia.core.utils.visible
import com.briretia.paylater.deeplink.DeepLinkHandler
import com.briretia.paylater.moudle.stylewebview.StyleType
import com.briretia.paylater.utils.showCommonDeepLinkErrorPrompt
import com.google.gson.Gson

import databinding.FragmentPpobWebViewBinding

import java.net.URISyntaxException

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import proto.ActionOuterClass.Action
import proto.Page

import timber.log.Timber

class PpobWebViewFragment: Hilt_PpobWebViewFragment() {
    @Inject
    lateinit var deepLinkHandler: DeepLinkHandler


    /**
     * This is also the retry fallback when the WebView has no current URL.
     */
    private var initialUrl: String? = null
    private var title: String? = null
    /**
     * Stays null when the argument is missing or its JSON fails to parse.
     */
    private var extra: PpobExtra? = null

    fun onPostInit() {

    }

    override fun getLayoutId(): Int = R.layout.fragment_ppob_web_view

    fun getAnalyticsPage(): PageInfo = PageInfo(Page.PageName.PPOB)

    override fun initViewBinding(binding: FragmentPpobWebViewBinding) {
        // Light status bars mean dark status-bar icons over this screen.
        activity?.let { act ->
            WindowCompat.getInsetsController(act.window, act.window.decorView).let {
                it.isAppearanceLightStatusBars = true
            }
        }
        binding.tvTitle.text = title
        binding.webView.webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)
                // Only main-frame failures switch to the error view, so a failed image or script
                // leaves the page visible.
                if (request.isForMainFrame) {
                    onLoadError()
                }
            }


            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // A null request falls back to the default handling.
                val url = request?.url ?: return super.shouldOverrideUrlLoading(view, request)
                // Deep links are checked first, so links the app knows never reach the scheme
                // checks below.
                return if (handleDeepLink(url)) {
                    true
                } else {
                    val urlString = url.toString()
                    // Open intent:// links only through browsable activities
                    if (urlString.startsWith("intent://")) {
                        try {
                            val intent = Intent.parseUri(urlString, Intent.URI_INTENT_SCHEME)
                            intent.addCategory(Intent.CATEGORY_BROWSABLE)
                            // Clearing the component and selector stops the URI from naming a
                            // specific target.
                            intent.component = null
                            intent.selector = null
                            // The link is consumed even when no activity is started.
                            requireActivity().startActivityIfNeeded(intent, -1)
                            return true
                        } catch (e: URISyntaxException) {
                            Timber.e(e)
                        } catch (e: ActivityNotFoundException) {
                            Timber.e(e)
                            return true
                        }
                    }
                    // Other non-web schemes are handed to the system
                    if (!urlString.startsWith("http")) {
                        try {
                            val intent = Intent(Intent.ACTION_VIEW, url)
                            intent.flags =
                                Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                            requireActivity().startActivity(intent)
                        } catch (e: java.lang.Exception) {
                            // A missing handler app is ignored silently, and any other error is
                            // logged; either way the WebView never tries to load the scheme.
                            if (e !is ActivityNotFoundException) {
                                Timber.e(e)
                            }
                        }
                        return true
                    }
                    super.shouldOverrideUrlLoading(view, request)
                }
            }
        }
        binding.webView.webChromeClient = ProgressWebChromeClient(binding)
        binding.layoutError.btnRetry.setOnClickListener {
            // The WebView's current URL is preferred over initialUrl; when both are null the tap
            // does nothing.
            val url = binding.webView.url ?: initialUrl ?: return@setOnClickListener
            // The error layout is hidden before reloading, and a new main-frame failure brings it
            // back through onLoadError.
            binding.layoutError.root.gone()
            binding.webView.visible()
            binding.webView.loadUrl(url)
        }

        initialUrl?.let {
            binding.webView.loadUrl(it)
        }

        binding.ivBack.setOnClickListener {
            AnalyticsTracker.logAction(Action.BackClick)
            // Back steps through WebView history before closing the activity.
            if (binding.webView.canGoBack()) {
                binding.webView.goBack()
            } else {
                activity?.finish()
            }
        }

        val orderHistoryUrl = extra?.orderHistoryUrl
        // The entry is hidden when the URL is null or empty; the dot also needs orderHistoryBadge
        // to be exactly true.
        binding.orderHistory.goneIf(orderHistoryUrl.isNullOrEmpty())
        binding.orderHistoryDot.goneIf(orderHistoryUrl.isNullOrEmpty() || extra?.orderHistoryBadge != true)
        binding.orderHistory.setOnClickListener {
            AnalyticsTracker.logAction(Action.CheckBillHistoryClick)
            // Tapping hides the dot for this view only.
            binding.orderHistoryDot.goneIf(true)
            lifecycleScope.launch {
                deepLinkHandler.handleDeepLink(orderHistoryUrl)
            }
        }
    }

    fun name(): String = StyleType.PpobStyle.styleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extraJson = arguments?.getString("extra")
        initialUrl = arguments?.getString("initialUrl")
        title = arguments?.getString("title")
        // Malformed JSON is logged and leaves extra null.
        extra = runCatching {
            Gson().fromJson(extraJson, PpobExtra::class.java)
        }.onFailure {
            Timber.d("PpobWebViewFragment extra json error")
        }.getOrNull()
    }

    private fun handleDeepLink(uri: Uri): Boolean {
        // CAN_HANDLE and unknown-type results consume the link; every other result returns false
        // so the scheme checks run.
        return when (deepLinkHandler.checkDeepLink(uri)) {
            DeepLinkParseResult.CAN_HANDLE -> {
                // Handling is launched on the main dispatcher and not awaited, so the close check
                // runs right away.
                GlobalScope.launch(Dispatchers.Main) {
                    deepLinkHandler.handleDeepLink(uri.toString())
                }
                if ("1" == uri.getQueryParameter("close")) {
                    activity?.finish()
                }
                true
            }
            DeepLinkParseResult.CAN_NOT_HANDLE_UNKNOWN_TYPE -> {
                showCommonDeepLinkErrorPrompt()
                true
            }
            else -> {
                false
            }
        }
    }

    private fun onLoadError() {
        binding.progressBar.goneIf(true)
        // invisible rather than gone keeps the WebView's layout space while the error layout
        // shows.
        binding.webView.invisible()
        binding.layoutError.root.visible()
    }

    class ProgressWebChromeClient(private val binding: FragmentPpobWebViewBinding): WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            binding.progressBar.progress = newProgress
            // The bar hides at 100 and reappears at any lower value, so each new load shows it
            // again.
            binding.progressBar.goneIf(newProgress == 100)
        }
    }

}
