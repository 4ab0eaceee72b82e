/*
 * Whether the app can open a link.
 */
package com.briretia.core.deeplink

enum class DeepLinkParseResult {
    CAN_HANDLE,
    CAN_NOT_HANDLE_UNKNOWN_TYPE,
}
