/*
 * Static helper that stores a GlobalConfigUtil straight into an IvsLivenessActivity's
 * globalConfigUtil field, with no null check.
 */
package com.briretia.liveness.ivs;

import com.briretia.commonbiz.cache.GlobalConfigUtil;

import dagger.MembersInjector;

public abstract class IvsLivenessActivityInjector implements MembersInjector {
  public static void injectGlobalConfig(final IvsLivenessActivity ivsLivenessActivity,
      final GlobalConfigUtil globalConfigUtil) {
    ivsLivenessActivity.globalConfigUtil = globalConfigUtil;
  }
}
