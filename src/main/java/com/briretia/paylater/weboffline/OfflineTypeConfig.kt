package com.briretia.paylater.weboffline

/**
 * One package type of the legacy update: its [type] ("h5"), the assets folder of its built-in zip,
 * the work tag and the output key its unzip step sets on completion. [dirName] (its folder under
 * filesDir) and [lastVersion] (the version in use) are filled from the cache before each check.
 */
class OfflineTypeConfig(
    val type: String,
    val assetsPath: String,
    val workTag: String,
    val completeAction: String,
) {
    var dirName: String = ""
    var lastVersion: String = ""
}
