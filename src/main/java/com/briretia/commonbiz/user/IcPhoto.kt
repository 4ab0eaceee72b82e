package com.briretia.commonbiz.user

import java.io.Serializable

/**
 * One side of the identity card: the local file it was taken to and the URL it was uploaded to.
 * Serializable because it travels inside StateMachineData.
 */
data class IcPhoto(val path: String?, val url: String?) : Serializable {

    /** A side counts as done only once it has both a local file and an uploaded URL. */
    fun isValid(): Boolean = !path.isNullOrEmpty() && !url.isNullOrEmpty()
}
