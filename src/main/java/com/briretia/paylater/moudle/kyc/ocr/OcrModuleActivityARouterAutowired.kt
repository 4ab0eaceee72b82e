/*
 * ARouter calls inject with an OcrModuleActivity target to copy the serializable "arguments"
 * intent extra into its arguments field.
 */
package com.briretia.paylater.moudle.kyc.ocr

import com.alibaba.android.arouter.facade.service.SerializationService
import com.alibaba.android.arouter.facade.template.ISyringe
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.paylater.widget.webview.common.AbstractWebFragment

open class `OcrModuleActivity$$ARouter$$Autowired` : ISyringe {
    private var serializationService: SerializationService? = null
    override fun inject(target: Any?) {
        serializationService = ARouter.getInstance().navigation(
            SerializationService::class.java
        )
        // A target of another type makes this cast throw, and a missing extra leaves arguments
        // null.
        val substitute = target as OcrModuleActivity
        substitute.arguments =
            substitute.getIntent().getSerializableExtra("arguments") as AbstractWebFragment.Companion.Arguments?
    }
}
