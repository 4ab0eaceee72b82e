/*
 * Maps a route string to Flutter when it exactly equals one of five fixed paths, and to Native
 * otherwise. For example, "/path/baseFlutter?x=1" or null gives Native.
 */
package com.briretia.paylater;

import com.briretia.core.bridge.bean.RouterType;

import kotlin.collections.CollectionsKt;

public abstract class RouterTypeResolver {
    public static final RouterType resolveRouterType(String str) {
        return CollectionsKt.contains(CollectionsKt.listOf("/path/payment/confirm_page", "/path/tokenization_public_page", "/path/bnpl_repayment", "/path/payment/bnpl_overdue_payment_page", "/path/baseFlutter"), str) ? RouterType.Flutter : RouterType.Native;
    }
}
