/*
 * Registers an ARouter route whose screen runs the shared BackPointActivity in ThirdStep
 * back-point mode.
 */
package com.briretia.commonbiz.utils.flows

import com.alibaba.android.arouter.facade.annotation.Route

@Route(path = "/path/BackPoint3Path")
class BackPoint3Activity : BackPointActivity() {
    override val backPointMode: BackPointMKManager.BackPointMode
        get() = BackPointMKManager.BackPointMode.ThirdStep
}
