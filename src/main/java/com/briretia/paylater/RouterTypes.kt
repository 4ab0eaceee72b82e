package com.briretia.paylater

import com.briretia.core.bridge.bean.RouterType

/** How this page path is opened (see [RouterTypeResolver]). */
fun String.toRouterType(): RouterType = RouterTypeResolver.resolveRouterType(this)
