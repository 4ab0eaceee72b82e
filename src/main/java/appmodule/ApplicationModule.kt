/*
 * Makes each application-wide service from the Application and from other provided objects, which
 * come in as parameters. Those parameters set the build order. ApiFactory, on AppEnv's base URL,
 * feeds the repos and services that call the backend. UserRepo and GlobalConfigUtil feed the
 * global-user-info and login task factories, ChallengeRepo feeds the forgot task factory, and
 * LoginRepo and LoginManager feed the login task factory.
 */
package appmodule

import android.app.Application
import com.briretia.biometrics.LivenessServiceImpl
import biometric.BiometricService
import com.briretia.commonbiz.cache.GlobalConfigUtil
import com.briretia.commonbiz.service.AppsFlyerService
import com.briretia.commonbiz.service.GoogleAds
import com.briretia.commonbiz.user.UserRepo
import com.briretia.commonbiz.utils.DeviceInfoService
import com.briretia.core.network.ApiFactory
import com.briretia.core.service.IMobileService
import com.briretia.core.service.IRemoteConfigService
import com.briretia.core.utils.AppEnv
import com.briretia.paylater.challenge.ChallengeRepo
import com.briretia.paylater.challenge.task.ForgotTaskFactory
import com.briretia.paylater.challenge.task.RequestGlobalUserInfoTaskFactory
import com.briretia.paylater.deeplink.DeepLinkHandler
import com.briretia.paylater.helper.popup.HomePopupHelper
import com.briretia.paylater.challenge.task.LoginTaskFactory
import com.briretia.paylater.moudle.login.data.LoginRepo
import com.briretia.paylater.moudle.login_new.LoginManager
import com.briretia.paylater.moudle.passcode.PasswordRepo
import com.briretia.paylater.service.message.AppInstanceIdReporter
import com.briretia.paylater.service.message.FirebaseToken
import com.briretia.paylater.service.message.data.AppInstanceIdCache
import com.google.firebase.analytics.FirebaseAnalytics
import firebase.FirebaseMobileService
import firebase.FirebaseRemoteConfigService

/**
 * How each application-wide object is made; the component calls these once and keeps the result.
 */
class ApplicationModule(private val application: Application) {
    /**
     * The base URL is read from AppEnv at the moment this is called, so the factory is built on
     * whatever environment is set then.
     */
    fun provideApiFactory() = ApiFactory(AppEnv.getBaseUrl())

    fun provideUserRepo(apiFactory: ApiFactory) = UserRepo(application, apiFactory)

    fun provideGlobalConfigUtil(apiFactory: ApiFactory) = GlobalConfigUtil(application, apiFactory)

    fun provideLivenessService() = LivenessServiceImpl(application)

    fun provideHomePopupHelper() = HomePopupHelper()

    fun provideGoogleAds() = GoogleAds()

    /**
     * The return type is declared as the core interface, so consumers depend on
     * IRemoteConfigService rather than the Firebase class, and only this line names the
     * implementation.
     */
    fun provideRemoteConfigService(): IRemoteConfigService = FirebaseRemoteConfigService()

    fun provideMobileService(): IMobileService = FirebaseMobileService()

    fun provideFirebaseToken() = FirebaseToken()

    /**
     * FirebaseAnalytics.getInstance hands back the shared instance for the application's context.
     */
    fun provideFirebaseAnalytics() = FirebaseAnalytics.getInstance(application)

    /**
     * The AppInstanceIdCache is built here rather than provided, so each reporter made gets a new
     * cache on the application context.
     */
    fun provideAppInstanceIdReporter(
        userRepo: UserRepo,
        mobileService: IMobileService,
        apiFactory: ApiFactory,
    ) = AppInstanceIdReporter(userRepo, mobileService, AppInstanceIdCache(application), apiFactory)

    fun provideLoginRepo(apiFactory: ApiFactory, appsFlyer: AppsFlyerService) = LoginRepo(apiFactory, appsFlyer)

    fun provideChallengeRepo(apiFactory: ApiFactory) = ChallengeRepo(apiFactory)

    fun provideAppsFlyerService() = AppsFlyerService(application)

    fun provideBiometricService() = BiometricService(application)

    fun provideDeviceInfoService(apiFactory: ApiFactory) = DeviceInfoService(apiFactory)

    fun provideDeepLinkHandler() = DeepLinkHandler()

    fun providePasswordRepo(apiFactory: ApiFactory) = PasswordRepo(apiFactory)

    fun provideForgotTaskFactory(challengeRepo: ChallengeRepo) = ForgotTaskFactory(challengeRepo)

    fun provideRequestGlobalUserInfoTaskFactory(userRepo: UserRepo, globalConfigUtil: GlobalConfigUtil) =
        RequestGlobalUserInfoTaskFactory(userRepo, globalConfigUtil)

    fun provideLoginManager() = LoginManager()

    fun provideLoginTaskFactory(loginRepo: LoginRepo, loginManager: LoginManager, globalConfigUtil: GlobalConfigUtil) =
        LoginTaskFactory(loginRepo, loginManager, globalConfigUtil)
}
