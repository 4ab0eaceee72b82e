/* Stand-in for the QuaviVel mini-app SDK's host login payload: the JSON text the host hands over. */
package com.quavivel.android.sdk.platform.api

class HostLoginResult(val payload: String)
