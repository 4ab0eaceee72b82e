package com.briretia.core.bridge.bean

/** A business line a scanned QR code can belong to; [bizType] is its name in the QR rules. */
enum class QrScanBiz(val bizType: String) {
    BNPL("BNPL"),
    Card("Card"),
    UnSupported("UnSupported"),
}
