/*
 * Captures the generic type BnplKycFlowParams for Gson deserialization through TypeToken.
 */
package com.briretia.paylater.widget.webview2.bridge.handler

import com.briretia.paylater.moudle.kyc.BnplKycFlowParams
import com.google.gson.reflect.TypeToken

class KycParamsTypeToken : TypeToken<BnplKycFlowParams>()
