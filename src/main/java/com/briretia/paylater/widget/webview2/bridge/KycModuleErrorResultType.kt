/*
 * Gives Gson the OfflineKycSubmitError type through a TypeToken subclass.
 */
package com.briretia.paylater.widget.webview2.bridge

import com.briretia.commonbiz.network.OfflineKycSubmitError
import com.google.gson.reflect.TypeToken

internal class KycModuleErrorResultType : TypeToken<OfflineKycSubmitError>()
