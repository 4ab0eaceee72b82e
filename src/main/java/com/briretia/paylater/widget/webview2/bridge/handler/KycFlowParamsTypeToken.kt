/*
 * Same TypeToken capture of BnplKycFlowParams for Gson deserialization.
 */
package com.briretia.paylater.widget.webview2.bridge.handler

import com.briretia.paylater.moudle.kyc.BnplKycFlowParams
import com.google.gson.reflect.TypeToken

class KycFlowParamsTypeToken : TypeToken<BnplKycFlowParams>()
