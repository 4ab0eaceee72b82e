/*
 * Builds a new PaymentIntentImpl from the given UserRepo on every call, with no caching and no
 * null check.
 */
package com.briretia.paylater;

import com.briretia.commonbiz.user.UserRepo;

import dagger.internal.Factory;

public abstract class PaymentIntentFactory implements Factory {
  public static PaymentIntentImpl newInstance(UserRepo userRepo) {
    return new PaymentIntentImpl(userRepo);
  }
}
