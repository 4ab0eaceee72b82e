/*
 * Copies the arg_quavivel_type extra into QuaviVelInitialActivity's quaviVelType; a missing extra
 * leaves the field's current value in place.
 */
package com.briretia.paylater.quavivel

import com.alibaba.android.arouter.facade.template.ISyringe

/** What arouter-compiler generates for [QuaviVelInitialActivity]'s @Autowired field. */
open class `QuaviVelInitialActivity$$ARouter$$Autowired` : ISyringe {
    override fun inject(target: Any) {
        val substitute = target as QuaviVelInitialActivity
        substitute.quaviVelType = substitute.intent.getStringExtra("arg_quavivel_type") ?: substitute.quaviVelType
    }
}
