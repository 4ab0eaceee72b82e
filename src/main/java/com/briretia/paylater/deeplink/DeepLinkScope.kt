/*
 * The scope links are opened in: the main thread, for the app's lifetime.
 */
package com.briretia.paylater.deeplink

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

val deepLinkScope: CoroutineScope = MainScope()
