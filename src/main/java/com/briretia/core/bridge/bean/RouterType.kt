package com.briretia.core.bridge.bean

/** How a flow page is opened: an ARouter route, a Flutter page, a web page in the app's container, or a deep link. */
enum class RouterType { Native, Flutter, WebView, DeepLink }
