package com.briretia.paylater.widget

/**
 * The app dialog's callback type, as the screens that host a dialog declare it. No caller names a
 * member of it, so it declares none.
 */
class CommonDialog {
    interface Callback
}
