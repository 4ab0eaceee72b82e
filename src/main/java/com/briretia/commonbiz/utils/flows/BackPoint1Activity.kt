/*
 * Registers an ARouter route whose screen runs the shared BackPointActivity in FirstStep
 * back-point mode.
 */
package com.briretia.commonbiz.utils.flows

import com.alibaba.android.arouter.facade.annotation.Route

@Route(path = "/path/BackPoint1Path")
class BackPoint1Activity : BackPointActivity() {
    override val backPointMode: BackPointMKManager.BackPointMode
        get() = BackPointMKManager.BackPointMode.FirstStep
}
