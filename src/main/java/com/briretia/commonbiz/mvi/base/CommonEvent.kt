/*
 * One-off UI effects shared by screens, such as toasts, a loading toggle and analytics actions,
 * which RealContainer delivers on its commonEvents flow.
 */
package com.briretia.commonbiz.mvi.base

import com.briretia.core.analytics.ActionCallback
import com.briretia.core.analytics.PageInfo
import com.briretia.core.utils.ToastType
import proto.ActionOuterClass

sealed class CommonEvent {
    data class ShowToast(val toastType: ToastType, val toastMessage: String?) : CommonEvent()
    data class ShowToastWithResourceId(val toastType: ToastType, val resId: Int) : CommonEvent()
    data class ShowLoading(val show: Boolean) : CommonEvent()
    /**
     * Only action is required; the page fields, callback and extra map default to null and
     * immediately to false.
     */
    data class PostEvent(
        val action: ActionOuterClass.Action,
        val location: PageInfo? = null,
        val target: PageInfo? = null,
        val status: ActionCallback? = null,
        val extraMap: Map<*, *>? = null,
        val immediately: Boolean = false,
    ) : CommonEvent()
}
