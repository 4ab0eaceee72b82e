package com.briretia.offlinepackage.request

/** A remote handler's answer: [data] is the mode key → [OfflineData] map. */
class Response<T>(val data: T)
