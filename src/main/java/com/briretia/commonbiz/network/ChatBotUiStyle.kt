/*
 * How a page asks the chat-bot entry to look on its screen.
 */
package com.briretia.commonbiz.network

import kotlinx.serialization.Serializable

@Serializable
data class ChatBotUiStyle(val visible: Boolean? = null, val style: String? = null)
