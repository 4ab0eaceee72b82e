/* Stand-in for the mini-app SDK's session store: the session is the last host login's payload. */
package adsdk

import joliboxsdk.QuavivelSdk

object SessionStore {
    fun getSession(): Any? = QuavivelSdk.lastLogin?.result?.payload
}
