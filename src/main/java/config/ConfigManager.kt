package config

/**
 * Which action-form steps end on the link transition page: a step on the bank's own page
 * (REDIRECT) is settled by the bank later, so the app waits for the result there instead of
 * asking once.
 */
class ConfigManager private constructor() {
    private val transitionPageSteps = setOf("REDIRECT")

    fun isEnabled(id: String?): Boolean = id in transitionPageSteps

    companion object {
        val instance = ConfigManager()
    }
}
