package com.briretia.paylater.moudle.credit.ui.camera

/** Why an ID photo could not be used: unreadable, could not be compressed, or shows no face. */
enum class ImageErrorCode {
    DECODE_FAILED,
    COMPRESS_FAILED,
    FACE_NOT_FOUND
}
