/*
 * Shows a KYC landing web page and reports what the user did there to the hosting activity. When
 * the page calls the OCR bridge handler, the fragment answers the JavaScript side with a result
 * code. On success it also posts a LandingPageAction under the "OCR_LANDING_PAGE" fragment result
 * key. Cancelling posts the same key with isCancelled true and no entity. Setup overrides set the
 * HIDE_NAVIGATION theme, make the web view transparent, keep back navigation off and log entry
 * analytics with the credit application id that newInstance stored.
 */
package com.briretia.paylater.moudle.kyc.landingpage

import android.graphics.Color
import android.webkit.WebView
import android.widget.LinearLayout
import androidx.core.os.bundleOf
import com.briretia.commonbiz.R
import com.briretia.commonbiz.user.OCREntity
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.analytics.PageInfo
import com.briretia.core.utils.JsonUtils
import com.briretia.core.utils.ResourceUtils
import com.briretia.paylater.deeplink.DeepLinkHandler
import com.briretia.paylater.moudle.kyc.newocr.FragmentAction
import com.briretia.paylater.widget.webview.common.AbstractWebFragment
import com.blankj.utilcode.util.ThreadUtils
import databinding.FragmentWebViewBinding
import org.json.JSONObject
import proto.ActionOuterClass
import proto.Page
import wendu.dsbridge.CompletionHandler

class LandingPageFragment : BaseKycWebFragment() {
    fun getAnalyticsPage(): PageInfo {
        return PageInfo(Page.PageName.TakeIdPhoto)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        viewBinding().webViewLayout.showDividers = LinearLayout.SHOW_DIVIDER_NONE
    }

    /**
     * Both steps run on the UI thread, so the JavaScript reply and the fragment result post happen
     * there. Only pageName "OCR" counts as success. Any other value, null included, is answered
     * with GOTO_KYC_PAGE_FAILED and logged as a debug action.
     */
    override fun handleOcrBridgeCall(pageName: String?, entity: OCREntity?, handler: CompletionHandler<Any?>) {
        ThreadUtils.runOnUiThread {
            if (pageName == "OCR") {
                handler.complete(JSONObject(JsonUtils.toJson(mapOf("code" to "SUCCESS"))))
                // The page is answered before the result is posted, so the JavaScript side gets
                // SUCCESS even if the fragment is no longer added and the result is dropped.
                sendLandingResult(entity, true, false)
            } else {
                handler.complete(
                    JSONObject(
                        JsonUtils.toJson(
                            mapOf(
                                "code" to "GOTO_KYC_PAGE_FAILED",
                                "message" to ResourceUtils.getString(R.string.cannot_process_request)
                            )
                        )
                    )
                )
                AnalyticsTracker.logAction(
                    ActionOuterClass.Action.ATOME_APP_DEBUG,
                    params = mapOf(
                        "code" to "GOTO_KYC_PAGE_FAILED",
                        "pageName" to pageName.toString(),
                        "message" to ResourceUtils.getString(R.string.cannot_process_request)
                    )
                )
            }
        }
    }

    /**
     * Turns the back-press callback off so it stops intercepting presses, then posts a cancelled
     * result with a null entity and isSuccess false.
     */
    override fun onCancel() {
        backPressedCallback().isEnabled = false
        sendLandingResult(null, false, true)
    }

    // Hands the landing page outcome back to the hosting activity's fragment manager.
    private fun sendLandingResult(entity: OCREntity?, isSuccess: Boolean, isCancelled: Boolean) {
        // If the fragment is detached, or its activity is null, the result is silently dropped.
        if (isAdded) {
            activity?.supportFragmentManager?.setFragmentResult(
                "OCR_LANDING_PAGE",
                bundleOf(
                    "FRAGMENT_RESULT_ACTION" to FragmentAction.LandingPageAction(
                        entity,
                        isSuccess,
                        isCancelled
                    )
                )
            )
        }
    }

    fun getDeepLinkHandler(): DeepLinkHandler {
        return deepLinkHandler()
    }

    /**
     * The bridge object is registered under an empty namespace. single() throws unless the factory
     * returns exactly one object.
     */
    override fun createJsApiMap(): Map<String, Any> {
        return mapOf(
            // The page's bridge: the app's services (those of the page's JsBridgeFactory), with the
            // page's KYC choice answered here.
            "" to jsBridgeFactory.create(webViewHost(), webViewModel(), bridgeCallback()).single()
        )
    }

    override fun initData() {
        super.initData()

        // creditApplicationId is null when newInstance was given null or the argument is missing.
        AnalyticsTracker.logAction(
            ActionOuterClass.Action.EnterSubPage,
            params = mapOf(
                "subPage" to "Tutorial",
                "creditApplicationId" to arguments?.getString("ARG_CREDIT_APPLICATION_ID")
            )
        )
    }

    override fun applyUiTheme() {
        // The theme is set before super so the base class sees HIDE_NAVIGATION when it applies the
        // theme.
        webArguments()?.uiTheme = "HIDE_NAVIGATION"
        super.applyUiTheme()
    }

    override fun initViewBinding(binding: FragmentWebViewBinding) {
        super.initViewBinding(binding)
        // postValue updates the title asynchronously. A missing title becomes an empty string.
        webViewModel().titleLiveData.postValue(webArguments()?.title.orEmpty())
        webView().setBackgroundColor(Color.TRANSPARENT)
    }

    override fun setupToolbarStyle() {
        super.setupToolbarStyle()

        // This runs after super, so the white background replaces whatever colour the base style
        // set.
        viewBinding().webViewLayout.titleBar.setBackgroundColor(ResourceUtils.getColor(R.color.white))
    }

    override fun isBackNavigationEnabled(): Boolean = false

    companion object {
        /**
         * Stores the web arguments under "arguments" and the id under "ARG_CREDIT_APPLICATION_ID",
         * the key that initData reads back.
         */
        fun newInstance(
            args: AbstractWebFragment.Companion.Arguments,
            creditApplicationId: String?
        ): LandingPageFragment {
            val fragment = LandingPageFragment()
            val arguments = bundleOf(
                "arguments" to args,
                "ARG_CREDIT_APPLICATION_ID" to creditApplicationId
            )
            fragment.arguments = arguments
            return fragment
        }
    }
}
