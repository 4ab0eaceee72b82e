/*
 * A Serializable snapshot of both photo sides, their file paths and whether a back photo is
 * required, read by MainStateMachine.refreshMainState.
 */
package com.briretia.paylater.moudle.kyc.newocr.statemachine

import com.briretia.commonbiz.user.IcPhoto
import java.io.Serializable

data class StateMachineData(
    // Raw data
    val requiresBackPhoto: Boolean,
    val icFrontPhoto: IcPhoto?,
    val icBackPhoto: IcPhoto?,
    val frontFilePath: String?,
    val backFilePath: String?,
) : Serializable
