package com.briretia.paylater.moudle.credit.ui.camera

/**
 * 图片压缩过程中发生的异常
 *
 */
data class ImageCompressException(
    val code: ImageErrorCode,
    val errorMessage: String?
) : Exception(errorMessage) {

}
