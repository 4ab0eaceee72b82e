/*
 * Whether the app can open a link: one of its links it knows, one of its links of a type this
 * version does not know, or no app link at all (a plain URL that is loaded or handed on as is).
 */
package com.briretia.core.deeplink

enum class DeepLinkParseResult {
    CAN_HANDLE,
    CAN_NOT_HANDLE_UNKNOWN_TYPE,
    NOT_DEEP_LINK,
}
