package com.briretia.core.deeplink

/** The app's link targets that open a web page, each with the page's path on the web host. */
enum class LinkType(val path: String) {
    CHANGE_PHONE_NUMBER("change-phone-number"),
    PAYMENT_CODE_PAGE("payment-code"),
    OPEN_NOTIFICATION_POPUP("notification-popup"),
}
