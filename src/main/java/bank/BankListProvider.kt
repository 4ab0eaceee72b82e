package bank

/** The banks a customer can name in the personal-information form: each bank's code and its display name. */
class BankListProvider {
    fun getBankList(): List<Pair<String, String?>> = listOf(
        "BCA" to "Bank Central Asia",
        "BRI" to "Bank Rakyat Indonesia",
        "BNI" to "Bank Negara Indonesia",
        "MANDIRI" to "Bank Mandiri",
        "CIMB" to "CIMB Niaga",
        "PERMATA" to "Bank Permata",
        "DANAMON" to "Bank Danamon",
        "BTN" to "Bank Tabungan Negara",
        "BSI" to "Bank Syariah Indonesia",
    )
}
