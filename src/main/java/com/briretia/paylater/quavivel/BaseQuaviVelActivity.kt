package com.briretia.paylater.quavivel

import androidx.databinding.ViewDataBinding
import com.briretia.commonbiz.mvvm.base.BaseBindingActivity

/**
 * Base of the mini-app (QuaviVel) screens: the mini-app's loading page and the third-party sign-in
 * page it opens. They are binding screens with the hooks of [BaseBindingActivity] (setupWindow,
 * getLayoutId, initViewBinding, initData, pageInfo).
 */
abstract class BaseQuaviVelActivity<B : ViewDataBinding> : BaseBindingActivity<B>()
