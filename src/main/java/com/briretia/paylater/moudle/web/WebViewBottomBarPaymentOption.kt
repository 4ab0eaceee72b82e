/*
 * Fixed bottom-bar options, each a pay-with or apply-for action for a product.
 */
package com.briretia.paylater.moudle.web

enum class WebViewBottomBarPaymentOption {
    MHP_PAY_WITH_ATOME,

    MHP_PAY_WITH_ATOME_CARD,

    MHP_APPLY_FOR_ATOME_CARD,

    MHP_PAY_WITH_ATOME_VA_PAYLATER,

    MHP_APPLY_FOR_ATOME_VA_PAYLATER,

    MHP_APPLY_FOR_BMI_CARD,

    MHP_PAY_WITH_BMI_CARD
}
