package com.briretia.paylater.moudle.order.ui

import androidx.databinding.ViewDataBinding
import com.briretia.commonbiz.mvvm.base.BaseBindingActivity

/** What Hilt generates for [BillsActivity]: the component injects it once it has a context. */
abstract class Hilt_BillsActivity : BaseBindingActivity<ViewDataBinding>() {
    private var injected = false

    init {
        addOnContextAvailableListener {
            if (!injected) {
                injected = true
                (generatedComponent() as BillsActivity_GeneratedInjector).injectBillsActivity(this as BillsActivity)
            }
        }
    }
}

interface BillsActivity_GeneratedInjector {
    fun injectBillsActivity(billsActivity: BillsActivity)
}
