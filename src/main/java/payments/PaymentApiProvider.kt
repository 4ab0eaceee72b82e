package payments

import com.blankj.utilcode.util.Utils
import com.briretia.commonbiz.application.BaseApplication
import com.briretia.commonbiz.network.ApiService

/** Gives the payment screens that are not injected the app's API, on the application's client (its session). */
object PaymentApiProvider {
    fun getAtomeAPI(): ApiService = (Utils.getApp() as BaseApplication).apiFactory.create(ApiService::class.java)
}
