package navigator

/** What a web page's SDK may ask the app to open; the app config creates the one the web container uses. */
interface NavigatorBridge
