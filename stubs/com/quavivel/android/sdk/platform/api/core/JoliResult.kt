/* Stand-in for the QuaviVel mini-app SDK's call result. */
package com.quavivel.android.sdk.platform.api.core

class JoliResult(val code: Int, val message: String)
