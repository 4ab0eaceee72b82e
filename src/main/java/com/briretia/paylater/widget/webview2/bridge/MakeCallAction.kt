/*
 * Opens the system dialer with the number from the call parameters; ACTION_DIAL only prefills it.
 */
package com.briretia.paylater.widget.webview2.bridge

import android.content.Intent
import android.net.Uri
import com.blankj.utilcode.util.ActivityUtils

internal fun makeCall(params: MakeCallParams) {
    Intent(Intent.ACTION_DIAL, Uri.parse("tel: ${params.phoneNumber}")).let {
        // NEW_TASK lets the intent start even when no activity context is used.
        it.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        it.apply { ActivityUtils.startActivity(this) }
    }
}
