package com.briretia.paylater.moudle.splash;

/**
 * Injects {@link SplashActivity}. The application's component implements it, by setting the
 * activity's members through {@link SplashActivityMembersInjector}.
 */
public interface SplashComponent {
  void injectSplashActivity(SplashActivity splashActivity);
}
