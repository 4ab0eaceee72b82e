/*
 * Fills the intent-carried fields of NewPaymentSuccessActivity when ARouter injects it. The order
 * is read directly as a Serializable extra, while the order extra arrives as a JSON string that
 * needs a registered SerializationService to parse.
 */
package com.briretia.paylater.moudle.payment.result

import com.alibaba.android.arouter.facade.model.TypeWrapper
import com.alibaba.android.arouter.facade.service.SerializationService
import com.alibaba.android.arouter.facade.template.ISyringe
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.commonbiz.network.Order
import com.briretia.commonbiz.network.OrderExtra
import android.util.Log

open class `NewPaymentSuccessActivity$$ARouter$$Autowired` : ISyringe {
  private var serializationService: SerializationService? = null

  override fun inject(target: Any) {
    // The service is looked up again on every inject call. If none is registered, orderExtra keeps
    // its previous value and only an error is logged.
    serializationService = ARouter.getInstance().navigation(SerializationService::class.java)
    // The unchecked cast throws if any other activity type is passed in.
    val substitute: NewPaymentSuccessActivity = target as NewPaymentSuccessActivity
    substitute.order = substitute.intent.getSerializableExtra("order") as Order?
    if (null != serializationService) {
      substitute.orderExtra = serializationService!!.parseObject(substitute.intent.getStringExtra("order_extra"), object : TypeWrapper<OrderExtra>(){}.type) 
    } else {
      Log.e("ARouter::", "You want automatic inject the field 'orderExtra' in class 'NewPaymentSuccessActivity' , then you should implement 'SerializationService' to support object auto inject!")
    }
  }
}
