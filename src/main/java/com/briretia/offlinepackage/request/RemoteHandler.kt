package com.briretia.offlinepackage.request

import org.json.JSONException
import java.io.IOException

/** Asks the remote which packages it offers. */
interface RemoteHandler {
    @Throws(IOException::class, JSONException::class)
    fun requestRemote(request: Request): Response<*>
}
