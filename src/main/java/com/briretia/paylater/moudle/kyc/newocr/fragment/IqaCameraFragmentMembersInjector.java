/*
 * Static setter that stores the given c_2 in IqaCameraFragment.fragmentDependency as passed, null
 * included.
 */
package com.briretia.paylater.moudle.kyc.newocr.fragment;

import Ra.a_2;

import U1.c_2;

/**
 * Sets the injected fields of {@link IqaCameraFragment}.
 */
public abstract class IqaCameraFragmentMembersInjector implements a_2 {
    public static void injectFragmentDependency(IqaCameraFragment instance,
            c_2 fragmentDependency) {
        instance.fragmentDependency = fragmentDependency;
    }
}
