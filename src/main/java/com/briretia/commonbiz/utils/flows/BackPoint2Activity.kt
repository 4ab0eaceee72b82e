/*
 * Registers an ARouter route whose screen runs the shared BackPointActivity in SecondStep
 * back-point mode.
 */
package com.briretia.commonbiz.utils.flows

import com.alibaba.android.arouter.facade.annotation.Route

@Route(path = "/path/BackPoint2Path")
class BackPoint2Activity : BackPointActivity() {
    override val backPointMode: BackPointMKManager.BackPointMode
        get() = BackPointMKManager.BackPointMode.SecondStep
}
