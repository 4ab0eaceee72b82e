package app.card.data

import android.content.Context
import com.alibaba.android.arouter.facade.Postcard
import com.alibaba.android.arouter.facade.callback.NavCallback
import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.ActivityUtils
import com.briretia.commonbiz.network.FlowParams
import com.briretia.paylater.moudle.kyc.KycFlowResult
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Starts the KYC flow a payment needs (the KYC pages, `/path/kyc_offline_web_view`) and keeps the
 * payment intent it was started for until [clear].
 */
class PaymentIntentHelper {
    private var vaultToken: String? = null

    /** [KycFlowResult.Completed] with true once the KYC pages were opened, false when they could not be. */
    suspend fun startKycFlow(vaultToken: String, forwardType: String, flowParams: FlowParams): KycFlowResult {
        this.vaultToken = vaultToken
        val context: Context = ActivityUtils.getTopActivity() ?: com.blankj.utilcode.util.Utils.getApp()
        val opened = suspendCancellableCoroutine { cont ->
            ARouter.getInstance().build(KYC_ROUTE)
                .withString("vaultToken", vaultToken)
                .withString("forwardType", forwardType)
                .withSerializable("flowParams", flowParams)
                .navigation(context, object : NavCallback() {
                    override fun onArrival(postcard: Postcard?) {
                        if (cont.isActive) cont.resume(true)
                    }

                    override fun onLost(postcard: Postcard?) {
                        if (cont.isActive) cont.resume(false)
                    }
                })
        }
        return KycFlowResult.Completed(opened)
    }

    fun clear() {
        vaultToken = null
    }

    private companion object {
        const val KYC_ROUTE = "/path/kyc_offline_web_view"
    }
}
