package com.briretia.commonbiz.utils.flows

import android.os.Bundle
import com.briretia.paylater.deeplink.DeepLinkHandler

/** The back point screen of one [backPointMode]: the five routed `BackPointNActivity` classes differ only in it. */
abstract class BackPointActivity : BaseBackPointActivity() {
    abstract val backPointMode: BackPointMKManager.BackPointMode

    override fun getBackPointSession(): BackPointMKManager.Session = BackPointMKManager.Session(backPointMode)

    override fun onCreate(savedInstanceState: Bundle?) {
        deepLinkHandler = DeepLinkHandler()
        super.onCreate(savedInstanceState)
    }
}
