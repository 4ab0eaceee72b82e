package com.briretia.commonbiz.permission

import com.briretia.commonbiz.permission.flow.step.RequestStep
import java.io.Serializable

/**
 * 权限请求结果
 */
class Result(
    val referenceId: String,
    val perm: BasePermission,
    val hasDialogByFlow: Boolean = false,//由flow的界面弹层触发，而非系统权限回调触发
    val step: RequestStep?,
): Serializable
