/*
 * Serializable holder of a flow reference, result callback, module name and business line.
 */
package com.briretia.paylater.moudle.kyc

import java.io.Serializable

data class KycPageOnBackPressedCallbackArgs(
    val flowReferenceId: String?,
    val resultCallback: String?,
    val moduleName: String?,
    val businessLine: String?
) : Serializable
