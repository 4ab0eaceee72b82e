package com.briretia.commonbiz.router

/** What a message a screen watches for stands for: a security verification (IVS) or a KYC flow. */
enum class MessageType {
    MESSAGE_TYPE_IVS,
    MESSAGE_TYPE_KYC,
}
