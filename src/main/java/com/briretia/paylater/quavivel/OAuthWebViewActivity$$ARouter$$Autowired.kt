package com.briretia.paylater.quavivel

import com.alibaba.android.arouter.facade.template.ISyringe

/** What arouter-compiler generates for [OAuthWebViewActivity]'s @Autowired fields: each keeps its value when its extra is absent. */
open class `OAuthWebViewActivity$$ARouter$$Autowired` : ISyringe {
    override fun inject(target: Any) {
        val substitute = target as OAuthWebViewActivity
        val intent = substitute.intent
        substitute.authRequestId = intent.getStringExtra("arg_auth_request_id") ?: substitute.authRequestId
        substitute.authUrl = intent.getStringExtra("arg_auth_url") ?: substitute.authUrl
        substitute.authInterceptorUrl = intent.getStringExtra("arg_auth_interceptor_url") ?: substitute.authInterceptorUrl
    }
}
