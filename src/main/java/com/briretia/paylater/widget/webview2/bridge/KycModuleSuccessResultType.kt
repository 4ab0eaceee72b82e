/*
 * Gives Gson the OfflineKycSubmitResult type through a TypeToken subclass.
 */
package com.briretia.paylater.widget.webview2.bridge

import com.briretia.commonbiz.network.OfflineKycSubmitResult
import com.google.gson.reflect.TypeToken

internal class KycModuleSuccessResultType : TypeToken<OfflineKycSubmitResult>()
