/*
 * Registers an ARouter route whose screen runs the shared BackPointActivity in FourthStep
 * back-point mode.
 */
package com.briretia.commonbiz.utils.flows

import com.alibaba.android.arouter.facade.annotation.Route

@Route(path = "/path/BackPoint4Path")
class BackPoint4Activity : BackPointActivity() {
    override val backPointMode: BackPointMKManager.BackPointMode
        get() = BackPointMKManager.BackPointMode.FourthStep
}
