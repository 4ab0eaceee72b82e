package com.briretia.core.network.exception

/**
 * A plain HTTP request (not the API's envelope) that the server answered with a non-2xx status:
 * [code] and the status [message].
 */
class HttpException(val code: Int, message: String) : Exception("HTTP $code $message")
