package com.briretia.payment.bind.ui

import kotlinx.coroutines.flow.Flow

/**
 * What a [LinkBankTransitionPage] runs while it shows: [onAction] asks the backend once how the
 * link or unlink stands (a flow the page collects) and calls onTimer to be asked again later;
 * [onClose] is for a page that ends without a result.
 */
interface LinkBankCallback<T> {
    suspend fun onAction(page: LinkBankTransitionPage<T>, onTimer: () -> Unit): Flow<*>

    fun onClose() {}
}
