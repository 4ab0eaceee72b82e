/*
 * Registers an ARouter route whose screen runs the shared BackPointActivity in FifthStep
 * back-point mode.
 */
package com.briretia.commonbiz.utils.flows

import com.alibaba.android.arouter.facade.annotation.Route

@Route(path = "/path/BackPoint5Path")
class BackPoint5Activity : BackPointActivity() {
    override val backPointMode: BackPointMKManager.BackPointMode
        get() = BackPointMKManager.BackPointMode.FifthStep
}
