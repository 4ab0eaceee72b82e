/*
 * Shows a web page in a transparent web view inside a fragment and turns its outcome into an
 * activity result. newInstance stores the Argument under "arguments", and setupWebView wires the
 * container, controller and load-state client before loading it. A bundle from the controller
 * gives RESULT_OK, and a "DismissTransparentWebView" request gives RESULT_CANCELED. Other code is
 * told of showing and dismissal through fragment results on the activity's fragment manager.
 */
package com.briretia.paylater.moudle.finance

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import com.briretia.paylater.R
import com.briretia.paylater.widget.webview.ui.vm.WebViewModel
import com.briretia.paylater.widget.webview2.Argument
import com.briretia.paylater.widget.webview2.WebViewBridge
import com.briretia.paylater.widget.webview2.WebViewHost
import com.briretia.paylater.widget.webview2.bridge.JsBridgeFactory
import com.briretia.paylater.widget.webview2.config.LoadState
import com.briretia.paylater.widget.webview2.config.WebViewController
import javax.inject.Inject
import databinding.TransparentWebViewBinding
import webclient.BaseWebViewClient
import com.briretia.paylater.widget.webview2.WebViewCallback

class TransparentWebViewFragment : Hilt_TransparentWebViewFragment(),
    WebViewCallback {
    private val webViewModel: WebViewModel by viewModels()

    /** Given by the activity's component when the fragment is attached (see BaseBindingFragment). */
    @Inject
    lateinit var jsBridgeFactory: JsBridgeFactory

    override fun getLayoutId(): Int {
        return R.layout.fragment_bills_web
    }

    override fun onAttachWebView() {
        super.onAttachWebView()
    }

    override fun setupWebView(binding: TransparentWebViewBinding) {
        parentFragmentManager.clearFragmentResult("DismissTransparentWebView")
        // Any dismiss request cancels, because its payload is ignored.
        parentFragmentManager.setFragmentResultListener(
            "DismissTransparentWebView", this
        ) { _, _ ->
            finishWithResult(null)
        }

        // The page's close and Back dismiss only this overlay, not the activity beneath.
        val wrapper = object : WebViewBridge(requireActivity()) {
            override fun getLifecycleOwner() = viewLifecycleOwner

            override fun finish() = finishWithResult(null)
        }
        requireBinding().webContainer.setup(
            wrapper,
            LoadStateDoneCallback(
                wrapper,
            )
        ) { hostBrowse, iWebViewProvider ->
            WebViewController(
                hostBrowse,
                iWebViewProvider,
                webViewModel,
                jsBridgeFactory,
                { bundle ->
                    finishWithResult(bundle)
                },
                {
                }
            )
        }
        requireBinding().webContainer.setUiStyleCallback(this)
        requireBinding().webContainer.webView?.setOverScrollMode(View.OVER_SCROLL_NEVER)
        // Color 0 is fully transparent, so the activity beneath shows wherever the page draws
        // nothing.
        requireBinding().webContainer.webView?.setBackgroundColor(0)
        // The cast throws if "arguments" is missing, so the fragment must be built through
        // newInstance.
        requireBinding().webContainer.loadArgument(arguments?.getSerializable("arguments") as Argument)
    }

    // Sets the activity result, tells the activity the web view is dismissed and removes this fragment
    private fun finishWithResult(bundle: Bundle?) {
        // A call that comes after the fragment has left its activity changes nothing.
        if (isAdded) {
            if (bundle != null) {
                val intent = Intent()
                intent.putExtra("complete", bundle)
                activity?.setResult(Activity.RESULT_OK, intent)
            } else {
                activity?.setResult(Activity.RESULT_CANCELED)
            }
            activity?.supportFragmentManager?.setFragmentResult(
                "TransparentWebViewDismiss",
                bundle ?: bundleOf()
            )

            activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commit()
        }
    }

    override fun onBackPressed(): Boolean {
        return super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }


    override fun onResume() {
        super.onResume()
        // This runs on every resume, so listeners may get it more than once.
        activity?.supportFragmentManager?.setFragmentResult("TransparentWebViewShow", bundleOf())
    }

    override fun onDestroyWebView() {
        requireBinding().webContainer.destroy()
    }

    override fun onWebViewDestroyed() {

    }

    override fun onHostBrowse(host: WebViewHost) {
        super.onHostBrowse(host)
    }

    // Reports every load state change as Done
    class LoadStateDoneCallback(
        bridge: WebViewBridge
    ) :
        BaseWebViewClient(bridge) {

        override fun onLoadStateChanged(state: LoadState) {
            super.onLoadStateChanged(LoadState.Done)
        }
    }

    companion object {
        fun newInstance(args: Argument): TransparentWebViewFragment {
            val fragment = TransparentWebViewFragment()
            val bundle = Bundle()
            bundle.putSerializable("arguments", args)
            fragment.arguments = bundle
            return fragment
        }
    }
}
