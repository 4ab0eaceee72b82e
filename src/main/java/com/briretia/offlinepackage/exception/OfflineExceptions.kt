package com.briretia.offlinepackage.exception

/** A package could not be downloaded (HTTP error, broken connection, nothing written). */
class OfflineDownloadDataException(message: String?, cause: Throwable? = null) : Exception(message, cause)

/** The remote version check failed after its retries. */
class OfflineFetchRemoteDataException(message: String?, cause: Throwable? = null) : Exception(message, cause)

/** A downloaded or built-in zip is damaged, empty or could not be unpacked. */
class OfflineUnzipException(message: String?, cause: Throwable? = null) : Exception(message, cause)
