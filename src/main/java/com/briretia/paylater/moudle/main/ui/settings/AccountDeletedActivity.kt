package com.briretia.paylater.moudle.main.ui.settings

import android.content.Intent
import android.os.Bundle
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.commonbiz.mvvm.base.BaseActivity
import com.briretia.paylater.R

/**
 * What the user sees once the backend has deleted the account (the only screen left, see
 * TryDeleteAccountSuccess): the account is gone, and OK goes back to the guide.
 */
@Route(path = "/path/AccountDeletedActivity")
class AccountDeletedActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_deleted)
        findViewById<android.view.View>(R.id.account_deleted_ok).setOnClickListener {
            ARouter.getInstance().build("/path/NewHomeGuideActivity")
                .withFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                .navigation(this)
            finish()
        }
    }
}
