/*
 * Writes the three fields SplashActivity receives by injection: firebaseToken, globalConfigUtil
 * and userRepo. Each static method assigns one field with no null check, so a null argument leaves
 * that field null.
 */
package com.briretia.paylater.moudle.splash;

import com.briretia.commonbiz.cache.GlobalConfigUtil;
import com.briretia.commonbiz.user.UserRepo;

import com.briretia.paylater.service.message.FirebaseToken;

import dagger.MembersInjector;

/** Sets the injected members of {@link SplashActivity}. */
public abstract class SplashActivityMembersInjector implements MembersInjector {

    /**
     * Setters write SplashActivity's non-private (lateinit) fields directly.
     */
    public static void injectFirebaseToken(SplashActivity instance, FirebaseToken firebaseToken) {
        // Plain assignment; calling again overwrites the earlier value.
        instance.firebaseToken = firebaseToken;
    }

    public static void injectGlobalConfig(SplashActivity instance, GlobalConfigUtil globalConfigUtil) {
        instance.globalConfigUtil = globalConfigUtil;
    }

    public static void injectUserRepo(SplashActivity instance, UserRepo userRepo) {
        instance.userRepo = userRepo;
    }
}
