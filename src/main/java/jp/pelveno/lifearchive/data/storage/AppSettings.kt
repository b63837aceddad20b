package jp.pelveno.lifearchive.data.storage

/**
 * Snapshot of the app settings.
 *
 * The three mask flags default to true.
 */
data class AppSettings(
    val treeUri: String? = null,
    val aiEnabled: Boolean = false,
    val maskEmail: Boolean = true,
    val maskPhone: Boolean = true,
    val maskLongNumbers: Boolean = true,
    val maskTerms: List<String> = emptyList(),
    val lastReindexAt: String? = null,
)
