package com.briretia.core.network.exception

import com.briretia.core.network.data.ResponseMeta

/**
 * A request the server answered with a business error; [meta] carries its code, message and extra.
 */
class AtomeHttpException(responseMeta: ResponseMeta) : Exception(responseMeta.msg) {
    val meta: ResponseMeta = responseMeta
}
