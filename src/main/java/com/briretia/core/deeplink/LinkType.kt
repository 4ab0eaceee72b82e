/*
 * Each constant names a link type, and its path is a page path on the web host with no leading
 * slash, the form AppBridge.resolveUrl turns into a full address.
 */
package com.briretia.core.deeplink

/** The app's link targets that open a web page, each with the page's path on the web host. */
enum class LinkType(val path: String) {
    /**
     * Paths are the lowercase, hyphenated constant names, except PAYMENT_CODE_PAGE
     * ("payment-code") and OPEN_NOTIFICATION_POPUP ("notification-popup").
     */
    CHANGE_PHONE_NUMBER("change-phone-number"),
    PAYMENT_CODE_PAGE("payment-code"),
    OPEN_NOTIFICATION_POPUP("notification-popup"),
    CARD_KYC("card-kyc"),
    FINANCIAL_CARD("financial-card"),
    FINANCIAL_CARD_BILL("financial-card-bill"),
    CARD_REPAYMENT("card-repayment"),
    CASH_REPAYMENT("cash-repayment"),
    CASH_BILL_HISTORY("cash-bill-history"),
    CARD_BILL_HISTORY("card-bill-history"),
    CARD_ORDER_DETAIL("card-order-detail"),
    CASH_ORDER_DETAIL("cash-order-detail"),
    BNPL_REPAYMENT("bnpl-repayment"),
    BNPL_BILL_HISTORY("bnpl-bill-history"),
    CARD_INSTALLMENTS("card-installments"),
    CARD_MONTHLY_BILL("card-monthly-bill"),
    HANDPICKED_FOR_YOU("handpicked-for-you"),
    ATOME_VA_PAYLATER("atome-va-paylater"),
    BMI_CARD_CHOOSE_LOOK("bmi-card-choose-look"),
    BMI_CARD("bmi-card"),
    BMI_CARD_INSTA_SPLIT("bmi-card-insta-split"),
    BMI_REPAYMENT_PENDING_PAGE("bmi-repayment-pending-page"),
}
