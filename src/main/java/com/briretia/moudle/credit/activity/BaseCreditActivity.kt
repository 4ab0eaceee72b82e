package com.briretia.moudle.credit.activity

import android.content.Intent
import android.os.Bundle
import androidx.databinding.ViewDataBinding
import com.briretia.commonbiz.mvvm.base.BaseBindingActivity
import com.briretia.commonbiz.network.CreditApplicationModule
import com.briretia.commonbiz.network.UserInfoForBuryPoint
import com.briretia.paylater.moudle.kyc.KycViewModel

/**
 * A step of the credit application that takes a photo (the KTP, the selfie holding it). It is
 * opened with the application's arguments, as [com.briretia.paylater.moudle.kyc.ProcessKycResultHandle]
 * keeps them: "user_info_for_bury_point" (the application) and "credit_application_module" (the
 * modules still to do, this step's first). Once the step is submitted, [goToNextProcess] closes it
 * with RESULT_OK and those arguments as they stand after the submit.
 */
abstract class BaseCreditActivity<B : ViewDataBinding> : BaseBindingActivity<B>() {

    abstract val kycViewModel: KycViewModel

    /** The arguments the step was opened with (empty when none). */
    val bundleExtras: Bundle by lazy { intent.extras ?: Bundle() }

    override fun initData() {
        super.initData()
        val bundle = bundleExtras
        kycViewModel.arguments = bundle
        kycViewModel.userInfoForBuryPoint =
            kycViewModel.userInfoForBuryPoint ?: bundle.getSerializable("user_info_for_bury_point") as? UserInfoForBuryPoint
        @Suppress("UNCHECKED_CAST")
        (bundle.getSerializable("credit_application_module") as? List<CreditApplicationModule>)?.let {
            kycViewModel.updateModules(it)
        }
    }

    /** Back from the title bar is the same as the system back (which the step handles); true: handled. */
    protected fun handleBackPressed(): Boolean {
        @Suppress("DEPRECATION")
        onBackPressed()
        return true
    }

    /** The step is submitted: the screen closes with RESULT_OK and the updated arguments. */
    fun goToNextProcess() {
        setResult(RESULT_OK, Intent().putExtras(kycViewModel.arguments ?: Bundle()))
        finish()
    }
}
