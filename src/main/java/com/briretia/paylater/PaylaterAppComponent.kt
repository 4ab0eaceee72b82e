package com.briretia.paylater

import com.briretia.paylater.moudle.splash.SplashComponent
import dagger.hilt.internal.GeneratedComponent
import tracking.AnalyticsEntryPoint
import viewmodelsupport.ViewModelFactories

/**
 * The application's single component: it injects the application and every injectable screen,
 * builds their view models, and serves the entry points that code outside injection looks up.
 */
interface PaylaterAppComponent :
    GeneratedComponent,
    SplashComponent,
    ViewModelFactories.Provider,
    AnalyticsEntryPoint {
    fun inject(app: PaylaterApp)
}
