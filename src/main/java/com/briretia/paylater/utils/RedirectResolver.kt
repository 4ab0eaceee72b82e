/*
 * Tells which links a web page should not load in itself but open as a page of their own: the
 * app's redirect links (`<base>redirect?type=...`, as the app builds its help and voucher links),
 * which the backend answers with the page they stand for.
 */
package com.briretia.paylater.utils

import android.net.Uri
import com.briretia.core.utils.AppEnv

object RedirectResolver {
    /** The URL to open for [url], or null when the page loads it as it is. */
    fun resolve(url: String): String? {
        val base = AppEnv.getBaseUrl()
        val uri = Uri.parse(url)
        return url.takeIf { it.startsWith(base) && uri.path?.trimEnd('/')?.endsWith("/$REDIRECT_PATH") == true }
    }

    private const val REDIRECT_PATH = "redirect"
}
