package com.briretia.core.bridge.bean

/** How a page path is opened: an ARouter activity, the web view, or a Flutter page. */
enum class RouterType { Native, WebView, Flutter }
