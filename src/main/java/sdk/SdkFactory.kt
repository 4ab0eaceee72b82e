package sdk

import navigator.NavigatorBridge

/** The app's [NavigatorBridge], handed to the web container by the app config. */
class SdkFactory : NavigatorBridge
