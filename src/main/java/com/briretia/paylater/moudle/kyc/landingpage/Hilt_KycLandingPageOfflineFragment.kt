package com.briretia.paylater.moudle.kyc.landingpage

import android.content.Context
import com.briretia.paylater.widget.webview.ui.WebViewFragment
import componentsupport.ComponentOwner

/**
 * What Hilt generates for [KycLandingPageOfflineFragment]: on top of the web page's own injection
 * (its bridge factory), its host's component injects its fields when it is attached.
 */
abstract class Hilt_KycLandingPageOfflineFragment : WebViewFragment() {
    private var injected = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (injected) return
        injected = true
        ((requireActivity() as ComponentOwner).generatedComponent() as KycLandingPageOfflineFragment_GeneratedInjector)
            .injectKycLandingPageOfflineFragment(this as KycLandingPageOfflineFragment)
    }
}

interface KycLandingPageOfflineFragment_GeneratedInjector {
    fun injectKycLandingPageOfflineFragment(fragment: KycLandingPageOfflineFragment)
}
