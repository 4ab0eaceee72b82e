package com.briretia.paylater.moudle.kyc.newocr.statemachine

import java.io.Serializable

/**
 * 主状态
 */
sealed class MainState : Serializable {
    // 待完成
    data class Pending(val timestamp: Long = System.currentTimeMillis()) : MainState()

    // 已完成
    data class Completed(val timestamp: Long = System.currentTimeMillis()) : MainState()

    // 激活
    data class Active(val timestamp: Long = System.currentTimeMillis()) : MainState()

    // 无权限状态
    data class NoPermission(val timestamp: Long = System.currentTimeMillis()) : MainState()
}
