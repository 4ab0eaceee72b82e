package com.briretia.paylater.moudle.kyc.newocr.statemachine

import java.io.Serializable

/**
 * 子状态
 */
sealed class SubState : Serializable {
    // 默认
    data class Default(val timestamp: Long = System.currentTimeMillis()) : SubState()

    // 完成
    data class Completed(val timestamp: Long = System.currentTimeMillis()) : SubState()

    // 上传中
    data class Uploading(val timestamp: Long = System.currentTimeMillis()) : SubState()
}
