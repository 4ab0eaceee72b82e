package com.briretia.paylater.challenge

import com.briretia.commonbiz.network.ChallengeResponse
import com.briretia.core.utils.JsonUtils

/** The app's entry to the backend's security verification (IVS). */
object IVSManager {
    /** The verification an error's extra carries (as Gson parsed it), or null when it holds none. */
    fun buildChallenge(data: Any?): ChallengeResponse? =
        JsonUtils.fromJson(JsonUtils.toJson(data), ChallengeResponse::class.java)?.takeIf { !it.challenges.isNullOrEmpty() }
}
