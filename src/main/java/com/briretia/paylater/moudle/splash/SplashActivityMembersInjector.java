package com.briretia.paylater.moudle.splash;

import com.briretia.commonbiz.cache.GlobalConfigUtil;
import com.briretia.commonbiz.user.UserRepo;

import logging.ConditionLogger;

import Ra.a_2;

/** Sets the injected members of {@link SplashActivity}. */
public abstract class SplashActivityMembersInjector implements a_2 {

    /**
     * Setter names must match SplashActivity's non-private fields. The field named repository
     * receives a ConditionLogger.
     */
    public static void injectRepository(SplashActivity instance, ConditionLogger repository) {
        instance.repository = repository;
    }

    public static void injectGlobalConfig(SplashActivity instance, GlobalConfigUtil globalConfigUtil) {
        instance.globalConfigUtil = globalConfigUtil;
    }

    public static void injectUserRepo(SplashActivity instance, UserRepo userRepo) {
        instance.userRepo = userRepo;
    }
}
