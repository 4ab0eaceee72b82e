/*
 * An immutable, Serializable set of boolean options plus an optional photo source string, passed
 * around as one value.
 */
package com.briretia.paylater.moudle.kyc.newocr.statemachine

import java.io.Serializable

data class OcrPageActionData(
    val toOcrReview: Boolean,
    val showLadingPage: Boolean,
    val isFullPhoto: Boolean,
    val isEnableIqa: Boolean,
    val icPhotoSource: String?,
    val backToPreviousPage: Boolean
) : Serializable
