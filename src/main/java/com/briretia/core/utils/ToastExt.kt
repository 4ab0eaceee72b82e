package com.briretia.core.utils

/** Shows this text as a toast; see [ToastUtils.showToast]. */
fun String?.showToast(type: ToastType? = null) = ToastUtils.showToast(this, type)

fun String?.toast(type: ToastType? = null) = ToastUtils.showToast(this, type)

@JvmName("showToastMessage")
fun showToast(message: String?, type: ToastType? = null) = ToastUtils.showToast(message, type)
