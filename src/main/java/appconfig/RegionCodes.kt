package appconfig

/**
 * The region (ISO 3166 country code) of the app's market, named by the country calling code its
 * phone numbers carry (BridgeManager's country settings).
 */
object RegionCodes {
    private val byCallingCode = mapOf("+62" to "ID")

    fun codeOf(callingCode: String): String =
        byCallingCode[callingCode] ?: throw IllegalArgumentException("No region for calling code $callingCode")
}
