package com.briretia.paylater.moudle.web

import android.content.Context
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.paylater.widget.webview2.Argument

/** Opens a web page in the app's web container (`/path/default_web_view`). */
object WebRouter {
    fun open(context: Context, argument: Argument) {
        ARouter.getInstance().build("/path/default_web_view")
            .withSerializable("arguments", argument)
            .navigation(context)
    }
}
